/*
 * Labels each example with the chain of split conditions it follows through a decision tree model.
 * doWork adds a nominal attribute with the special role "path" directly to the incoming example
 * set and its underlying table. It then fills that attribute for each example through getPath and
 * passes both the set and the model on. The constructor's metadata rule announces the same
 * attribute, so downstream operators see it before execution.
 */
package com.solrevex.extension.operator.models;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.tree.Edge;
import com.solrevex.operator.learner.tree.SplitCondition;
import com.solrevex.operator.learner.tree.Tree;
import com.solrevex.operator.learner.tree.TreeModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.Iterator;

public class GetDecTreePath extends Operator {

    public InputPort modelInput = getInputPorts().createPort("mod", TreeModel.class);
    public InputPort exaInput = getInputPorts().createPort("exa", ExampleSet.class);
    public OutputPort exaOutput = getOutputPorts().createPort("exa");
    public OutputPort modelOutput = getOutputPorts().createPassThroughPort("mod");

    public GetDecTreePath(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(modelInput,modelOutput);
        getTransformer().addRule(new ExampleSetPassThroughRule(exaInput, exaOutput, SetRelation.EQUAL){
            public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError{
                metaData.addAttribute(new AttributeMetaData("Path", Ontology.NOMINAL, "path"));
                return metaData;
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        ExampleSet exa = exaInput.getData(ExampleSet.class);
        TreeModel model = modelInput.getData(TreeModel.class);

        Attributes attributes = exa.getAttributes();
        Attribute pathAttribute = AttributeFactory.createAttribute("Path", Ontology.NOMINAL);
        // The new column's table index is the attribute count taken before the attribute is added.
        pathAttribute.setTableIndex(attributes.size());
        AttributeRole role = new AttributeRole(pathAttribute);
        role.setSpecial("path");
        attributes.add(role);
        // Registering the attribute in the example table as well gives setValue a column to write
        // into.
        exa.getExampleTable().addAttribute(pathAttribute);

        for(Example e : exa){
            // A fresh buffer per example keeps one example's path from running into the next.
            StringBuffer sb = new StringBuffer();
            String path = getPath(e, model.getRoot(),sb,true);
            e.setValue(pathAttribute,path);
        }

        exaOutput.deliver(exa);
        modelOutput.deliver(model);
    }

    /**
     * Descends recursively from node, following the first child edge whose condition holds for the
     * example and appending that condition's text to the shared buffer. isRoot suppresses the " &
     * " separator before the first condition. Example: passing conditions A and then B before
     * reaching a leaf yields "A & B". A tree whose root is a leaf yields an empty string.
     */
    public String getPath(Example example, Tree node, StringBuffer buffer, boolean isRoot){

        if(node.isLeaf()){
            return buffer.toString();
        }

        Iterator<Edge> childIterator = node.childIterator();
        while (childIterator.hasNext()){
            Edge edge = childIterator.next();
            SplitCondition condition = edge.getCondition();
            if(condition.test(example)){

                if(!isRoot) {
                    buffer.append(" & ");
                }
                buffer.append(condition.toString());
                return getPath(example,edge.getChild(),buffer,false);
            }
        }
        // Reached when no edge's condition holds; the path gathered so far is returned as it
        // stands.
        return buffer.toString();
    }
}
