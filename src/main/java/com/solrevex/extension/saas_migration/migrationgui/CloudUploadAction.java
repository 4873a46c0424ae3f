/*
 * Repository tree action that opens the cloud migration wizard for the chosen entry; the wizard
 * later uses that entry to choose which card to show.
 */
package com.solrevex.extension.saas_migration.migrationgui;

import com.solrevex.repository.Entry;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;

public class CloudUploadAction extends AbstractRepositoryAction<Entry> {

	private static final long serialVersionUID = 1L;

	public CloudUploadAction(RepositoryTree tree) {
		super(tree, Entry.class, false, "saas_migration.repository_upload_to_cloud");
	}

	@Override
	public void actionPerformed(Entry e) {
		Wizard dialog = new Wizard(e);
		// Blocks until the wizard closes, because the dialog is application-modal.
		dialog.setVisible(true);
	}

}
