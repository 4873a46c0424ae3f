// Stand-in for the SolreVex Studio core: a text field that tells its filter listeners each change of its text.
package com.solrevex.gui.tools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FilterTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	private final List<FilterListener> filterListeners = new CopyOnWriteArrayList<>();

	public FilterTextField(int columns) {
		super(columns);
		getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				fire();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				fire();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				fire();
			}
		});
	}

	/** Empties the field (its listeners are told). */
	public void clearFilter() {
		setText("");
	}

	public void addFilterListener(FilterListener listener) {
		filterListeners.add(listener);
	}

	public void removeFilterListener(FilterListener listener) {
		filterListeners.remove(listener);
	}

	private void fire() {
		String text = getText();
		filterListeners.forEach(listener -> listener.valueChanged(text));
	}
}
