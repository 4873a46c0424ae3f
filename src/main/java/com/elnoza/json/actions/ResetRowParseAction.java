/*
 * Clears a fixed list of attributes on the current row of one target table when its path is
 * reached. It calls resetValue for each name, in list order, on the creator chosen by the set ID.
 * Unlike the set-value actions, it does not rewrite rows from a recorded scope, and it reads
 * nothing from the parser. The set ID must be assigned before trigger or getSetID is used.
 */
package com.elnoza.json.actions;

import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Resets the values of the given attributes
 *
 *
 */
public class ResetRowParseAction implements ParseAction {

    private static final long serialVersionUID = -5603613292370335617L;
    private Integer setID;
    private PathElement[] path;
    private List<String> resetAttributeNames;

    public ResetRowParseAction(PathElement[] path, List<String> resetAttributeNames) {
        super();
        this.path = path;
        this.resetAttributeNames = resetAttributeNames;
    }

    @Override
    public void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators,
            Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope) throws IOException {
        ExampleSetCreator creator = creators.get(setID);
        for (String attributeName : resetAttributeNames) {
            creator.resetValue(attributeName);
        }
    }

    @Override
    public String toString() {
        if (setID == null) {
            return PathElement.toString(path) + " -> reset " + resetAttributeNames.toString();
        } else {
            return PathElement.toString(path) + " -> reset " + resetAttributeNames.toString() + " (" + setID + ")";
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
        // The clone gets its own copies of the path and the name list, but no set ID.
        return new ResetRowParseAction(Arrays.copyOf(path, path.length), new ArrayList<>(resetAttributeNames));
    }

}
