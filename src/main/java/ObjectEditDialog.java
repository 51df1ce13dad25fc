/*
 * Shows a modal Swing dialog that edits a LevelObject in place: its name, type, position, size,
 * and two keyed property lists, one of text values and one of float values. The constructor builds
 * every widget and calls setVisible(true) last. Because the dialog is modal, that call blocks, so
 * the constructor returns only after the dialog closes. When the window opens, the object's fields
 * are copied into the widgets. The Add and Del buttons change only the two table models. OK checks
 * the rules in validateSettings, parses the numbers, writes everything back into the object and
 * closes the dialog; Cancel closes it without writing anything.
 */
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

public class ObjectEditDialog extends JDialog {
	private static final long serialVersionUID = -1889946156018979346L;
	private final JPanel contentPanel = new JPanel();
	private JTextField name;
	private JTextField posX;
	private JTextField posY;
	private JTextField sizeY;
	private JTextField sizeX;
	private JTable stringTable;
	private JTextField stringKey;
	private JTextField stringValue;
	private JTextField floatKey;
	private JTextField floatValue;
	private JTable floatTable;
	private JComboBox<String> type;
	/**
	 * The object is the caller's instance, not a copy; OK writes straight into it, so the caller
	 * sees the changes once the constructor returns.
	 */
	LevelObject object;

	/**
	 * Create the dialog.
	 */
	public ObjectEditDialog(JFrame parent, LevelObject o) {
		super(parent);
		this.object = o;
		// The widgets are filled on windowOpened rather than here because floatTable and
		// stringTable are only created further down. The listener runs after setVisible, when
		// every field has been assigned.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent arg0) {
				name.setText(object.name);
				// The combo box is editable, so a type that is not in the preset list is still
				// selected and shown as typed.
				type.setSelectedItem(object.type);
				// String concatenation turns the double into its default text form; for example
				// 3.0 shows as "3.0", which parses back unchanged on OK.
				posX.setText(object.position.getX()+"");
				posY.setText(object.position.getY()+"");
				sizeX.setText(object.size.getX()+"");
				sizeY.setText(object.size.getY()+"");
				// Rows are added in the iteration order of the object's key set, one row per key.
				for(String s : object.floatValues.keySet()){
					((DefaultTableModel)floatTable.getModel()).addRow(new Object[] { s, object.floatValues.get(s)});
				}
				for(String s : object.stringValues.keySet()){
					((DefaultTableModel)stringTable.getModel()).addRow(new Object[] { s, object.stringValues.get(s)});
				}
			}
		});
		setTitle("Edit Object");
		// APPLICATION_EXCLUDE keeps this window from being blocked by other application-modal
		// dialogs, and setModal(true) makes it block its parent while it is shown.
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		setModal(true);
		setBounds(100, 100, 349, 681);
		// The 100, 100 origin from setBounds is replaced here; only the 349 by 681 size is kept,
		// and the dialog is centred over the parent.
		setLocationRelativeTo(parent);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JLabel lblName = new JLabel("Name");

		JLabel lblPosition = new JLabel("Position");

		name = new JTextField();
		name.setColumns(10);

		posX = new JTextField();
		posX.setColumns(10);

		JLabel lblType = new JLabel("Type");

		type = new JComboBox<>();
		type.setEditable(true);
		// These are preset choices only; because the box is editable, any other type string can be
		// entered, and it is saved as typed.
		type.setModel(new DefaultComboBoxModel<String>(new String[] { "start", "checkpoint", "finish", "gravityobject", "anchor", "gravityswitch", "turret", "vent", "piston", "trigger", "timer", "button", "trampoline", "booster", "spikes" }));

		posY = new JTextField();
		posY.setColumns(10);

		sizeY = new JTextField();
		sizeY.setColumns(10);

		sizeX = new JTextField();
		sizeX.setColumns(10);

		JLabel lblSize = new JLabel("Size");

		JLabel lblStringProperties = new JLabel("String Properties");

		JScrollPane stringScrollPane = new JScrollPane();

		stringKey = new JTextField();
		stringKey.setColumns(10);

		stringValue = new JTextField();
		stringValue.setColumns(10);

		JButton btnAddString = new JButton("Add");
		btnAddString.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				String key = stringKey.getText();
				String value = stringValue.getText();
				// Both fields must be non-empty. Duplicate keys are accepted, and the lookups used
				// by validateSettings stop at the first row whose key matches.
				if (key.equals("") || value.equals("")) {
					return;
				}
				((DefaultTableModel) stringTable.getModel()).addRow(new String[] { key, value });
				// The inputs are cleared only after a row is actually added, so a rejected entry
				// stays in place for correction.
				stringKey.setText("");
				stringValue.setText("");
			}
		});

		JButton btnDelString = new JButton("Del");
		btnDelString.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				DefaultTableModel model = ((DefaultTableModel) stringTable.getModel());
				// getSelectedRow returns -1 when no row is selected, and removeRow(-1) would
				// throw. No row sorter is installed, so the view row index is also the model row
				// index.
				if (stringTable.getSelectedRow() != -1) {
					model.removeRow(stringTable.getSelectedRow());
				}
			}
		});

		JLabel lblFloatProperties = new JLabel("Float Properties");

		JScrollPane floatScrollPane = new JScrollPane();

		JButton btnAddFloat = new JButton("Add");
		btnAddFloat.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try{
					String key = floatKey.getText();
					// The value is parsed before the key is checked. Text such as "abc", or an
					// empty field, throws NumberFormatException and is reported by the catch
					// below; the fields keep their text. Exponent forms parse, for example "1e3"
					// becomes 1000.0.
					Float value = Float.parseFloat(floatValue.getText());
					if (key.equals("") || value.equals("")) {
						return;
					}
					((DefaultTableModel) floatTable.getModel()).addRow(new Object[] { key, value});
					floatKey.setText("");
					floatValue.setText("");
				}catch(NumberFormatException e){
					JOptionPane.showMessageDialog(ObjectEditDialog.this, "Could not parse float: "+e.getMessage());
				}
			}
		});

		JButton btnDelFloat = new JButton("Del");
		btnDelFloat.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				DefaultTableModel model = ((DefaultTableModel) floatTable.getModel());
				// The float table keeps JTable's default selection mode, so several rows can be
				// selected. getSelectedRow returns the lowest selected row, and only that row is
				// removed.
				if (floatTable.getSelectedRow() != -1) {
					model.removeRow(floatTable.getSelectedRow());
				}
			}
		});

		floatKey = new JTextField();
		floatKey.setColumns(10);

		floatValue = new JTextField();
		floatValue.setColumns(10);
		// GroupLayout requires every component to appear in both the horizontal and the vertical
		// group. The tables are not placed directly; their scroll panes are, and the tables are
		// put inside them afterwards.
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(lblPosition)
						.addComponent(lblType)
						.addComponent(lblName)
						.addComponent(lblSize, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE))
					.addGap(59)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(type, Alignment.TRAILING, 0, 191, Short.MAX_VALUE)
						.addComponent(name, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 191, Short.MAX_VALUE)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.TRAILING)
								.addComponent(sizeX, GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE)
								.addComponent(posX, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 89, Short.MAX_VALUE))
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
								.addComponent(sizeY, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE)
								.addComponent(posY, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE)))))
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addComponent(lblStringProperties)
					.addContainerGap())
				.addComponent(stringScrollPane, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(2)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblFloatProperties, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
							.addContainerGap())
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(btnAddString, GroupLayout.PREFERRED_SIZE, 59, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnDelString, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(stringKey, GroupLayout.DEFAULT_SIZE, 68, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(stringValue, GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE))))
				.addComponent(floatScrollPane, GroupLayout.DEFAULT_SIZE, 323, Short.MAX_VALUE)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(2)
					.addComponent(btnAddFloat, GroupLayout.PREFERRED_SIZE, 63, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(btnDelFloat, GroupLayout.PREFERRED_SIZE, 59, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(floatKey, GroupLayout.DEFAULT_SIZE, 94, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(floatValue, GroupLayout.DEFAULT_SIZE, 93, Short.MAX_VALUE))
		);
		// Both scroll panes have a fixed height of 148 pixels. The trailing container gap, at
		// least 68 pixels and able to grow, takes up any extra height when the dialog is resized.
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(7)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblName))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(type, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblType))
					.addGap(11)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(posY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblPosition)
						.addComponent(posX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(4)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
							.addComponent(sizeX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(lblSize))
						.addComponent(sizeY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblStringProperties)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(stringScrollPane, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(stringValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnAddString)
						.addComponent(stringKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnDelString))
					.addGap(18)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(lblFloatProperties)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(floatScrollPane, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(floatValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(floatKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnAddFloat)
						.addComponent(btnDelFloat))
					.addContainerGap(68, Short.MAX_VALUE))
		);

		floatTable = new JTable();
		// Declaring the Value column as Float makes JTable edit it as a number. Edits made
		// directly in a cell are stored as Float values, just like rows added with the Add button.
		floatTable.setModel(new DefaultTableModel(new Object[][] { }, new String[] { "Key", "Value"}) {

			private static final long serialVersionUID = -8978778420513842093L;
			Class<?>[] columnTypes = new Class<?>[] { String.class, Float.class };

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				// The array has two entries, which matches the two column names, so column indexes
				// 0 and 1 are valid.
				return columnTypes[columnIndex];
			}
		});
		floatScrollPane.setViewportView(floatTable);

		stringTable = new JTable();
		// With single selection, Del always removes exactly the one highlighted row.
		stringTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		stringScrollPane.setViewportView(stringTable);
		stringTable.setModel(new DefaultTableModel(
			new Object[][] {},
			new String[] {
				"Key", "Value"
			}
		) {

			private static final long serialVersionUID = 4894088601471572070L;
			// Both columns are String, which matches the String casts used by stringValue and when
			// the rows are copied back on OK.
			Class<?>[] columnTypes = new Class<?>[] {
				String.class, String.class
			};
			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}
		});
		// The layout is attached only after both the horizontal and the vertical groups are
		// defined.
		contentPanel.setLayout(gl_contentPanel);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						try{
							// A null message means every rule passed. Otherwise the first failed
							// rule is shown and nothing is written.
							String msg = validateSettings();
							if(msg != null){
								JOptionPane.showMessageDialog(ObjectEditDialog.this, msg);
								return;
							}
							// Position and size are parsed before anything is written, so a
							// non-numeric entry only reports the error and changes nothing.
							double x = Double.parseDouble(posX.getText()), y = Double.parseDouble(posY.getText());
							double w = Double.parseDouble(sizeX.getText()), h = Double.parseDouble(sizeY.getText());
							// From here on the object is changed. The four numbers are already
							// parsed, so a bad number never leaves the object half updated.
							object.name = name.getText();
							object.type = (String) type.getSelectedItem();
							object.position.setLocation(x, y);
							object.size.setLocation(w, h);
							// The object's map is cleared and rebuilt from the table rows, so rows
							// deleted in the dialog also disappear from the object.
							object.stringValues.clear();
							for(int i=0; i<stringTable.getRowCount(); i++){
								object.stringValues.put((String)stringTable.getModel().getValueAt(i, 0), (String)stringTable.getModel().getValueAt(i, 1));
							}
							object.floatValues.clear();
							for(int i=0; i<floatTable.getRowCount(); i++){
								object.floatValues.put((String)floatTable.getModel().getValueAt(i, 0), (Float)floatTable.getModel().getValueAt(i, 1));
							}
							// dispose closes the dialog, which makes the blocking setVisible call
							// in the constructor return.
							dispose();
						}catch(NumberFormatException exception){
							JOptionPane.showMessageDialog(ObjectEditDialog.this, "Could not parse float: "+exception.getMessage());
						}
					}
					
					// Does a linear scan of the key column in model order and returns true at the
					// first match.
					boolean hasStringValue(String key){
						for (int i = 0; i < stringTable.getRowCount(); i++) {
							if(stringTable.getModel().getValueAt(i, 0).equals(key)){
								return true;
							}
						}
						return false;
					}
					
					// Returns the value from the first row whose key matches, or null if none
					// does. validateSettings calls it only after hasStringValue has found the key,
					// so the null return is not reached there.
					String stringValue(String key){
						for (int i = 0; i < stringTable.getRowCount(); i++) {
							if(stringTable.getModel().getValueAt(i, 0).equals(key)){
								return (String)stringTable.getModel().getValueAt(i, 1);
							}
						}
						return null;
					}
					
					// Checks only the key column of the float table; the value in that row is not
					// examined.
					boolean hasFloatValue(String key){
						for (int i = 0; i < floatTable.getRowCount(); i++) {
							if(floatTable.getModel().getValueAt(i, 0).equals(key)){
								return true;
							}
						}
						return false;
					}
					
					// Checks the rules in order and returns the message of the first rule that
					// fails, or null if all pass. Type names are compared exactly, so
					// "GravityObject" typed into the box skips the gravityobject rules. For
					// example, type gravityobject with texture set and shape "triangle" returns
					// the shape message.
					private String validateSettings() {
						// Trimming means a name made only of spaces is rejected too.
						if(name.getText().trim().length() == 0){
							return "Name should not be empty";
						}
						if(((String)type.getSelectedItem()).equals("gravityobject")){
							if(!hasStringValue("texture")){
								return "GravityObject should have a texture";
							}
							if(!hasStringValue("shape")){
								return "GravityObject should have a shape";
							}
							String shape = stringValue("shape");
							// Shape must exactly match one of three lowercase strings; for example
							// "Circle" fails.
							if(!shape.equals("circle") && !shape.equals("box") && !shape.equals("file")){
								return "GravityObject's shape should be circle, box or file";
							}
						}
						if(((String)type.getSelectedItem()).equals("button")){
							if(!hasFloatValue("angle")){
								return "button should have an angle";
							}
							if(!hasStringValue("triggeredobject")){
								return "button should have triggeredobject";
							}
							if(!hasStringValue("triggeraction")){
								return "button should have triggeraction";
							}
						}
						if(((String)type.getSelectedItem()).equals("timer")){
							if(!hasStringValue("triggeredobject")){
								return "timer should have triggeredobject";
							}
							if(!hasStringValue("triggeraction")){
								return "timer should have triggeraction";
							}
						} 
						if(((String)type.getSelectedItem()).equals("trigger")){
							if(!hasStringValue("triggeredobject")){
								return "trigger should have triggeredobject";
							}
							if(!hasStringValue("triggeraction")){
								return "trigger should have triggeraction";
							}
						}
						return null;
					}
					
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Making OK the default button lets Enter in any text field trigger validation and
				// saving.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Only the table models and text fields were changed while editing, so
						// closing here leaves the object exactly as it was.
						dispose();
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}

		// This call must stay last: it blocks until the dialog closes, and the windowOpened
		// listener needs every widget above to exist already.
		setVisible(true);
	}
}
