/*
 * Lists the messages of a map of throwables to integers in an application-modal dialog whose only
 * button is a close button. The keys are copied into two parallel arrays in keySet order, so the
 * message at list index i belongs to the throwable at index i. Double-clicking an entry shows that
 * throwable in an error message, together with the integer it maps to.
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

public class ExceptionsDialog extends ButtonDialog {

	private static final long serialVersionUID = 6863490613352372895L;
	private static final int SIZE = 8;
	private final JComponent mainComponent = new JPanel(new BorderLayout());

	public ExceptionsDialog(String key, Map<Throwable, Integer> exceptions) {
		super(ApplicationFrame.getApplicationFrame(), "error." + key, ModalityType.APPLICATION_MODAL);

		// Parallel arrays: a row's message and its throwable share the same index, and the click
		// handler relies on that.
		String[] exceptionMessages = new String[exceptions.size()];
		Throwable[] throwables = new Throwable[exceptions.size()];
		int i = 0;
		for (Throwable e : exceptions.keySet()) {
			exceptionMessages[i] = e.getMessage();
			throwables[i] = e;
			i++;
		}
		JList<String> list = new JList<>(exceptionMessages);

		// now add mouse listener to JList
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only double-clicks open the error message; single clicks just select the row.
				if (e.getClickCount() == 2) {
					int index = list.locationToIndex(e.getPoint());
					Throwable throwable = throwables[index];
					int onPort = exceptions.get(throwable);
					SwingTools.showSimpleErrorMessage("test-error-on-port", throwable, new Object[]{onPort});
				}
			}
		};

		mainComponent.add(list);

		list.addMouseListener(mouseListener);

		layoutDefault(mainComponent, SIZE, new AbstractButton[]{makeCloseButton()});
		pack();
	}

	@Override
	protected Icon getInfoIcon() {
		// The icon path is "48/" followed by the GUI bundle's text for the key
		// gui.dialog.error.icon.
		return SwingTools.createIcon("48/" + I18N.getMessage(I18N.getGUIBundle(),
				"gui.dialog.error." + "icon"));
	}
}
