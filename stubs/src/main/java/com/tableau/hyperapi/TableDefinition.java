// Stand-in for com.tableau.hyperapi, which no registry serves: a table's name and columns.
package com.tableau.hyperapi;

import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;

public final class TableDefinition {

    public static final class Column {
        private final Name name;
        private final SqlType type;
        private final Nullability nullability;

        public Column(Name name, SqlType type) {
            this(name, type, Nullability.NULLABLE);
        }

        public Column(Name name, SqlType type, Nullability nullability) {
            this.name = name;
            this.type = type;
            this.nullability = nullability;
        }

        public Name getName() {
            return name;
        }

        public SqlType getType() {
            return type;
        }

        public Nullability getNullability() {
            return nullability;
        }
    }

    private final TableName tableName;
    private final List<Column> columns;
    private final Persistence persistence;

    public TableDefinition(TableName tableName, List<Column> columns) {
        this(tableName, columns, Persistence.PERMANENT);
    }

    public TableDefinition(TableName tableName, List<Column> columns, Persistence persistence) {
        this.tableName = tableName;
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.persistence = persistence;
    }

    public TableName getTableName() {
        return tableName;
    }

    public Persistence getPersistence() {
        return persistence;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Column getColumn(int position) {
        return columns.get(position);
    }

    public Optional<Column> getColumnByName(Name name) {
        return columns.stream().filter(c -> c.getName().equals(name)).findFirst();
    }

    public OptionalInt getColumnPositionByName(Name name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equals(name)) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /** The named columns, in the order given; an unknown name is an IllegalArgumentException. */
    public TableDefinition getSubset(String[] names) {
        return new TableDefinition(tableName, Arrays.stream(names).map(n -> getColumnByName(new Name(n))
                .orElseThrow(() -> new IllegalArgumentException("No column " + n + " in " + tableName)))
                .collect(Collectors.toList()), persistence);
    }

    public TableDefinition getSubset(List<Inserter.ColumnMapping> mappings) {
        return getSubset(mappings.stream().map(m -> m.getColumnName().getUnescaped()).toArray(String[]::new));
    }

    /** A handle standing for this definition in the calls of HyperAPI. */
    Pointer createNativeTableDefinition() {
        return HyperAPI.handle(this);
    }
}
