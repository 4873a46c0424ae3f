// Stand-in for the SolreVex Studio core: the dialog in which a stored connection is edited: its type's GUI, with Test (the type's handler) and Save (back to its entry).
package com.solrevex.connection.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.I18N;

public final class ConnectionEditDialog {

	private final AbstractConnectionGUI gui;
	private final RepositoryLocation location;
	private final JDialog dialog;
	private final JLabel status = new JLabel(" ");
	private final JButton testButton = new JButton(I18N.getGUIMessage("gui.action.connection_test.label"));
	private final JButton saveButton = new JButton(I18N.getGUIMessage("gui.action.connection_save.label"));

	private ConnectionEditDialog(AbstractConnectionGUI gui, RepositoryLocation location) {
		this.gui = gui;
		this.location = location;
		this.dialog = gui.createDialog();
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(status);
		buttons.add(testButton);
		buttons.add(saveButton);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// lets whoever finds the window reach its editor
		dialog.getRootPane().putClientProperty(ConnectionEditDialog.class, this);
		testButton.addActionListener(e -> test());
		saveButton.addActionListener(e -> save());
	}

	/**
	 * Opens the stored connection (on the event thread) in the GUI registered for its type, or the default one where
	 * none is.
	 */
	public static ConnectionEditDialog open(Window owner, ConnectionEntry entry) throws RepositoryException {
		ConnectionInformation connection = entry.getConnectionInformation();
		ConnectionGUIProvider provider = ConnectionGUIRegistry.INSTANCE.getGUIProvider(connection.getConfiguration().getType());
		AbstractConnectionGUI gui = provider != null ? provider.edit(owner, connection, entry.getLocation(), true)
				: new DefaultConnectionGUI(owner, connection, entry.getLocation(), true);
		ConnectionEditDialog editDialog = new ConnectionEditDialog(gui, entry.getLocation());
		editDialog.dialog.setVisible(true);
		return editDialog;
	}

	public JDialog getDialog() {
		return dialog;
	}

	public AbstractConnectionGUI getConnectionGUI() {
		return gui;
	}

	public JButton getTestButton() {
		return testButton;
	}

	public JButton getSaveButton() {
		return saveButton;
	}

	public JLabel getStatus() {
		return status;
	}

	/** Tests the connection as edited with its type's handler, away from the event thread, and shows the outcome. */
	private void test() {
		ConnectionInformation connection = gui.getConnection();
		ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler(connection.getConfiguration().getType());
		status.setForeground(Color.DARK_GRAY);
		status.setText(I18N.getGUIMessage("gui.label.connection.test.running"));
		testButton.setEnabled(false);
		Thread thread = new Thread(() -> {
			TestResult result = handler == null ? TestResult.failure("test.no_handler", connection.getConfiguration().getType())
					: handler.test(new TestExecutionContext<>(connection));
			SwingTools.invokeLater(() -> {
				String text = I18N.getGUIMessageOrNull("gui.label.connection." + result.getMessageKey(), result.getArguments().toArray());
				status.setText(text != null ? text : result.getMessageKey() + " " + result.getArguments());
				status.setForeground(result.getType() == TestResult.Type.SUCCESS ? new Color(0, 128, 0) : Color.RED);
				testButton.setEnabled(true);
			});
		}, "connection-test");
		thread.setDaemon(true);
		thread.start();
	}

	/** Writes the connection as edited back to its entry. */
	private void save() {
		try {
			LocalRepository repository = LocalRepository.of(RepositoryManager.getInstance(null).getRepository(location.getRepositoryName()));
			if (repository == null) {
				throw new RepositoryException("Repository " + location.getRepositoryName() + " cannot store connections.");
			}
			repository.storeConnection(gui.getConnection(), location.getPath());
			status.setForeground(Color.DARK_GRAY);
			status.setText(I18N.getGUIMessage("gui.label.connection.saved", location));
		} catch (RepositoryException e) {
			SwingTools.showSimpleErrorMessage("cannot_save_connection", e);
		}
	}
}
