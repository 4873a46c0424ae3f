/*
 * Writes a fixed string, given at construction, into one attribute of a target table whenever its
 * path is reached, independent of the parsed token. A null constant marks the attribute missing
 * instead. After the current row, each row from the scope start recorded for this action up to the
 * creator's size is reopened, given the same value and committed. equals and hashCode use only the
 * attribute name and set ID.
 */
package com.elnoza.json.actions;

import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Sets a constant nominal value to an attribute
 * 
 *
 */
public class SetNominalConstantParseAction implements ParseAction {

    private static final long serialVersionUID = 4741993489349620840L;
    private Integer setID;
    private String attributeName;
    private PathElement[] path;
    /**
     * May be null, which makes every trigger set the attribute missing rather than write a value.
     */
    private String value;

    public SetNominalConstantParseAction(String attributeName, PathElement[] path, String value) {
        this.attributeName = attributeName;
        this.path = path;
        this.value = value;
    }

    @Override
    public void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators,
            Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope) throws IOException {
        ExampleSetCreator exampleSetCreator = creators.get(setID);
        if (value != null) {
            exampleSetCreator.setValue(attributeName, value);
        } else {
            exampleSetCreator.setMissing(attributeName);
        }
        // Expects an entry for this action and its set ID. Because equality ignores path and
        // value, two such actions for the same attribute and set compare equal. Example: with a
        // start of 1 and a size of 3, rows 1 and 2 are rewritten.
        int rowsAffectedSince = rowAffectionScope.get(new Pair<ParseAction, Integer>(this, setID));
        // also update values in rows that were created later on but are affected by this action too
        for (int i = rowsAffectedSince; i < exampleSetCreator.size(); i++) {
            exampleSetCreator.reopen(i);
            if (value != null) {
                exampleSetCreator.setValue(attributeName, value);
            } else {
                exampleSetCreator.setMissing(attributeName);
            }
            exampleSetCreator.commit();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
        result = prime * result + ((setID == null) ? 0 : setID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SetNominalConstantParseAction other = (SetNominalConstantParseAction) obj;
        if (attributeName == null) {
            if (other.attributeName != null)
                return false;
        } else if (!attributeName.equals(other.attributeName))
            return false;
        if (setID == null) {
            if (other.setID != null)
                return false;
        } else if (!setID.equals(other.setID))
            return false;
        return true;
    }

    @Override
    public String toString() {
        if (setID == null) {
            // The value is printed inside quotes, so a null constant shows as "null".
            return PathElement.toString(path) + " -> set \"" + value + "\" [" + attributeName + "]";
        } else {
            return PathElement.toString(path) + " -> set \"" + value + "\" [" + attributeName + "] in (" + setID + ")";
        }
    }

    @Override
    public PathElement[] getPath() {
        return path;
    }

    @Override
    public void setSetID(int id) {
        this.setID = id;
    }

    @Override
    public int getSetID() {
        return setID;
    }

    @Override
    public ParseAction clone() {
        // The clone keeps the constant and attribute name but has no set ID.
        return new SetNominalConstantParseAction(attributeName, Arrays.copyOf(path, path.length), value);
    }

}
