// Stand-in for com.tableau.hyperapi, which no registry serves: the columns of a query result.
package com.tableau.hyperapi;

import com.sun.jna.Pointer;

import java.util.List;
import java.util.stream.Collectors;

public final class ResultSchema {

    public static final class Column {
        private final Name name;
        private final SqlType type;

        Column(Name name, SqlType type) {
            this.name = name;
            this.type = type;
        }

        public Name getName() {
            return name;
        }

        public SqlType getType() {
            return type;
        }

        public TypeTag getTypeTag() {
            return type.getTag();
        }
    }

    private final List<Column> columns;

    ResultSchema(Pointer tableDefinition) {
        columns = HyperAPI.object(tableDefinition, TableDefinition.class).getColumns().stream()
                .map(c -> new Column(c.getName(), c.getType())).collect(Collectors.toList());
        HyperAPI.release(tableDefinition);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Column getColumn(int position) {
        return columns.get(position);
    }
}
