package com.solrevex.extension.altair.monarch.ioo;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.I18N;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Container object that describes the options to start up the DataPrepStudio command line tool
 * (dpcmd).
 *
 */
public class MonarchOptions extends ResultObjectAdapter {

	private final String option;
	private transient final ConnectionInformation connection;

	public MonarchOptions(String option) {
		this(option, null);
	}

	public MonarchOptions(String option, ConnectionInformation connection) {
		// A null option becomes an empty string, and every double quote is stripped, so
		// /dpwx:"C:\a b.dpwx" becomes /dpwx:C:\a b.dpwx.
		this.option = option == null ? "" : option.replace("\"", "");
		this.connection = connection;
	}

	public String getOption() {
		return option;
	}

	/**
	 * @return the related connection; can be null if not needed.
	 */
	public ConnectionInformation getConnection() {
		return connection;
	}


	/**
	 * Serializing this object always fails with an IOException that wraps a RepositoryException,
	 * so options are never stored.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// ConnectionInformation is not persistable, therefore serialization is disabled
		throw new IOException(new RepositoryException(
				I18N.getErrorMessage("monarch.setting_cannot_be_stored")));
	}

	@Override
	public String toString() {
		// When a connection is attached, its password is shown as a fixed mask and never in clear
		// text.
		return connection != null ? option + ":p=*****" : option;
	}


}
