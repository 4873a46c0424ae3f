/*
 * Turns a repository source operator into an in-database retrieve operator. For a connection
 * entry, it instead hands the connection to the enclosing nest. applyInGUIThread creates the
 * replacement and resolves the source's repository entry parameter to a location. It then branches
 * on where that location points. Database repositories yield schema and table parameters and
 * trigger replaceOperators. Any other location must hold a simple connection entry. User,
 * repository and location errors all end in one logged warning asking to set parameters by hand.
 */
package com.solrevex.extension.indatabase.quickfix;

import com.solrevex.extension.indatabase.operator.Nest;
import com.solrevex.extension.indatabase.operator.RetrieveOperator;
import com.solrevex.extension.jdbc.tools.jdbc.connection.ConnectionEntry;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.RepositorySource;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.internal.db.DBRepository;
import com.solrevex.repository.local.SimpleConnectionEntry;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

public class ReplaceRepositorySourceWithSelectTable extends ReplaceWithIndatabaseOperator {

	/**
	 * The single slash is used both to check that a path is rooted and to split it into segments.
	 */
	private static final String SEPARATOR = String.valueOf('/');

	public ReplaceRepositorySourceWithSelectTable(Operator op) {
		super(op);
	}

    /**
     * Returns the RepositoryLocation from the given string. The string can be absolute
     * {@code //my-repo/folder/data} or relative {@code ../data}.
     *
     * @param location
     *      the location string
     * @param process
     *      the process used to resolve relative locations
     * @return the RepositoryLocation which is never null
     * @throws UserError
     *      if the location cannot be resolved against the process
     * @throws MalformedRepositoryLocationException
     *      if something else goes wrong with the resolution
     */
    private RepositoryLocation getRepositoryLocation(final String location, final com.solrevex.Process process)
        throws UserError, MalformedRepositoryLocationException {

        // Absolute locations need no process. Relative ones are resolved against the process, and
        // without one a malformed-location exception is thrown.
        if (RepositoryLocation.isAbsolute(location)) {
            return new RepositoryLocation(location);
        }

        if (process != null) {
            return process.resolveRepositoryLocation(location);
        }
        throw new MalformedRepositoryLocationException("The relative location '" + location + "' has no process to resolve against.");
    }

	@Override
	protected void applyInGUIThread() {
		// Must run before getReplacementOperator is read below. A null replacement means nothing
		// is changed.
		createReplacementOperator();
		try {
			RepositorySource replaced = (RepositorySource) getReplacedOperator();
			RetrieveOperator replacement = (RetrieveOperator) getReplacementOperator();
			if(replacement == null){
				return;
			}
            // Read in the finally block, so replaceOperators runs only once the database branch
            // has set its parameters. Any exception thrown earlier leaves the operators unswapped.
            boolean shouldReplaceOperator = false;
            String schemaName = null;
            String tableName = null;
            try {
                RepositoryLocation repositoryLocation =
                        getRepositoryLocation(replaced.getParameter(RepositorySource.PARAMETER_REPOSITORY_ENTRY), replaced.getProcess());

                // An empty path returns silently, without logging the warning.
                if ("".equals(repositoryLocation.getPath())) {
                    return;
                }

                if (!repositoryLocation.getPath().startsWith(SEPARATOR)) {
                    throw new UserError(replaced, "malformed_repository_location", new Object[]{repositoryLocation});
                }
                if (repositoryLocation.getRepository() instanceof DBRepository) {
                    // A path such as "/conn/sales.orders" splits into "", "conn" and
                    // "sales.orders". Index 1 is therefore the connection entry name, and the last
                    // segment is the table.
                    String entryName = repositoryLocation.getPath().split(SEPARATOR)[1];
                    ConnectionEntry entry =
                            DatabaseConnectionService.getConnectionEntry(entryName, repositoryLocation.getRepositoryName(),
                                    repositoryLocation.getAccessor());

                    if (entry == null) {
                        throw new UserError(replaced, "cannot_get_connection_entry", new Object[]{entryName});
                    }
                    String[] splittedPath = repositoryLocation.getPath().split(SEPARATOR);
                    tableName = splittedPath[splittedPath.length - 1];

                    String dbNameSeparator = entry.getProperties().getDbNameSeperator();
                    // "sales.orders" gives schema "sales" and table "orders". Only the first two
                    // dot-separated parts are kept.
                    if (tableName.contains(".")) { // if table name contains a dot
                        String[] splittedTableName = tableName.split("\\.");
                        schemaName = splittedTableName[0];
                        tableName = splittedTableName[1];
                    } else if (dbNameSeparator != null && !"".equals(dbNameSeparator)) {
                        // take the schema name from the end of the connection URL
                        String[] splittedURL = entry.getURL().split(dbNameSeparator);
                        // The separator is applied as a regular expression. With separator "/", a
                        // URL ending in "/db" gives schema "db".
                        schemaName = splittedURL[splittedURL.length - 1];
                    }

                    if (schemaName != null) {
                        replacement.setParameter("schema_name", schemaName);
                    } else {
                        // With no schema found, the replacement still goes ahead, carrying only
                        // the table name.
                        LogService.getRoot()
                                .warning(I18N.getErrorMessage("process.warning.replacerepositorysource.set_schema_manually"));
                    }
                    replacement.setParameter("table_name", tableName);
                    shouldReplaceOperator = true;
                } else {
                    // Outside database repositories the entry must be a simple connection entry.
                    // The nest's connection is set, and the source removed, only when the nest has
                    // none yet. replaceOperators is never reached on this path.
                    if (repositoryLocation.locateEntry() instanceof SimpleConnectionEntry) {
                        Nest nest = Nest.findParentNest(replaced);
                        if (!nest.isConnectionSpecified()) {
                            SimpleConnectionEntry connectionEntry = (SimpleConnectionEntry) repositoryLocation.locateEntry();
                            nest.setConnection(connectionEntry);
                            replaced.remove();
                        }
                    } else {
                        throw new UserError(replaced, "not_db_or_connection_entry", new Object[]{repositoryLocation.getPath()});
                    }
                }
            } finally {
                if (shouldReplaceOperator) {
                    replaceOperators();
                }
            }
		} catch (UserError | RepositoryException | MalformedRepositoryLocationException e) {
			// Every caught failure collapses into this one manual-parameters warning.
			LogService.getRoot().warning(I18N.getErrorMessage("process.warning.replacerepositorysource.set_params_manually"));
		}
	}
}
