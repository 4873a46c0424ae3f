/*
 * Writes a running integer ID into one attribute of a target table each time the action fires.
 * trigger takes the next value from a counter that starts at 1 and sets it on the current row of
 * the creator chosen by the set ID. It then copies the same value into each row from the scope
 * start recorded for this action up to the creator's current size. equals and hashCode use the
 * attribute name, path and set ID, and this action also forms part of the scope map key.
 */
package com.elnoza.json.actions;

import com.fasterxml.jackson.core.JsonParser;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sets an id tracker, the id will be incremental for each parsed entry, regardless of its position
 * in the tree.
 * 
 *
 */
public class CreateIDParseAction implements ParseAction {

    private static final long serialVersionUID = -8128697656087355057L;
    private Integer setID;
    private String attributeName;
    private PathElement[] path;
    /**
     * Shared by all triggers of this instance, so IDs grow by one per trigger whatever the
     * position in the tree; a clone starts again at 1.
     */
    private AtomicInteger id = new AtomicInteger(1);

    public CreateIDParseAction(String attributeName, PathElement[] path) {
        this.attributeName = attributeName;
        this.path = path;
    }

    @Override
    public void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators,
            Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope) throws IOException {
        ExampleSetCreator exampleSetCreator = creators.get(setID);
        int idInt = id.getAndIncrement();
        exampleSetCreator.setValue(attributeName, idInt);
        // a later triggered action (one that affects rows from this one up to the current
        // one) may have created more rows than the current one, these must also get an ID
        int rowsAffectedSince = rowAffectionScope.get(new Pair<ParseAction, Integer>(this, setID));
        for (int i = rowsAffectedSince; i < exampleSetCreator.size(); i++) {
            exampleSetCreator.reopen(i);
            exampleSetCreator.setValue(attributeName, idInt);
            exampleSetCreator.commit();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((attributeName == null) ? 0 : attributeName.hashCode());
        result = prime * result + Arrays.hashCode(path);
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
        CreateIDParseAction other = (CreateIDParseAction) obj;
        if (attributeName == null) {
            if (other.attributeName != null)
                return false;
        } else if (!attributeName.equals(other.attributeName))
            return false;
        if (!Arrays.equals(path, other.path))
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
            return PathElement.toString(path) + " -> createId [" + attributeName + "]";
        } else {
            return PathElement.toString(path) + " -> createId [" + attributeName + "] in (" + setID + ")";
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
        // The clone gets a fresh counter starting at 1 and no set ID.
        return new CreateIDParseAction(attributeName, Arrays.copyOf(path, path.length));
    }

}
