// Stand-in for com.tableau.hyperapi, which no registry serves: a database as the stand-in keeps it, and its file: a plain text file of tab-separated lines
// (a first line naming the format, then "schema", "table", "column" and "row" lines; each row value is the hex of the
// bytes that the inserter sent for it, "-" for null). A file of any other form is no database here.
package com.tableau.hyperapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

final class HyperFile {

    private static final String FORMAT = "hyper stand-in database 1";

    static final class Table {
        final TableDefinition definition;
        final List<byte[][]> rows = new ArrayList<>();

        Table(TableDefinition definition) {
            this.definition = definition;
        }
    }

    final Map<String, Map<String, Table>> schemas = new LinkedHashMap<>();
    boolean modified;

    static HyperFile create() {
        HyperFile file = new HyperFile();
        file.schemas.put("public", new LinkedHashMap<>());
        file.modified = true;
        return file;
    }

    Map<String, Table> schema(String name) {
        Map<String, Table> schema = schemas.get(name);
        if (schema == null) {
            throw new HyperException("3F000", "schema \"" + name + "\" does not exist");
        }
        return schema;
    }

    Table table(TableName name) {
        Table table = schema(name.schema()).get(name.getName().getUnescaped());
        if (table == null) {
            throw new HyperException("42P01", "table " + name + " does not exist");
        }
        return table;
    }

    static HyperFile read(Path path) {
        List<String> lines;
        try {
            lines = Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new HyperException("58030", "Cannot read " + path + ": " + e.getMessage());
        }
        // Only the text format that write produces is readable, so a real Hyper database file is
        // rejected here with XX002.
        if (lines.isEmpty() || !FORMAT.equals(lines.get(0))) {
            throw new HyperException("XX002", "The file " + path + " is no Hyper database of this stand-in");
        }
        HyperFile file = new HyperFile();
        String schema = null;
        String table = null;
        List<TableDefinition.Column> columns = null;
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "schema":
                    file.schemas.put(unescape(f[1]), new LinkedHashMap<>());
                    break;
                case "table":
                    schema = unescape(f[1]);
                    table = unescape(f[2]);
                    columns = new ArrayList<>();
                    file.schema(schema).put(table, new Table(new TableDefinition(new TableName(schema, table), columns)));
                    break;
                case "column":
                    columns.add(new TableDefinition.Column(new Name(unescape(f[1])), new SqlType(TypeTag.valueOf(f[2]),
                            number(f[4]), number(f[5])), Nullability.valueOf(f[3])));
                    file.schema(schema).put(table, new Table(new TableDefinition(new TableName(schema, table), columns)));
                    break;
                case "row":
                    byte[][] row = new byte[f.length - 1][];
                    for (int i = 1; i < f.length; i++) {
                        row[i - 1] = "-".equals(f[i]) ? null : HexFormat.of().parseHex(f[i]);
                    }
                    file.schema(schema).get(table).rows.add(row);
                    break;
                default:
                    throw new HyperException("XX002", "The file " + path + " is no Hyper database of this stand-in");
            }
        }
        return file;
    }

    void write(Path path) {
        List<String> lines = new ArrayList<>(List.of(FORMAT));
        schemas.forEach((schemaName, tables) -> {
            lines.add("schema\t" + escape(schemaName));
            tables.forEach((tableName, table) -> {
                lines.add("table\t" + escape(schemaName) + "\t" + escape(tableName));
                for (TableDefinition.Column c : table.definition.getColumns()) {
                    lines.add(String.join("\t", "column", escape(c.getName().getUnescaped()), c.getType().getTag().name(),
                            c.getNullability().name(), text(c.getType().getPrecision()), text(c.getType().getScale())));
                }
                for (byte[][] row : table.rows) {
                    StringBuilder b = new StringBuilder("row");
                    for (byte[] value : row) {
                        b.append('\t').append(value == null ? "-" : HexFormat.of().formatHex(value));
                    }
                    lines.add(b.toString());
                }
            });
        });
        try {
            Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new HyperException("58030", "Cannot write " + path + ": " + e.getMessage());
        }
        modified = false;
    }

    private static OptionalInt number(String text) {
        return "-".equals(text) ? OptionalInt.empty() : OptionalInt.of(Integer.parseInt(text));
    }

    private static String text(OptionalInt number) {
        return number.isPresent() ? Integer.toString(number.getAsInt()) : "-";
    }

    private static String escape(String name) {
        return name.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    private static String unescape(String text) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char n = text.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
