package com.elnoza.tools;

import com.elnoza.json.actions.ParseAction;
import com.elnoza.json.actions.PathElement;
import com.elnoza.json.actions.ResetScopeParseAction;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.UserError;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Streams a JSON document through parse specifications. The parser keeps the path of the current token: "{" for an
 * object, "[" for an array, the property name inside an object and "#" for a scalar value. Each time an element is
 * added to the path, the actions registered for the new path fire (the parser stands on the token that entered
 * it); each time one is removed, the leave actions of the path fire, the row scope resets last. Specification i
 * writes to the creator with the key i.
 */
public final class JSONTools {

    private static final PathElement[] STRUCTURE = { PathElement.OBJECT_ELEMENT, PathElement.ARRAY_ELEMENT, PathElement.VALUE_ELEMENT };

    private JSONTools() {
    }

    /** One creator per specification, keyed by its position. */
    public static LinkedHashMap<Integer, ExampleSetCreator> createCreators(List<JSONParserSpecificationObject> specifications) {
        LinkedHashMap<Integer, ExampleSetCreator> creators = new LinkedHashMap<>();
        int i = 0;
        for (JSONParserSpecificationObject specification : specifications) {
            creators.put(i++, specification.getExampleSetCreatorBuilder().create());
        }
        return creators;
    }

    /** Parses the document into one example set per specification, in the order of the specifications. */
    public static LinkedHashMap<Integer, ExampleSet> parseJSON(List<JSONParserSpecificationObject> specifications, JsonParser parser)
            throws IOException, UserError {
        return parseJSON(specifications, parser, createCreators(specifications));
    }

    /**
     * Parses the document into the given creators (rows already in them stay) and returns the example sets of all
     * their rows.
     */
    public static LinkedHashMap<Integer, ExampleSet> parseJSON(List<JSONParserSpecificationObject> specifications, JsonParser parser,
            LinkedHashMap<Integer, ExampleSetCreator> creators) throws IOException, UserError {
        Map<List<PathElement>, List<ParseAction>> enterActions = new HashMap<>();
        Map<List<PathElement>, List<ParseAction>> leaveActions = new HashMap<>();
        Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope = new HashMap<>();
        int setID = 0;
        for (JSONParserSpecificationObject specification : specifications) {
            int size = creators.get(setID).size();
            for (ParseAction action : specification.getActions()) {
                ParseAction clone = action.clone();
                clone.setSetID(setID);
                enterActions.computeIfAbsent(Arrays.asList(clone.getPath()), p -> new ArrayList<>()).add(clone);
                rowAffectionScope.put(new Pair<>(clone, setID), size);
            }
            for (ParseAction action : specification.getLeaveActions()) {
                ParseAction clone = action.clone();
                clone.setSetID(setID);
                leaveActions.computeIfAbsent(Arrays.asList(clone.getPath()), p -> new ArrayList<>()).add(clone);
            }
            setID++;
        }

        List<PathElement> path = new ArrayList<>();
        JsonToken token;
        while ((token = parser.nextToken()) != null) {
            switch (token) {
                case START_OBJECT:
                    enter(path, PathElement.OBJECT_ELEMENT, parser, enterActions, creators, rowAffectionScope);
                    break;
                case START_ARRAY:
                    enter(path, PathElement.ARRAY_ELEMENT, parser, enterActions, creators, rowAffectionScope);
                    break;
                case FIELD_NAME:
                    if (isProperty(path)) {
                        leave(path, parser, leaveActions, creators, rowAffectionScope);
                    }
                    enter(path, new PathElement(parser.getCurrentName()), parser, enterActions, creators, rowAffectionScope);
                    break;
                case END_OBJECT:
                    if (isProperty(path)) {
                        leave(path, parser, leaveActions, creators, rowAffectionScope);
                    }
                    leave(path, parser, leaveActions, creators, rowAffectionScope);
                    break;
                case END_ARRAY:
                    leave(path, parser, leaveActions, creators, rowAffectionScope);
                    break;
                default:
                    enter(path, PathElement.VALUE_ELEMENT, parser, enterActions, creators, rowAffectionScope);
                    leave(path, parser, leaveActions, creators, rowAffectionScope);
                    break;
            }
        }

        LinkedHashMap<Integer, ExampleSet> sets = new LinkedHashMap<>();
        for (Map.Entry<Integer, ExampleSetCreator> entry : creators.entrySet()) {
            sets.put(entry.getKey(), entry.getValue().finish());
        }
        return sets;
    }

    /** Whether the last path element is a property name (not "{", "[" or "#"). */
    private static boolean isProperty(List<PathElement> path) {
        return !path.isEmpty() && !Arrays.asList(STRUCTURE).contains(path.get(path.size() - 1));
    }

    private static void enter(List<PathElement> path, PathElement element, JsonParser parser, Map<List<PathElement>, List<ParseAction>> actions,
            Map<Integer, ExampleSetCreator> creators, Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope) throws IOException, UserError {
        path.add(element);
        List<ParseAction> fired = actions.get(path);
        if (fired != null) {
            for (ParseAction action : fired) {
                action.trigger(parser, creators, rowAffectionScope);
            }
        }
    }

    private static void leave(List<PathElement> path, JsonParser parser, Map<List<PathElement>, List<ParseAction>> actions,
            Map<Integer, ExampleSetCreator> creators, Map<Pair<ParseAction, Integer>, Integer> rowAffectionScope) throws IOException, UserError {
        List<ParseAction> fired = actions.get(path);
        if (fired != null) {
            for (ParseAction action : fired) {
                if (!(action instanceof ResetScopeParseAction)) {
                    action.trigger(parser, creators, rowAffectionScope);
                }
            }
            for (ParseAction action : fired) {
                if (action instanceof ResetScopeParseAction) {
                    action.trigger(parser, creators, rowAffectionScope);
                }
            }
        }
        path.remove(path.size() - 1);
    }
}
