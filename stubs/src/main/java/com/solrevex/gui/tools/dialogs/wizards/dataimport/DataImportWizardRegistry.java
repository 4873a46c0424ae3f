// Stand-in for the SolreVex Studio core: the data import wizards of the main window; each factory's action goes into the File > Import Data menu.
package com.solrevex.gui.tools.dialogs.wizards.dataimport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JMenu;

public class DataImportWizardRegistry {

	private final List<DataImportWizardFactory> factories = new CopyOnWriteArrayList<>();
	private final JMenu importMenu;

	public DataImportWizardRegistry(JMenu importMenu) {
		this.importMenu = importMenu;
	}

	public void register(DataImportWizardFactory factory) {
		factories.add(factory);
		importMenu.add(factory.createAction());
	}

	public List<DataImportWizardFactory> getFactories() {
		return List.copyOf(factories);
	}
}
