package com.solrevex.extension.remote.repository.versioned.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import com.solrevex.extension.remote.repository.versioned.gui.VersionedRepositoryConfigurationPanel;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryManager;

/**
 * Opens the dialog that connects a project of a server: it clones the project's git repository into a folder and adds it
 * to the repositories. A link's action command that is an address presets the project's git address.
 */
public class NewProjectAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	public NewProjectAction() {
		super(true, "new_project");
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		String command = e == null ? null : e.getActionCommand();
		new NewProjectDialog(command != null && command.contains("://") ? command : null).setVisible(true);
	}

	/** The dialog around the project panel; its OK button makes the project. */
	public static class NewProjectDialog extends ButtonDialog {

		private static final long serialVersionUID = 1L;

		private final VersionedRepositoryConfigurationPanel panel;

		public NewProjectDialog(String presetGitUrl) {
			super(ApplicationFrame.getApplicationFrame(), "new_project_dialog", ModalityType.MODELESS);
			panel = new VersionedRepositoryConfigurationPanel(presetGitUrl, true);
			JButton okButton = makeOkButton("new_project_dialog.finish");
			panel.setOkButton(okButton);
			layoutDefault(panel.getComponent(), LARGE, okButton, makeCancelButton());
		}

		public VersionedRepositoryConfigurationPanel getPanel() {
			return panel;
		}

		/** Makes the project in the background and adds it to the repositories; the dialog closes once it is made, else the panel shows why not. */
		@Override
		protected void ok() {
			new ProgressThread("new_project_dialog.create", false) {

				@Override
				public void run() {
					try {
						RepositoryManager.getInstance(null).addRepository(panel.createRepository());
						SwingTools.invokeLater(NewProjectDialog.super::ok);
					} catch (RepositoryException e) {
						SwingTools.showSimpleErrorMessage("new_project_dialog.failed", e);
					}
				}
			}.start();
		}
	}
}
