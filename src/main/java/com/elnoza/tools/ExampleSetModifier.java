package com.elnoza.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;

/**
 * Changes the columns of an existing example set.
 */
public final class ExampleSetModifier {

    private ExampleSetModifier() {
    }

    /**
     * Adds a new regular attribute (a new column of the table, all values missing) to the example set.
     *
     * @param reuseExisting if true, an attribute of that name already in the set is returned instead; if false, it is
     *                      replaced by the new one
     */
    public static Attribute createAttribute(ExampleSet exampleSet, String name, int valueType, boolean reuseExisting) {
        Attribute existing = exampleSet.getAttributes().get(name);
        if (existing != null) {
            if (reuseExisting) {
                return existing;
            }
            exampleSet.getAttributes().remove(existing);
        }
        Attribute attribute = AttributeFactory.createAttribute(name, valueType);
        exampleSet.getExampleTable().addAttribute(attribute);
        exampleSet.getAttributes().addRegular(attribute);
        for (int i = 0; i < exampleSet.size(); i++) {
            exampleSet.getExample(i).setValue(attribute, Double.NaN);
        }
        return attribute;
    }
}
