/*
 * Holds the state shared by JSON write functions during one write. Example sets are registered
 * under integer keys, each paired with a pointer over its examples. A value context maps key
 * attribute names to a current nominal string or numeric Double. Callers set a context entry from
 * the current example before writing nested output, and WriteFunction.isInScope then accepts only
 * examples matching every entry. releaseContext drops an entry again once it should no longer
 * filter.
 */
package com.elnoza.json;

import com.elnoza.tools.ExamplePointer;
import com.elnoza.tools.Pointer;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class WriteContext {

    /**
     * Each registered key is present in both this map and dataMap, because registerData writes
     * both.
     */
    private HashMap<Integer, Pointer<Example>> pointerMap = new HashMap<Integer, Pointer<Example>>();
    private HashMap<Integer, ExampleSet> dataMap = new HashMap<Integer, ExampleSet>();
    /**
     * Insertion-ordered, so getContextAttributes iterates in the order the keys were first set.
     * Overwriting a key keeps its position.
     */
    private HashMap<String, Object> valueContext = new LinkedHashMap<String, Object>();

    /**
     * Registering an existing key replaces both the data and its pointer. The key is returned
     * unchanged.
     */
    public int registerData(int key, ExampleSet exampleSet) {
        dataMap.put(key, exampleSet);
        pointerMap.put(key, new ExamplePointer(exampleSet));

        return key;
    }

    public Pointer<Example> getPointer(int key) {
        return pointerMap.get(key);
    }

    public ExampleSet getData(int key) {
        return dataMap.get(key);
    }

    public void setContext(String keyAttributeName, String nominalValue) {
        valueContext.put(keyAttributeName, nominalValue);
    }

    public void setContext(String keyAttributeName, double numericalValue) {
        valueContext.put(keyAttributeName, numericalValue);
    }

    public boolean isInContext(String keyAttributeName, String nominalValue) {
        // An unset key yields null and therefore false. A key holding a number never matches a
        // string, for example Double 3.0 against "3.0".
        return nominalValue.equals(valueContext.get(keyAttributeName));
    }

    public boolean isInContext(String keyAttributeName, double numericalValue) {
        // Uses Double.equals, which compares bit patterns: NaN matches NaN, but 0.0 does not match
        // -0.0.
        return Double.valueOf(numericalValue).equals(valueContext.get(keyAttributeName));
    }

    public Set<String> getContextAttributes() {
        // This is a live view of the map. Adding a new key while iterating over it throws
        // ConcurrentModificationException.
        return valueContext.keySet();
    }

    public void releaseContext(String keyAttribute) {
        valueContext.remove(keyAttribute);
    }

    /**
     * Takes the key value from the pointer's current example, so the pointer must already sit on
     * an example. Nominal attributes store their label and all others store their numeric value,
     * replacing any earlier entry.
     */
    public void setContext(Operator operator, String keyAttributeName, Pointer<Example> pointer) throws UserError {
        Example example = pointer.get();
        Attribute attribute = example.getAttributes().get(keyAttributeName);
        if (attribute == null) {
            throw new UserError(operator, 160, keyAttributeName);
        } else if (attribute.isNominal()) {
            setContext(keyAttributeName, example.getNominalValue(attribute));
        } else {
            setContext(keyAttributeName, example.getValue(attribute));
        }
    }

}
