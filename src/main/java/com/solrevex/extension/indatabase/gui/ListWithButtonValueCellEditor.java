package com.solrevex.extension.indatabase.gui;

import com.solrevex.gui.properties.celleditors.value.ListValueCellEditor;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * An extended {@link ListValueCellEditor} which allows a {@link ParameterTypeListWithAction} to overwrite the display button with something else. 
 */
public class ListWithButtonValueCellEditor extends ListValueCellEditor {

	private static final long serialVersionUID = 2159711723039739766L;
	private final ResourceAction action;
	private final String parameterKey;
	private transient Operator operator;

	/**
	 * @param type - the type of the parameter we are displaying, must be a ParameterTypeListWithAction
	 */
	public ListWithButtonValueCellEditor(ParameterTypeListWithAction type) {
		super(type);
		this.action = type.getAction();
		this.parameterKey = type.getKey();
	}

	/** {@inheritDoc} Adds a button on top, belonging to the ParameterTypeListWithAction, and replacing the default "edit list" button. */
	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int col) {
		// Assumes the parent's editor component is a button; its text is updated later with the
		// list size.
		final AbstractButton listButton = (AbstractButton) super.getTableCellEditorComponent(table, value, isSelected, row, col);
		JPanel container = new JPanel(new BorderLayout(5, 0));
		// A new action button is built each time the editor component is requested. It wraps the
		// action from the parameter type, which must be non-null.
		JButton actionButton = new JButton(new ResourceAction(true, action.getKey()) {
			private static final long serialVersionUID = 2858852775199122646L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// A one-shot observer is registered before the action runs. On the next operator
				// change it refreshes the label, re-syncs the parent editor, then removes itself.
				// Until setOperator has been called, no refresh happens.
				if (operator != null) {
					// listen to change of list
					operator.addObserver(new Observer<Operator>() {
						@Override
						public void update(Observable<Operator> observable, Operator arg) {
							try {
								// For example, a list parameter with 3 entries shows "Edit List
								// (3)...".
								listButton.setText("Edit List (" + ParameterTypeList.transformString2List(operator.getParameterAsString(parameterKey)).size() + ")...");
							} catch (UndefinedParameterError e) {
								// keep the previous button text
							}
							// Calls the parent's setOperator directly, so the field in this class
							// is left as it is.
							ListWithButtonValueCellEditor.super.setOperator(operator);
							observable.removeObserver(this);
						}

					}, true);
				}
				action.actionPerformed(e);
			}
		});

		container.add(actionButton, BorderLayout.WEST);
		container.add(listButton, BorderLayout.CENTER);
		return container;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setOperator(final Operator operator) {
		// Kept here because the observer in getTableCellEditorComponent needs the operator.
		this.operator = operator;
		super.setOperator(operator);
	}
}
