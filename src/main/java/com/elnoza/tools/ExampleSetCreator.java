package com.elnoza.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an example set row by row: values are set by attribute name into the current row, {@link #commit()} ends the
 * row and {@link #finish()} returns the example set. Values not set stay missing.
 */
public class ExampleSetCreator {

    private final String[] names;
    private final int[] types;
    private final Map<String, Integer> indices = new LinkedHashMap<>();
    private final List<Attribute> attributes = new ArrayList<>();
    private final List<double[]> rows = new ArrayList<>();
    private double[] currentRow;
    private int currentRowIndex = -1;
    private double[] pendingRow;

    public ExampleSetCreator(String[] names, int[] ontologyTypes) {
        this.names = names;
        this.types = ontologyTypes;
        for (int i = 0; i < names.length; i++) {
            indices.put(names[i], i);
            attributes.add(AttributeFactory.createAttribute(names[i], ontologyTypes[i]));
        }
        newRow();
    }

    private void newRow() {
        currentRow = new double[names.length];
        Arrays.fill(currentRow, Double.NaN);
        currentRowIndex = -1;
    }

    private int index(String name) {
        Integer index = indices.get(name);
        if (index == null) {
            throw new IllegalArgumentException("Unknown attribute: " + name);
        }
        return index;
    }

    /** The meta data of the example set this creator makes. */
    public ExampleSetMetaData getMetaData() {
        ExampleSetMetaData metaData = new ExampleSetMetaData();
        for (int i = 0; i < names.length; i++) {
            metaData.addAttribute(new AttributeMetaData(names[i], types[i]));
        }
        return metaData;
    }

    public void setValue(String name, double value) {
        int index = index(name);
        Attribute attribute = attributes.get(index);
        currentRow[index] = attribute.isNominal() && !Double.isNaN(value) ? attribute.getMapping().mapString(String.valueOf(value)) : value;
    }

    public void setValue(String name, String value) {
        if (value == null) {
            setMissing(name);
            return;
        }
        int index = index(name);
        Attribute attribute = attributes.get(index);
        currentRow[index] = attribute.isNominal() ? attribute.getMapping().mapString(value) : Double.parseDouble(value);
    }

    public void setValue(String name, boolean value) {
        int index = index(name);
        Attribute attribute = attributes.get(index);
        currentRow[index] = attribute.isNominal() ? attribute.getMapping().mapString(String.valueOf(value)) : value ? 1 : 0;
    }

    public void setMissing(String name) {
        currentRow[index(name)] = Double.NaN;
    }

    /** Ends the current row (or writes back a reopened one) and starts a new one. */
    public void commit() {
        if (currentRowIndex >= 0) {
            rows.set(currentRowIndex, currentRow);
            // back to the row that was being filled before the reopen
            currentRow = pendingRow;
            currentRowIndex = -1;
            pendingRow = null;
        } else {
            rows.add(currentRow);
            newRow();
        }
    }

    /**
     * Makes an already committed row the current one again, to change its values; its commit writes it back and
     * returns to the row that was being filled.
     */
    public void reopen(int rowIndex) {
        if (currentRowIndex < 0) {
            pendingRow = currentRow;
        }
        currentRow = rows.get(rowIndex).clone();
        currentRowIndex = rowIndex;
    }

    /** The number of committed rows. */
    public int size() {
        return rows.size();
    }

    public ExampleSet finish() {
        ExampleSetBuilder builder = ExampleSets.from(attributes);
        for (double[] row : rows) {
            builder.addRow(row);
        }
        return builder.build();
    }

    /** A new, empty creator with the same columns. */
    public ExampleSetCreator getInstance() {
        return new ExampleSetCreator(names, types);
    }

    /** A new, empty creator with these columns followed by the given ones. */
    public ExampleSetCreator getExtendedInstance(String[] extraNames, int[] extraTypes) {
        String[] allNames = Arrays.copyOf(names, names.length + extraNames.length);
        int[] allTypes = Arrays.copyOf(types, types.length + extraTypes.length);
        System.arraycopy(extraNames, 0, allNames, names.length, extraNames.length);
        System.arraycopy(extraTypes, 0, allTypes, types.length, extraTypes.length);
        return new ExampleSetCreator(allNames, allTypes);
    }

    /** Ends the current row and starts the next one with the same values. */
    public void commitAndKeep() {
        double[] values = currentRow.clone();
        commit();
        currentRow = values;
    }

    /** Sets the value of the current row missing again. */
    public void resetValue(String name) {
        setMissing(name);
    }

    /** Sets all values of the current row missing again. */
    public void resetRow() {
        Arrays.fill(currentRow, Double.NaN);
    }
}
