/*
 * Builds an application-modal dialog that lists the messages of a map of throwables to port
 * numbers and, on a double click, opens an error message for the chosen throwable with its port.
 * The constructor copies the map's keys into two parallel arrays, so a list row index leads back
 * to its throwable, whose port is then looked up in the same map. The dialog body is a panel
 * holding the list, laid out with a close button.
 */
package com.solrevex.extension.test.gui.tools.dialogs;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * Dialog to show all exceptions in a list and open them with a new error dialog if needed
 */
public class ExceptionsDialog extends ButtonDialog {

	private static final int SIZE = 8;

	/**
	 * Constructor
	 *
	 * @param key        the message key
	 * @param exceptions all exceptions and on which port the exception occured
	 */
	public ExceptionsDialog(final String key, final Map<Throwable, Integer> exceptions) {
		super(ApplicationFrame.getApplicationFrame(), "error." + key, ModalityType.APPLICATION_MODAL);

		// Both arrays are filled in one pass over the key set, so row i of the list shows the
		// message of throwables[i].
		final String[] exceptionMessages = new String[exceptions.size()];
		final Throwable[] throwables = new Throwable[exceptions.size()];
		int i = 0;
		for (Throwable e : exceptions.keySet()) {
			exceptionMessages[i] = e.getMessage();
			throwables[i] = e;
			i++;
		}

		final JList<String> list = new JList<>(exceptionMessages);

		MouseListener mouseListener = new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// The clicked row's index selects the throwable, and its port comes from the
					// map passed to the constructor.
					int index = list.locationToIndex(e.getPoint());
					Throwable throwable = throwables[index];
					int onPort = exceptions.get(throwable);
					SwingTools.showSimpleErrorMessage("test-error-on-port", throwable, onPort);
				}
			}

		};

		JComponent mainComponent = new JPanel(new BorderLayout());
		mainComponent.add(list);
		list.addMouseListener(mouseListener);

		layoutDefault(mainComponent, SIZE, makeCloseButton());
		pack();
	}

	@Override
	protected Icon getInfoIcon() {
		return SwingTools.createIcon("48/" + I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.error.icon"));
	}
}
