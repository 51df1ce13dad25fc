/*
 * A menu item whose maximum width is capped at its preferred width, so layouts do not stretch it;
 * its height is left unchanged.
 */
import java.awt.Dimension;

import javax.swing.JMenuItem;

class NarrowMenuItem extends JMenuItem {
	private static final long serialVersionUID = 8030546646770667174L;
	public NarrowMenuItem(String text) {
		super(text);
	}
	@Override
	public Dimension getMaximumSize() {
		return new Dimension(super.getPreferredSize().width,
                super.getMaximumSize().height);
 
	}
}
