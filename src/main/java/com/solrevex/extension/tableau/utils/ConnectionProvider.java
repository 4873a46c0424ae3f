package com.solrevex.extension.tableau.utils;

import com.solrevex.connection.util.ConnectionInformationSelector;

/**
 * Interface to retrieve a selected connection
 */
public interface ConnectionProvider {

	/**
	 * Retrieves the {@link ConnectionInformationSelector} for the selected connection.
	 *
	 * @return the connection selector
	 */
	ConnectionInformationSelector getConnectionSelector();
}
