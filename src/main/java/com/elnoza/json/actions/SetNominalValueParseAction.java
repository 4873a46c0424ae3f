/*
 * Copies the text of the current JSON token into one string attribute of a target table, or marks
 * it missing when the token is a JSON null. The creator is picked by the set ID. The value is
 * written to the current row and then to each row from the scope start recorded for this action up
 * to the creator's size. equals and hashCode use only the attribute name and set ID.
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
 * Copies a parsed, nominal value to an attribute
 * 
 *
 */
public class SetNominalValueParseAction implements ParseAction {

    private static final long serialVersionUID = 4741993489349620840L;
    private Integer setID;
    private String attributeName;
    private PathElement[] path;

    public SetNominalValueParseAction(String attributeName, PathElement[] path) {
        this.attributeName = attributeName;
        this.path = path;
    }

    // this method expects that the parser is positioned on the value which corresponds to the
    // attribute
    @Override
    public void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators,
            Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope) throws IOException {
        ExampleSetCreator exampleSetCreator = creators.get(setID);
        // Only VALUE_NULL is treated as missing; any other token, including numbers and booleans,
        // is stored by its text.
        boolean isNull = jsonParser.getCurrentToken() == JsonToken.VALUE_NULL;
        if (!isNull) {
            exampleSetCreator.setValue(attributeName, jsonParser.getText());
        } else {
            exampleSetCreator.setMissing(attributeName);
        }
        // Expects an entry for this action and its set ID; unboxing a missing entry throws
        // NullPointerException.
        int rowsAffectedSince = rowAffectionScope.get(new Pair<>(this, setID));
        // Rows after the current one may have been created within this value's scope, so each is
        // reopened, updated and committed. Example: with a start of 4 and a size of 6, rows 4 and
        // 5 are touched. The parser is not advanced inside the loop, so getText returns the same
        // text each time.
        for (int i = rowsAffectedSince; i < exampleSetCreator.size(); i++) {
            exampleSetCreator.reopen(i);
            if (!isNull) {
                exampleSetCreator.setValue(attributeName, jsonParser.getText());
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
        SetNominalValueParseAction other = (SetNominalValueParseAction) obj;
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
            return PathElement.toString(path) + " -> set nominal [" + attributeName + "]";
        } else {
            return PathElement.toString(path) + " -> set nominal [" + attributeName + "] in (" + setID + ")";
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
        // The clone has no set ID until setSetID is called.
        return new SetNominalValueParseAction(attributeName, Arrays.copyOf(path, path.length));
    }

}
