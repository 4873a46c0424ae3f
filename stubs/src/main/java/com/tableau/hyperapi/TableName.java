// Stand-in for com.tableau.hyperapi, which no registry serves: the name of a table in a schema ("public" where none is given).
package com.tableau.hyperapi;

import java.util.Optional;

public final class TableName {

    private final SchemaName schemaName;
    private final Name name;

    public TableName(SchemaName schemaName, String name) {
        this.schemaName = schemaName;
        this.name = new Name(name);
    }

    public TableName(String schemaName, String name) {
        this(new SchemaName(schemaName), name);
    }

    public Name getName() {
        return name;
    }

    public Optional<SchemaName> getSchemaName() {
        return Optional.ofNullable(schemaName);
    }

    String schema() {
        return schemaName == null ? "public" : schemaName.getName().getUnescaped();
    }

    @Override
    public String toString() {
        return (schemaName == null ? "" : schemaName + ".") + name;
    }
}
