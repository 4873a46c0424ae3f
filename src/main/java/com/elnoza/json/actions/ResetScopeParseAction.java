package com.elnoza.json.actions;

import com.elnoza.tools.ExampleSetCreator;
import com.fasterxml.jackson.core.JsonParser;
import com.solrevex.tools.container.Pair;

import java.util.Arrays;
import java.util.Map;

/**
 * Leave action: when the parser leaves the hook path, a value that the target finds later applies only to rows
 * committed from now on, so the target's row scope starts at the current number of rows.
 */
public class ResetScopeParseAction implements ParseAction {

    private static final long serialVersionUID = 2795161262441311946L;
    private Integer setID;
    private PathElement[] hookPath;
    private ParseAction target;

    public ResetScopeParseAction(PathElement[] hookPath, ParseAction target) {
        this.hookPath = hookPath;
        this.target = target;
    }

    @Override
    public void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators,
            Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope) {
        rowAffectionScope.put(new Pair<>(target, setID), creators.get(setID).size());
    }

    public ParseAction getTarget() {
        return target;
    }

    @Override
    public PathElement[] getPath() {
        return hookPath;
    }

    /** Sets the set ID of this action and of its target. */
    @Override
    public void setSetID(int id) {
        this.setID = id;
        target.setSetID(id);
    }

    @Override
    public int getSetID() {
        return setID;
    }

    /** The clone has a clone of the target, and no set ID. */
    @Override
    public ParseAction clone() {
        return new ResetScopeParseAction(Arrays.copyOf(hookPath, hookPath.length), target.clone());
    }

    @Override
    public String toString() {
        return PathElement.toString(hookPath) + " -> reset scope of (" + target + ")";
    }
}
