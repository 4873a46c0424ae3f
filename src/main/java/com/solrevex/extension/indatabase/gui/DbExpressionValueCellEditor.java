/*
 * Edits an in-database expression parameter in a property table through a panel holding a text
 * field and a button that opens a dialog. The dialog lists the input's attributes in square
 * brackets and the functions and constants of the enclosing Nest's database dialect, and a
 * double-click inserts an entry at the caret. On OK it checks the syntax with a parser built from
 * the Nest's grammar; only text that passes is written to the field and the operator parameter.
 * The operator given by setOperator is used both to find the Nest and to store the parameter.
 */
package com.solrevex.extension.indatabase.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.operator.function.DatabaseFunctionRegistry;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.tools.expression.ExpressionParserModule;
import com.solrevex.tools.expression.ExpressionParsingException;

/**
 * The editor of an in-database expression: a text field, and a dialog listing the dialect's functions and the input's
 * attributes (double-click inserts them) that checks the expression's syntax against the dialect's grammar.
 */
public class DbExpressionValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

	private static final long serialVersionUID = 4567113298170021834L;

	private final ParameterTypeDbExpression type;
	private final JPanel panel = new JPanel(new BorderLayout());
	private final JTextField field = new JTextField();
	/**
	 * Set by setOperator; transient, so it is left out of the editor's serialized state.
	 */
	private transient Operator operator;

	public DbExpressionValueCellEditor(ParameterTypeDbExpression type) {
		this.type = type;
		JButton edit = new JButton("...");
		edit.addActionListener(e -> openDialog());
		// Pressing Enter in the field ends editing, so getCellEditorValue hands the typed text
		// back to the table.
		field.addActionListener(e -> fireEditingStopped());
		panel.add(field, BorderLayout.CENTER);
		panel.add(edit, BorderLayout.EAST);
	}

	/** The attribute names arriving at the parameter's input port. */
	private List<String> getAttributeNames() {
		List<String> names = new ArrayList<>();
		// With no input port, or metadata of another kind, the list stays empty and the dialog
		// shows only functions and constants.
		MetaData md = type.getInputPort() == null ? null : type.getInputPort().getMetaData();
		if (md instanceof TableMetaData tmd) {
			names.addAll(tmd.labels());
		} else if (md instanceof ExampleSetMetaData emd) {
			emd.getAllAttributes().forEach(a -> names.add(a.getName()));
		}
		return names;
	}

	private void openDialog() {
		Nest nest;
		DatabaseProvider provider;
		try {
			// If finding the Nest or its provider fails, the exception message is shown and no
			// dialog opens.
			nest = Nest.findParentNest(operator);
			provider = nest.getProvider();
		} catch (OperatorException e) {
			JOptionPane.showMessageDialog(panel, e.getMessage(), type.getKey(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		List<String> attributes = getAttributeNames();
		DefaultListModel<String> entries = new DefaultListModel<>();
		// Attributes are offered in square brackets, the form expressions use for quoted names.
		attributes.forEach(a -> entries.addElement("[" + a + "]"));
		// Functions are listed with empty parentheses appended, and constants by name alone.
		for (ExpressionParserModule module : DatabaseFunctionRegistry.getAllExpressionParserModules(provider.getId())) {
			module.getFunctions().forEach(f -> entries.addElement(f.getFunctionName() + "()"));
			module.getConstants().forEach(c -> entries.addElement(c.getName()));
		}
		// The dialog starts from the field's current text, in an area of 8 rows by 40 columns.
		JTextArea text = new JTextArea(field.getText(), 8, 40);
		JList<String> list = new JList<>(entries);
		list.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// A double-click with a selection inserts the entry at the caret instead of
				// replacing the text.
				if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
					text.insert(list.getSelectedValue(), text.getCaretPosition());
				}
			}
		});
		JSplitPane content = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), new JScrollPane(text));
		// Repeats until the user cancels or the text passes the check; a failed check shows the
		// error and reopens the same dialog with the text kept.
		while (JOptionPane.showConfirmDialog(panel, content, type.getKey(), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			try {
				// The parser is given the same attribute names as the list, plus the Nest's
				// grammar stream.
				DatabaseFunctionRegistry.getParser(operator.getProcess(), () -> attributes, type.getKey(), nest.getGrammarStream())
						.checkSyntax(text.getText());
			} catch (ExpressionParsingException | OperatorException e) {
				JOptionPane.showMessageDialog(panel, e.getMessage(), type.getKey(), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			// The field and the operator parameter both take the text, and stopping the edit lets
			// the table pick up the new value.
			field.setText(text.getText());
			operator.setParameter(type.getKey(), text.getText());
			fireEditingStopped();
			return;
		}
	}

	@Override
	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	@Override
	public boolean useEditorAsRenderer() {
		// The panel is shown even when the cell is not being edited, through
		// getTableCellRendererComponent.
		return true;
	}

	@Override
	public boolean rendersLabel() {
		return false;
	}

	@Override
	public Object getCellEditorValue() {
		return field.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// A null value shows as an empty field.
		field.setText(value == null ? "" : value.toString());
		return panel;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// Rendering reuses the editor panel, loading the cell's value into the same field.
		return getTableCellEditorComponent(table, value, isSelected, row, column);
	}
}
