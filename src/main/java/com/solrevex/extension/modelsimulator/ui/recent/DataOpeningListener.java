package com.solrevex.extension.modelsimulator.ui.recent;

import com.solrevex.repository.RepositoryLocation;

/**
 * This Listener is used in wizard steps to open data located in the repository for data preparation.
 * It will be passed as a parameter to those steps and they will have to carry out the opening of the data.
 *
 */
public interface DataOpeningListener {

	/**
	 * Sets the location of the given data for the wizard.
	 *
	 * @param location
	 * 		of new data
	 */
	void setRepositoryLocation(RepositoryLocation location);

	/**
	 * Opens the data at the given location.
	 *
	 * @param location
	 * 		of the data entry to open
	 */
	void openLocation(RepositoryLocation location);
}
