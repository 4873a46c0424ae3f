// Stand-in for com.tableau.hyperapi, which no registry serves: the name of a schema.
package com.tableau.hyperapi;

public final class SchemaName {

    private final Name name;

    public SchemaName(String name) {
        this.name = new Name(name);
    }

    public Name getName() {
        return name;
    }

    @Override
    public String toString() {
        return name.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchemaName && ((SchemaName) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
