// Stand-in for the SolreVex Studio core: told where the import wizard stored the imported data.
package com.solrevex.studio.io.gui.internal;

import com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizard;
import com.solrevex.repository.RepositoryLocation;

@FunctionalInterface
public interface DataImportWizardCallback {

	void dataImported(DataImportWizard wizard, RepositoryLocation location);
}
