package com.solrevex.extension.jdbc.tools.jdbc;

/** The database support: loads the JDBC drivers of the driver files once. */
public final class DatabaseService {

	private DatabaseService() {
	}

	public static void init() {
		// loading the class loader of the driver files registers their drivers
		JDBCProperties.LIB_JDBC_CL.getURLs();
	}
}
