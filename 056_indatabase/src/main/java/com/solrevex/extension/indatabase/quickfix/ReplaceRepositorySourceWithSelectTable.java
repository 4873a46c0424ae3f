/*
 * Quick fix that swaps a repository source for the in-database retrieve operator and then fills in
 * the new operator's connection, schema and table from the old operator's repository path. The
 * base class performs the replacement first. This class then reads the path, aligns the enclosing
 * nest's connection with the path's first segment, and sets schema_name and table_name. Any
 * UserError on the way becomes a warning asking the user to set the parameters by hand.
 */
package com.solrevex.extension.indatabase.quickfix;

import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.operator.RetrieveOperator;
import com.solrevex.extension.jdbc.tools.jdbc.connection.ConnectionEntry;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.RepositorySource;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

public class ReplaceRepositorySourceWithSelectTable extends ReplaceWithIndatabaseOperatorQuickFix {
	private static final String SEPARATOR = String.valueOf('/');

	public ReplaceRepositorySourceWithSelectTable(Operator op) {
		super(op);
	}

	@Override
	public void apply() {
		super.apply();

		try {
			RepositorySource replaced = (RepositorySource)this.getReplacedOperator();
			RetrieveOperator replacement = (RetrieveOperator)this.getReplacementOperator();
			String schemaName = null;
			String tableName = null;
			RepositoryLocation repositoryLocation = replaced.getParameterAsRepositoryLocation("repository_entry");
			// An empty path leaves the replacement's parameters untouched; a non-empty one must
			// start with "/", so splitting on it puts an empty string at index 0 and the
			// connection entry name at index 1.
			if (!"".equals(repositoryLocation.getPath())) {
				if (!repositoryLocation.getPath().startsWith(SEPARATOR)) {
					throw new UserError(replacement, "malformed_repository_location", new Object[]{repositoryLocation});
				}

				String entryName = repositoryLocation.getPath().split(SEPARATOR)[1];
				//check if connection entry is the same as in the nest
				Nest nest = Nest.findParentNest(replacement);
				String nestConnection = null;
				boolean setNestConnection = false;
				try {
					nestConnection = nest.getConnection();
				} catch (UndefinedParameterError e) {
				}
				// A nest whose connection is unreadable or empty adopts the entry name, which
				// makes the equality check below pass; the nest itself is updated only after that
				// check.
				if (nestConnection == null || nestConnection.isEmpty()) {
					setNestConnection = true;
					nestConnection = entryName;
				}

				if (entryName.equals(nestConnection)) {
					ConnectionEntry entry = DatabaseConnectionService.getConnectionEntry(entryName, repositoryLocation.getRepositoryName(), repositoryLocation.getAccessor());
					if (entry == null) {
						throw new UserError(replacement, "cannot_get_connection_entry", new Object[]{entryName});
					}
					String[] splittedPath = repositoryLocation.getPath().split(SEPARATOR);
					// The last path segment names the table, and a dotted name also supplies the
					// schema, e.g. "/conn/public.sales" gives entry "conn", schema "public", table
					// "sales".
					tableName = splittedPath[splittedPath.length - 1];
					String dbNameSeparator = entry.getProperties().getDbNameSeperator();
					if (tableName.contains(".")) {
						String[] splittedTableName = tableName.split("\\.");
						schemaName = splittedTableName[0];
						tableName = splittedTableName[1];
					} else if (dbNameSeparator != null && !"".equals(dbNameSeparator)) {
						String[] splittedURL = entry.getURL().split(dbNameSeparator);
						schemaName = splittedURL[splittedURL.length - 1];
					}
				} else {
					// A path naming a different connection than the nest's gets empty table and
					// schema names plus a warning.
					tableName = "";
					schemaName = "";
					LogService.getRoot().warning(I18N.getErrorMessage("process.warning.replacerepositorysource.different_db", new Object[0]));
				}
				if (setNestConnection) {
					nest.setConnection(entryName);
				}
				// schemaName is still null when the table has no dot and the entry has no
				// separator; schema_name is then left unset and the user is warned.
				if (schemaName != null) {
					replacement.setParameter("schema_name", schemaName);
				} else {
					LogService.getRoot().warning(I18N.getErrorMessage("process.warning.replacerepositorysource.set_schema_manually", new Object[0]));
				}
				replacement.setParameter("table_name", tableName);
			}
		} catch (UserError e) {
			LogService.getRoot().warning(I18N.getErrorMessage("process.warning.replacerepositorysource.set_params_manually", new Object[0]));
		}

	}
}
