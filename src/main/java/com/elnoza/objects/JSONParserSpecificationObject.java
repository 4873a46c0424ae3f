package com.elnoza.objects;

import com.elnoza.json.actions.ParseAction;
import com.elnoza.json.actions.PathElement;
import com.elnoza.tools.ExampleSetCreatorBuilder;
import com.solrevex.operator.ResultObjectAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parse specification: the columns of the example set to make from a JSON document, the actions fired when the
 * parser reaches a path (entering) or leaves it, and the context path the operators building it currently stand at.
 */
public class JSONParserSpecificationObject extends ResultObjectAdapter {

    private static final long serialVersionUID = -2049318462284370951L;

    private final List<PathElement> contextPath = new ArrayList<>();
    private final List<ParseAction> actions = new ArrayList<>();
    private final List<ParseAction> leaveActions = new ArrayList<>();
    private final ExampleSetCreatorBuilder exampleSetCreatorBuilder = new ExampleSetCreatorBuilder();

    public PathElement[] getCurrentPath() {
        return contextPath.toArray(new PathElement[0]);
    }

    /** The current path followed by the given elements. */
    public PathElement[] getPath(PathElement... elements) {
        List<PathElement> path = new ArrayList<>(contextPath);
        Collections.addAll(path, elements);
        return path.toArray(new PathElement[0]);
    }

    public void pushContextPathElement(PathElement element) {
        contextPath.add(element);
    }

    public PathElement popContextPathElement() {
        return contextPath.remove(contextPath.size() - 1);
    }

    public void addAction(ParseAction action) {
        actions.add(action);
    }

    public void addLeaveAction(ParseAction action) {
        leaveActions.add(action);
    }

    public List<ParseAction> getActions() {
        return Collections.unmodifiableList(actions);
    }

    public List<ParseAction> getLeaveActions() {
        return Collections.unmodifiableList(leaveActions);
    }

    public ExampleSetCreatorBuilder getExampleSetCreatorBuilder() {
        return exampleSetCreatorBuilder;
    }

    @Override
    public String toResultString() {
        StringBuilder builder = new StringBuilder("JSON parse specification " + exampleSetCreatorBuilder.getAttributeNames());
        actions.forEach(action -> builder.append("\n  ").append(action));
        leaveActions.forEach(action -> builder.append("\n  on leave: ").append(action));
        return builder.toString();
    }
}
