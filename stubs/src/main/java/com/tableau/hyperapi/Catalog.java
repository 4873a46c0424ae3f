// Stand-in for com.tableau.hyperapi, which no registry serves: the schemas and tables of a connection's database.
package com.tableau.hyperapi;

import java.util.List;
import java.util.stream.Collectors;

public final class Catalog {

    private final Connection connection;

    Catalog(Connection connection) {
        this.connection = connection;
    }

    public List<SchemaName> getSchemaNames() {
        return connection.database().schemas.keySet().stream().map(SchemaName::new).collect(Collectors.toList());
    }

    public List<TableName> getTableNames(SchemaName schema) {
        String name = schema.getName().getUnescaped();
        return connection.database().schema(name).keySet().stream().map(t -> new TableName(name, t)).collect(Collectors.toList());
    }

    public boolean hasTable(TableName name) {
        return connection.database().schemas.getOrDefault(name.schema(), java.util.Map.of()).containsKey(name.getName().getUnescaped());
    }

    public TableDefinition getTableDefinition(TableName name) {
        return connection.database().table(name).definition;
    }

    public void createTable(TableDefinition definition) {
        TableName name = definition.getTableName();
        if (hasTable(name)) {
            throw new HyperException("42P07", "table " + name + " already exists");
        }
        connection.database().schema(name.schema()).put(name.getName().getUnescaped(), new HyperFile.Table(
                new TableDefinition(new TableName(name.schema(), name.getName().getUnescaped()), definition.getColumns())));
        // The new table exists only in memory until the connection closes, unlike the real API,
        // where the Hyper server stores each change itself.
        connection.database().modified = true;
    }
}
