// Stand-in for the SolreVex Studio core: the studio's data import wizard; here a CSV file read into a repository entry.
package com.solrevex.studio.io.gui.internal;

import java.awt.GridLayout;
import java.awt.Window;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.solrevex.extension.Launcher;
import com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizard;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;

public class DataImportWizardBuilder {

	private DataImportWizardCallback callback;

	public DataImportWizardBuilder setCallback(DataImportWizardCallback callback) {
		this.callback = callback;
		return this;
	}

	/** A wizard asking for the CSV file and the repository location to store it at. */
	public DataImportWizard build(Window owner) {
		JTextField file = new JTextField(30);
		JTextField location = new JTextField(30);
		JPanel fields = new JPanel(new GridLayout(2, 2));
		fields.add(new JLabel("CSV file"));
		fields.add(file);
		fields.add(new JLabel("Store at"));
		fields.add(location);
		return new DataImportWizard("Import Data") {

			private static final long serialVersionUID = 1L;

			{
				setContent(fields);
			}

			@Override
			protected void finish() throws Exception {
				RepositoryLocation target = new RepositoryLocation(location.getText());
				RepositoryManager.getInstance(null).store(Launcher.readCsv(new File(file.getText())), target, null);
				if (callback != null) {
					callback.dataImported(this, target);
				}
			}
		};
	}
}
