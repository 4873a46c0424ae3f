package com.elnoza.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns (names and value types, in order) of the example set a parse specification makes.
 */
public class ExampleSetCreatorBuilder implements Cloneable {

    private LinkedHashMap<String, Integer> attributes = new LinkedHashMap<>();

    /** Adds a column; a column added again under the same name keeps its place and takes the new type. */
    public void addAttribute(String name, int valueType) {
        attributes.put(name, valueType);
    }

    public List<String> getAttributeNames() {
        return new ArrayList<>(attributes.keySet());
    }

    /** A creator for example sets with these columns. */
    public ExampleSetCreator create() {
        String[] names = attributes.keySet().toArray(new String[0]);
        int[] types = new int[names.length];
        int i = 0;
        for (Map.Entry<String, Integer> entry : attributes.entrySet()) {
            types[i++] = entry.getValue();
        }
        return new ExampleSetCreator(names, types);
    }

    @Override
    public ExampleSetCreatorBuilder clone() {
        ExampleSetCreatorBuilder clone = new ExampleSetCreatorBuilder();
        clone.attributes = new LinkedHashMap<>(attributes);
        return clone;
    }

    /** The names of the columns of b that a lacks, in b's order. */
    public static List<String> computeDifference(ExampleSetCreatorBuilder a, ExampleSetCreatorBuilder b) {
        List<String> difference = new ArrayList<>();
        for (String name : b.attributes.keySet()) {
            if (!a.attributes.containsKey(name)) {
                difference.add(name);
            }
        }
        return difference;
    }
}
