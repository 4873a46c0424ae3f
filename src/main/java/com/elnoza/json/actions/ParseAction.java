package com.elnoza.json.actions;

import com.elnoza.tools.ExampleSetCreator;
import com.fasterxml.jackson.core.JsonParser;
import com.solrevex.operator.UserError;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * An action of a parse specification, fired when the parser reaches (or, as a leave action, leaves) its path. The
 * set ID names the example set creator it writes to; the row scope map holds, per action and set, the first row
 * that a value found later still applies to.
 */
public interface ParseAction extends Serializable {

    void trigger(JsonParser jsonParser, Map<Integer, ExampleSetCreator> creators,
            Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope) throws IOException, UserError;

    PathElement[] getPath();

    void setSetID(int id);

    int getSetID();

    ParseAction clone();
}
