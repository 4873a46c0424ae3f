/*
 * Reads the current JSON token as a number, converts it to double and stores it in one attribute
 * of a target table, or marks the attribute missing for a JSON null. Each case runs its own
 * branch. Both branches write the current row first and then each row from the scope start
 * recorded for this action up to the creator's size, reopening and committing every one. equals
 * and hashCode use only the attribute name and set ID.
 */
package com.elnoza.json.actions;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Copies a parsed, numerical value to an attribute
 * 
 *
 */
public class SetNumericValueParseAction implements ParseAction {

    private static final long serialVersionUID = -8128697656087355057L;
    private Integer setID;
    private String attributeName;
    private PathElement[] path;

    public SetNumericValueParseAction(String attributeName, PathElement[] path) {
        this.attributeName = attributeName;
        this.path = path;
    }

    // this method expects that the parser is positioned on the value which corresponds to the
    // attribute
    @Override
    public void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators,
            Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope) throws IOException {
        ExampleSetCreator exampleSetCreator = creators.get(setID);
        // Only VALUE_NULL counts as missing; any other token goes through getNumberValue, which
        // Jackson allows only on numeric tokens.
        boolean isNull = jsonParser.getCurrentToken() == JsonToken.VALUE_NULL;
        if (!isNull) {
            // Integers and decimals alike become double, so integers larger than 2^53 can lose
            // precision.
            double value = jsonParser.getNumberValue()
                    .doubleValue();
            exampleSetCreator.setValue(attributeName, value);
            // Expects an entry for this action and its set ID. Example: with a start of 2 and a
            // size of 5, the value is written into rows 2, 3 and 4.
            int rowsAffectedSince = rowAffectionScope.get(new Pair<ParseAction, Integer>(this, setID));
            // also update values in rows that were created later on but are affected by this action
            // too
            for (int i = rowsAffectedSince; i < exampleSetCreator.size(); i++) {
                exampleSetCreator.reopen(i);
                if (!isNull) {
                    exampleSetCreator.setValue(attributeName, value);
                } else {
                    exampleSetCreator.setMissing(attributeName);
                }
                exampleSetCreator.commit();
            }
        } else {
            // For a JSON null the current row and the rows from the scope start are set missing.
            exampleSetCreator.setMissing(attributeName);
            // Needs the same scope entry as the value branch; unboxing a missing entry throws
            // NullPointerException.
            int rowsAffectedSince = rowAffectionScope.get(new Pair<ParseAction, Integer>(this, setID));
            for (int i = rowsAffectedSince; i < exampleSetCreator.size(); i++) {
                exampleSetCreator.reopen(i);
                exampleSetCreator.setMissing(attributeName);
                exampleSetCreator.commit();
            }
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
        SetNumericValueParseAction other = (SetNumericValueParseAction) obj;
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
            return PathElement.toString(path) + " -> set numeric [" + attributeName + "]";
        } else {
            return PathElement.toString(path) + " -> set numeric [" + attributeName + "] in (" + setID + ")";
        }
    }

    @Override
    public PathElement[] getPath() {
        return path;
    }

    @Override
    public int getSetID() {
        // Unboxes setID, so calling this before setSetID throws NullPointerException.
        return setID;
    }

    @Override
    public void setSetID(int id) {
        this.setID = id;
    }

    @Override
    public ParseAction clone() {
        // The clone has no set ID until setSetID is called.
        return new SetNumericValueParseAction(attributeName, Arrays.copyOf(path, path.length));
    }

}
