/*
 * Parses the current JSON token as a date with the given format and stores it as milliseconds
 * since the epoch in one attribute of a target table. A JSON null marks the attribute missing
 * instead. The value goes into the current row and then into each row from the scope start
 * recorded for this action up to the creator's size, reopening and committing each one. equals and
 * hashCode cover the attribute name, format and set ID.
 */
package com.elnoza.json.actions;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Map;

/**
 * Copies a parsed, date value to an attribute
 * 
 *
 */
public class SetDateValueParseAction implements ParseAction {

    private static final long serialVersionUID = -8128697656087355057L;
    private Integer setID;
    private String attributeName;
    /**
     * Shared with clones, since clone passes on the same DateFormat object.
     */
    private DateFormat format;
    private PathElement[] path;

    public SetDateValueParseAction(String attributeName, DateFormat format, PathElement[] path) {
        this.attributeName = attributeName;
        this.format = format;
        this.path = path;
    }

    @Override
    public void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators,
            Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope) throws IOException, UserError {
        ExampleSetCreator exampleSetCreator = creators.get(setID);
        // The parser must be positioned on the value token for this attribute; only VALUE_NULL
        // counts as missing.
        boolean isNull = jsonParser.getCurrentToken() == JsonToken.VALUE_NULL;
        // Stays 0 for a null token, but it is only written when the token is not null.
        long epochMilli = 0;
        if (!isNull) {
            try {
                // Text that the format cannot parse becomes a UserError carrying the attribute
                // name, the path and the raw text, so the message shows which field failed.
                epochMilli = format.parse(jsonParser.getText()).toInstant().toEpochMilli();
            } catch (ParseException e) {
                throw new UserError(null, e, "web_automation.wrong_date_format", attributeName, Arrays.toString(path), jsonParser.getText());
            }
        }
        if (!isNull) {
            creators.get(setID).setValue(attributeName, epochMilli);
        } else {
            exampleSetCreator.setMissing(attributeName);
        }
        // Expects an entry for this action and its set ID in the scope map. Example: with a start
        // of 2 and a size of 4, rows 2 and 3 receive the same epoch value or are set missing.
        int rowsAffectedSince = rowAffectionScope.get(new Pair<ParseAction, Integer>(this, setID));
        // also update values in rows that were created later on but are affected by this action too
        for (int i = rowsAffectedSince; i < exampleSetCreator.size(); i++) {
            exampleSetCreator.reopen(i);
            if (!isNull) {
                exampleSetCreator.setValue(attributeName, epochMilli);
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
        result = prime * result + ((format == null) ? 0 : format.hashCode());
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
        SetDateValueParseAction other = (SetDateValueParseAction) obj;
        if (attributeName == null) {
            if (other.attributeName != null)
                return false;
        } else if (!attributeName.equals(other.attributeName))
            return false;
        if (format == null) {
            if (other.format != null)
                return false;
        } else if (!format.equals(other.format))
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
            return PathElement.toString(path) + " -> set date [" + attributeName + "]";
        } else {
            return PathElement.toString(path) + " -> set date [" + attributeName + "]";
        }
    }

    @Override
    public PathElement[] getPath() {
        return path;
    }

    @Override
    public int getSetID() {
        return setID;
    }

    @Override
    public void setSetID(int id) {
        this.setID = id;
    }

    @Override
    public ParseAction clone() {
        // The clone has no set ID until setSetID is called.
        return new SetDateValueParseAction(attributeName, format, Arrays.copyOf(path, path.length));
    }

}
