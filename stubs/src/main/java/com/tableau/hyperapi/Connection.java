// Stand-in for com.tableau.hyperapi, which no registry serves: a connection to one database file. It runs the statements that the callers send:
// CREATE SCHEMA [IF NOT EXISTS] "s" and SELECT * FROM "s"."t"; any other statement fails with SQL state 0A000.
package com.tableau.hyperapi;

import com.sun.jna.Pointer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.OptionalLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Connection implements AutoCloseable {

    private static final String IDENTIFIER = "\"((?:[^\"]|\"\")*)\"";
    private static final Pattern CREATE_SCHEMA = Pattern.compile("(?i)\\s*CREATE\\s+SCHEMA\\s+(IF\\s+NOT\\s+EXISTS\\s+)?" + IDENTIFIER + "\\s*;?\\s*");
    private static final Pattern SELECT_ALL = Pattern.compile("(?i)\\s*SELECT\\s+\\*\\s+FROM\\s+" + IDENTIFIER + "\\." + IDENTIFIER + "\\s*;?\\s*");

    private final Path file;
    private HyperFile database;
    private Pointer handle;

    public Connection(String endpoint, String database) {
        this(endpoint, database, CreateMode.NONE);
    }

    public Connection(String endpoint, String database, CreateMode mode) {
        // Only endpoints that begin with "local:" are accepted, and no server is contacted; the
        // real class connects to a running Hyper process at the endpoint.
        if (endpoint == null || !endpoint.startsWith("local:")) {
            throw new HyperException("08001", "No Hyper process at " + endpoint);
        }
        file = Paths.get(database);
        boolean exists = Files.exists(file);
        if (exists && mode == CreateMode.CREATE) {
            throw new HyperException("42P04", "database " + file + " already exists");
        } else if (!exists && mode == CreateMode.NONE) {
            throw new HyperException("3D000", "database " + file + " does not exist");
        }
        this.database = exists && mode != CreateMode.CREATE_AND_REPLACE ? HyperFile.read(file) : HyperFile.create();
        handle = HyperAPI.handle(this);
    }

    HyperFile database() {
        if (database == null) {
            throw new HyperException("08003", "The connection is closed.");
        }
        return database;
    }

    Pointer handle() {
        database();
        return handle;
    }

    public Catalog getCatalog() {
        return new Catalog(this);
    }

    /**
     * Only CREATE SCHEMA is understood here; the real method sends any SQL command to the server
     * and returns its affected-row count.
     */
    public OptionalLong executeCommand(String sql) {
        Matcher m = CREATE_SCHEMA.matcher(sql);
        if (!m.matches()) {
            throw new HyperException("0A000", "The statement is not supported here: " + sql);
        }
        String name = m.group(2).replace("\"\"", "\"");
        if (database().schemas.containsKey(name)) {
            if (m.group(1) == null) {
                throw new HyperException("42P06", "schema \"" + name + "\" already exists");
            }
        } else {
            database.schemas.put(name, new java.util.LinkedHashMap<>());
            database.modified = true;
        }
        return OptionalLong.empty();
    }

    /**
     * Only SELECT * from a schema-qualified table is understood here, while the real method runs
     * any query on the server.
     */
    public Result executeQuery(String sql) {
        Matcher m = SELECT_ALL.matcher(sql);
        if (!m.matches()) {
            throw new HyperException("0A000", "The query is not supported here: " + sql);
        }
        HyperFile.Table table = database().table(new TableName(m.group(1).replace("\"\"", "\""), m.group(2).replace("\"\"", "\"")));
        return new Result(this, HyperAPI.handle(new HyperAPI.Rowset(table)));
    }

    public boolean isOpen() {
        return database != null;
    }

    /** Writes the database file if anything changed. */
    @Override
    public void close() {
        // Nothing reaches the file before this point, unlike the real API, where the server keeps
        // changes as they are made.
        if (database != null) {
            try {
                if (database.modified || !Files.exists(file)) {
                    database.write(file);
                }
            } finally {
                database = null;
                HyperAPI.release(handle);
            }
        }
    }
}
