// Stand-in for the SolreVex Studio core: told where a data import wizard stored the imported data (null where it stored none).
package com.solrevex.studio.io.gui.internal;

import com.solrevex.repository.RepositoryLocation;

public interface DataImportWizardCallback {

	void onFinish(DataImportWizardBuilder.ImportWizard wizard, RepositoryLocation location);
}
