// Stand-in for the SolreVex Studio core: builds the data import wizard: a CSV file (header line; all-number columns numerical) read and stored
// at a repository location; its callback is told the location.
package com.solrevex.studio.io.gui.internal;

import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.solrevex.extension.Launcher;
import com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizard;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryManager;

public class DataImportWizardBuilder {

	/** The wizard built. */
	public static class ImportWizard extends DataImportWizard {

		private static final long serialVersionUID = 1L;

		private final JTextField file = new JTextField(30);
		private final JTextField location = new JTextField(30);
		private final transient DataImportWizardCallback callback;

		ImportWizard(DataImportWizardCallback callback) {
			super("Import Data");
			this.callback = callback;
			JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
			fields.add(new JLabel("CSV file"));
			fields.add(file);
			fields.add(new JLabel("Store at (repository location)"));
			fields.add(location);
			setContent(fields);
		}

		public JDialog getDialog() {
			return this;
		}

		public JTextField getFileField() {
			return file;
		}

		public JTextField getLocationField() {
			return location;
		}

		@Override
		protected void finish() throws Exception {
			RepositoryLocation target = new RepositoryLocationBuilder().buildFromAbsoluteLocation(location.getText().trim());
			RepositoryManager.getInstance(null).store(Launcher.readCsv(new File(file.getText().trim())), target, null);
			if (callback != null) {
				callback.onFinish(this, target);
			}
		}
	}

	private DataImportWizardCallback callback;

	public DataImportWizardBuilder setCallback(DataImportWizardCallback callback) {
		this.callback = callback;
		return this;
	}

	public ImportWizard build(Window owner) {
		return new ImportWizard(callback);
	}
}
