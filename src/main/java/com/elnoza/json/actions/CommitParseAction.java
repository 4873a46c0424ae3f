/*
 * Finishes the current row of one target table when its path is reached. trigger looks up the
 * creator registered under the set ID and calls commitAndKeep on it; it ignores both the parser
 * and the scope map. The set ID must be assigned through setSetID before trigger or getSetID is
 * used.
 */
package com.elnoza.json.actions;

import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * Commits the current values
 *
 *
 */
public class CommitParseAction implements ParseAction {

    private static final long serialVersionUID = -5603613292370335617L;
    /**
     * Null until setSetID is called; getSetID unboxes it, so calling it earlier throws
     * NullPointerException.
     */
    private Integer setID;
    private PathElement[] path;

    public CommitParseAction(PathElement[] path) {
        this.path = path;
    }

    @Override
    public void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators,
                        Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope) throws IOException {
        creators.get(setID)
                .commitAndKeep();
    }

    @Override
    public String toString() {
        if (setID == null) {
            return PathElement.toString(path) + " -> commit";
        } else {
            return PathElement.toString(path) + " -> commit (" + setID + ")";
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
        // The clone copies only the path, so it has no set ID until setSetID is called on it.
        return new CommitParseAction(Arrays.copyOf(path, path.length));
    }

}
