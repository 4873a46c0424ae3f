// Stand-in for the SolreVex Studio core: the registry of the editors that property panels use for parameter types, and the main window's panel of the selected operator's parameters.
package com.solrevex.gui.properties;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.parameter.ParameterTypeRemoteFile;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.tools.I18N;

public final class PropertyPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Map<Class<? extends ParameterType>, Class<? extends PropertyValueCellEditor>> EDITORS =
			new ConcurrentHashMap<>();

	private transient List<Operator> selection = List.of();
	private final JPanel rows = new Rows();

	/** A panel showing the parameters of the first selected operator, each in its editor. */
	public PropertyPanel() {
		super(new BorderLayout());
		add(new JScrollPane(rows), BorderLayout.CENTER);
	}

	/** Rows of labels and editors, as wide as the view that scrolls them (the editors take what the labels leave). */
	static final class Rows extends JPanel implements Scrollable {

		private static final long serialVersionUID = 1L;

		Rows() {
			super(new GridBagLayout());
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
			return visible.height;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}

	public void setSelection(List<Operator> selection) {
		this.selection = List.copyOf(selection);
		setupComponents();
	}

	/** Builds the rows of the first selected operator's parameters again (its types asked anew), each in its editor. */
	public void setupComponents() {
		rows.removeAll();
		if (!selection.isEmpty()) {
			Operator operator = selection.get(0);
			for (ParameterType type : operator.getParameterTypes()) {
				if (!type.isHidden()) {
					addRow(rows, type, type instanceof ParameterTypeConfiguration configuration ? configurationButton(configuration)
							: createValueEditor(type, operator.getParameters().getParameterOrNull(type.getKey()), operator,
									value -> operator.setParameter(type.getKey(), value)).component());
				}
			}
		}
		rows.revalidate();
		rows.repaint();
	}

	/** A button opening the configuration's dialog; the rows show the values it set once it is closed. */
	private JButton configurationButton(ParameterTypeConfiguration type) {
		JButton button = new JButton(I18N.getGUILabel("parameter.configure"));
		button.addActionListener(e -> type.openDialog().addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent event) {
				setupComponents();
			}
		}));
		return button;
	}

	/** Adds a row to a panel of GridBagLayout: the type's key (its description as tip) and the editor's component. */
	static void addRow(JPanel rows, ParameterType type, JComponent editor) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = rows.getComponentCount() / 2;
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		JLabel label = new JLabel(type.getKey());
		label.setToolTipText(type.getDescription());
		rows.add(label, c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		rows.add(editor, c);
	}

	/** One value's editor: its component and the value it shows (null where empty). */
	public record ValueEditor(JComponent component, Supplier<String> value) {}

	/**
	 * The editor of a value of the type: the one registered for it (told the operator, where one is given), else a
	 * choice for categories, a field with a button opening the remote file chooser for remote files, else a field. Each
	 * change (an editor's stop, a choice, Enter or leaving the field) is handed to the setter.
	 */
	public static ValueEditor createValueEditor(ParameterType type, String value, Operator operator, Consumer<String> setter) {
		PropertyValueCellEditor editor = instantiateValueCellEditor(type, operator);
		if (editor != null) {
			JComponent component = (JComponent) editor.getTableCellEditorComponent(null, value, false, 0, 1);
			Supplier<String> shown = () -> editor.getCellEditorValue() == null ? null : String.valueOf(editor.getCellEditorValue());
			editor.addCellEditorListener(new CellEditorListener() {

				@Override
				public void editingStopped(ChangeEvent e) {
					setter.accept(shown.get());
				}

				@Override
				public void editingCanceled(ChangeEvent e) {}
			});
			return new ValueEditor(component, shown);
		}
		String[] categories = type instanceof ParameterTypeCategory category ? category.getValues()
				: type instanceof ParameterTypeStringCategory category ? category.getValues() : null;
		if (categories != null) {
			JComboBox<String> box = new JComboBox<>(categories);
			box.setEditable(type instanceof ParameterTypeStringCategory category && category.isEditable());
			int index = type instanceof ParameterTypeCategory category && value != null ? category.getIndex(value) : -1;
			box.setSelectedItem(index >= 0 && index < categories.length ? categories[index] : value);
			box.addActionListener(e -> setter.accept((String) box.getSelectedItem()));
			return new ValueEditor(box, () -> (String) box.getSelectedItem());
		}
		JTextField field = new JTextField(value, 12);
		// the field shows a text of several lines on one line: left as it is, it gives the text unchanged
		String shown = field.getText();
		Supplier<String> text = () -> field.getText().equals(shown) ? value : field.getText().isEmpty() ? null : field.getText();
		field.addActionListener(e -> setter.accept(text.get()));
		field.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				setter.accept(text.get());
			}
		});
		if (!(type instanceof ParameterTypeRemoteFile remoteFile)) {
			return new ValueEditor(field, text);
		}
		JButton choose = new JButton("...");
		choose.addActionListener(e -> {
			try {
				JFileChooser chooser = remoteFile.createFileChooser();
				// a dialog of its own: the chooser's showOpenDialog lists the folder again, stopping the listing underway
				JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(field), type.getKey(), Dialog.ModalityType.APPLICATION_MODAL);
				chooser.addActionListener(event -> {
					if (JFileChooser.APPROVE_SELECTION.equals(event.getActionCommand())) {
						field.setText(remoteFile.getFileSystemView().getNormalizedPathName(chooser.getSelectedFile()));
						setter.accept(text.get());
					}
					dialog.dispose();
				});
				dialog.add(chooser);
				dialog.pack();
				dialog.setVisible(true);
			} catch (UserError error) {
				SwingTools.showSimpleErrorMessage("cannot_open_remote_folder", error, error.getMessage());
			}
		});
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(field, BorderLayout.CENTER);
		panel.add(choose, BorderLayout.EAST);
		return new ValueEditor(panel, text);
	}

	/** Property panels edit values of the parameter type with the editor class (constructed with the type). */
	public static void registerPropertyValueCellEditor(Class<? extends ParameterType> typeClass,
			Class<? extends PropertyValueCellEditor> editorClass) {
		EDITORS.put(typeClass, editorClass);
	}

	/** A new editor for the type, of the class registered for its class or nearest superclass, or null if none. */
	public static PropertyValueCellEditor createPropertyValueCellEditor(ParameterType type) {
		for (Class<?> c = type.getClass(); ParameterType.class.isAssignableFrom(c); c = c.getSuperclass()) {
			Class<? extends PropertyValueCellEditor> editorClass = EDITORS.get(c);
			if (editorClass != null) {
				try {
					return editorClass.getConstructor(c.asSubclass(ParameterType.class)).newInstance(type);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create " + editorClass.getName() + " for " + type.getKey(), e);
				}
			}
		}
		return null;
	}

	/** The editor registered for the type's class (or nearest superclass), made with the type; null if none. */
	public static PropertyValueCellEditor instantiateValueCellEditor(ParameterType type) {
		return createPropertyValueCellEditor(type);
	}

	/** The editor registered for the type, told the operator whose parameter it edits (where there is one). */
	public static PropertyValueCellEditor instantiateValueCellEditor(ParameterType type, com.solrevex.operator.Operator operator) {
		PropertyValueCellEditor editor = createPropertyValueCellEditor(type);
		if (editor != null && operator != null) {
			editor.setOperator(operator);
		}
		return editor;
	}
}
