import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * Drives the editor's windows for the tests: main() runs once per test JVM in the working folder,
 * on a fresh copy of stubs/, and the tests dispatch mouse and key events and answer dialogs.
 */
class Gui {
	static JFrame frame;
	static PewPewEdit editor;

	/** Replaces android/ and tmp.ppl in the working folder with stubs/'s. */
	static void copyStubs() throws Exception {
		// The system property stubs names the folder to copy from.
		Path from = Paths.get(System.getProperty("stubs"), "android"), to = Paths.get("android");
		if (Files.exists(to))
			Files.walk(to).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		new File("tmp.ppl").delete();
		// walk lists a folder before its contents, so folders exist before their files are copied.
		for (Path p : (Iterable<Path>)Files.walk(from)::iterator)
			Files.copy(p, to.resolve(from.relativize(p).toString()));
	}
	static void start(String... args) {
		// main runs off the test thread. editor() then waits for its frame to show.
		new Thread(() -> PewPewEdit.main(args)).start();
	}
	/** Starts main() without an argument on a fresh copy of stubs/. */
	static PewPewEdit startOnStubs() throws Exception {
		copyStubs();
		start();
		return editor();
	}
	static List<LevelObject> objects() throws Exception {
		return get(editor, "objects");
	}
	static PewPewEdit editor() throws Exception {
		frame = (JFrame)window(w -> w instanceof JFrame && "PewPewEdit".equals(((JFrame)w).getTitle()));
		// The frame's content pane is the PewPewEdit panel.
		return editor = (PewPewEdit)frame.getContentPane();
	}
	static void edt(Runnable r) throws Exception {
		// invokeAndWait rethrows an exception from r wrapped in InvocationTargetException, which
		// fails the test.
		SwingUtilities.invokeAndWait(r);
	}
	/** Runs r later on the event thread, as it may open a modal dialog, and waits for it or the dialog. */
	static void later(Runnable r) throws Exception {
		SwingUtilities.invokeLater(r);
		// The empty task runs once r has ended. If r shows a modal dialog, it runs once that
		// dialog's loop handles queued events.
		edt(() -> {});
	}
	/** Waits until the condition, tested on the event thread, holds. */
	static void until(BooleanSupplier b) throws Exception {
		boolean[] done = {false};
		// Up to 200 tries 50ms apart, about 10 seconds.
		for (int i=0;i<200 && !done[0];i++) {
			edt(() -> done[0] = b.getAsBoolean());
			if (!done[0])
				Thread.sleep(50);
		}
		if (!done[0])
			throw new AssertionError("timed out");
	}
	/** The newest showing window that passes the test. */
	static Window window(Predicate<Window> p) throws Exception {
		Window[] found = {null};
		until(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && p.test(w))
					found[0] = w;
			return found[0] != null;
		});
		return found[0];
	}
	/** The newest Overworld Editor, painted once so that its camera is set. */
	static OverworldEditWindow overworld() throws Exception {
		OverworldEditWindow w = (OverworldEditWindow)window(x -> x instanceof OverworldEditWindow);
		JComponent panel = (JComponent)w.getContentPane();
		edt(() -> panel.paintImmediately(panel.getVisibleRect()));
		return w;
	}
	static <T> T find(Component c, Class<T> type) {
		// Depth-first. The first match wins, and null means none.
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents()) {
				T t = find(child, type);
				if (t != null)
					return t;
			}
		return null;
	}
	static List<JButton> buttons(Component c, String text) {
		List<JButton> found = new ArrayList<>();
		if (c instanceof JButton && ((JButton)c).getText().equals(text))
			found.add((JButton)c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				found.addAll(buttons(child, text));
		return found;
	}
	/** Clicks the index-th button with the text. */
	static void push(Component root, String text, int index) throws Exception {
		// buttons lists matches depth-first, and index counts in that order.
		later(buttons(root, text).get(index)::doClick);
	}
	/** Waits for an option pane, types the input if any, presses the button and gives the message. */
	static String answer(String input, String buttonText) throws Exception {
		JOptionPane pane = find(window(w -> find(w, JOptionPane.class) != null), JOptionPane.class);
		if (input != null)
			edt(() -> find(pane, JTextField.class).setText(input));
		push(pane, buttonText, 0);
		// The message is read after the push, and the pane still holds it.
		return "" + pane.getMessage();
	}
	static void choose(File f) throws Exception {
		JFileChooser chooser = find(window(w -> find(w, JFileChooser.class) != null), JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(f.getAbsoluteFile());
			chooser.approveSelection();
		});
		// A second empty task lets work queued by approveSelection run first.
		edt(() -> {});
	}
	static JMenuItem item(MenuElement e, String text) {
		if (e instanceof JMenuItem && ((JMenuItem)e).getText().equals(text))
			return (JMenuItem)e;
		for (MenuElement sub : e.getSubElements()) {
			// Depth-first, first match. A missing item gives null, and menu then throws on the
			// method reference.
			JMenuItem found = item(sub, text);
			if (found != null)
				return found;
		}
		return null;
	}
	/** Clicks a menu item. */
	static void menu(MenuElement bar, String text) throws Exception {
		later(item(bar, text)::doClick);
	}
	static void menu(String text) throws Exception {
		menu(frame.getJMenuBar(), text);
	}
	/** File > New, and the camera as a start leaves it. */
	static void reset() throws Exception {
		menu("New");
		edt(() -> {
			// Set on the event thread, where the panel reads the camera.
			editor.cameraX = editor.cameraY = 0;
			editor.cameraZoom = 1;
		});
	}
	/** The map's point under a point of the panel. */
	static double[] world(int x, int y) {
		// Example: at zoom 1 and camera 0, panel x 600 in Decor mode is map x 344.
		double palette = PewPewEdit.editMode == PewPewEdit.EditMode.Decor ? 256 : 0;
		return new double[] {(x + editor.cameraX) / editor.cameraZoom - palette, (y + editor.cameraY) / editor.cameraZoom};
	}
	/** Double clicks an object to open its edit dialog, and waits until the dialog shows it. */
	static ObjectEditDialog openObject(int x, int y) throws Exception {
		press(editor, x, y, 1, 0, 2);
		ObjectEditDialog d = (ObjectEditDialog)window(w -> w instanceof ObjectEditDialog);
		JTextField name = get(d, "name");
		// The name field is filled only after the dialog shows, so this waits for it.
		until(() -> !name.getText().isEmpty());
		return d;
	}
	static void text(Object o, String field, String text) throws Exception {
		JTextField f = get(o, field);
		edt(() -> f.setText(text));
	}
	static MouseEvent mouse(Component c, int id, int x, int y, int button, int modifiers, int clicks) {
		// Presses and releases carry their button's down mask. Button 0 is a move, with no mask.
		int down = button == 0 ? 0 : MouseEvent.getMaskForButton(button);
		return new MouseEvent(c, id, System.currentTimeMillis(), modifiers | down, x, y, clicks, false, id == MouseEvent.MOUSE_DRAGGED ? 0 : button);
	}
	static void send(Component c, AWTEvent e) throws Exception {
		later(() -> c.dispatchEvent(e));
	}
	/** A press alone. A real click's release still reaches c while a modal dialog that the press opened shows. */
	static void press(Component c, int x, int y, int button, int modifiers, int clicks) throws Exception {
		send(c, mouse(c, MouseEvent.MOUSE_PRESSED, x, y, button, modifiers, clicks));
	}
	static void click(Component c, int x, int y, int button, int modifiers, int clicks) throws Exception {
		press(c, x, y, button, modifiers, clicks);
		send(c, mouse(c, MouseEvent.MOUSE_RELEASED, x, y, button, modifiers, clicks));
	}
	static void drag(Component c, int x, int y, int toX, int toY, int button, int modifiers) throws Exception {
		// A move first, so hover state matches the press point.
		move(c, x, y);
		send(c, mouse(c, MouseEvent.MOUSE_PRESSED, x, y, button, modifiers, 1));
		send(c, mouse(c, MouseEvent.MOUSE_DRAGGED, toX, toY, button, modifiers, 1));
		send(c, mouse(c, MouseEvent.MOUSE_RELEASED, toX, toY, button, modifiers, 1));
	}
	static void move(Component c, int x, int y) throws Exception {
		send(c, mouse(c, MouseEvent.MOUSE_MOVED, x, y, 0, 0, 0));
	}
	/** Waits for the key on the event thread, so that an exception it throws fails the test. */
	static void type(Component c, char ch) throws Exception {
		// Sent only as KEY_TYPED, so KEY_PRESSED handlers do not see it.
		edt(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch)));
	}
	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		// A Class reads a static field. setAccessible opens private fields.
		Field f = (o instanceof Class ? (Class<?>)o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(o instanceof Class ? null : o);
	}
	/** The palette's y in the middle of a tile's first 32px, as the palette is drawn now. */
	static int paletteY(String name) throws Exception {
		List<String> names = get(PewPewEdit.class, "tileFilenames");
		List<Image> tiles = get(PewPewEdit.class, "tiles");
		TagDb tagDb = get(PewPewEdit.class, "tagDb");
		// Each shown tile takes its height plus a 32px gap, and tiles the filter hides take none.
		// After a 64px tile the next gives 16+96=112. A name not in the list throws.
		int y = 16 - editor.tileScroll;
		for (int i=0;!names.get(i).equals(name);i++)
			if (tagDb.testTag(names.get(i), editor.tags))
				y += tiles.get(i).getHeight(null) + 32;
		return y;
	}
}
