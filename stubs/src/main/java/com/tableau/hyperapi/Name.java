// Stand-in for com.tableau.hyperapi, which no registry serves: a SQL name, written quoted with inner quotes doubled.
package com.tableau.hyperapi;

import java.util.Objects;

public class Name {

    private final String name;

    public Name(String name) {
        this.name = Objects.requireNonNull(name);
    }

    public String getUnescaped() {
        return name;
    }

    @Override
    public String toString() {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name && ((Name) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
