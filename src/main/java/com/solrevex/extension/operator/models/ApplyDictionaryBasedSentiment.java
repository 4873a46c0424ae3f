/*
 * Scores each document in a collection against a word-to-value dictionary taken from a
 * DictionaryBasedSentimentModel and produces one example row per document. doWork reads both
 * inputs and builds a five-column example set. It then walks every token of each document, adding
 * up dictionary values, and passes the documents and the model through unchanged alongside the new
 * set. The metadata rule registered in the constructor announces the same five columns before
 * execution, so the names and types there must match those created in doWork.
 */
package com.solrevex.extension.operator.models;

import com.solrevex.example.Attribute;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.tools.Ontology;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class ApplyDictionaryBasedSentiment extends Operator{

    InputPort documentsInput = getInputPorts().createPort("doc", IOObjectCollection.class);
    InputPort modelInput = getInputPorts().createPort("mod", DictionaryBasedSentimentModel.class);
    OutputPort exaOutput = getOutputPorts().createPort("res");
    OutputPort documentsOutput = getOutputPorts().createPassThroughPort("doc");
    OutputPort modelOutput = getOutputPorts().createPassThroughPort("mod");

    public ApplyDictionaryBasedSentiment(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(documentsInput, documentsOutput);
        getTransformer().addPassThroughRule(modelInput, modelOutput);
        // Design-time schema, built fresh rather than derived from any input, listing the columns
        // in the same order in which doWork fills them.
        getTransformer().addRule(new GenerateNewExampleSetMDRule(exaOutput){
            public void transformMD() {
                ExampleSetMetaData md = new ExampleSetMetaData();
                md.addAttribute(new AttributeMetaData("Text", Ontology.NOMINAL));
                md.addAttribute(new AttributeMetaData("Score", Ontology.REAL));
                md.addAttribute(new AttributeMetaData("Positivity", Ontology.REAL));
                md.addAttribute(new AttributeMetaData("Negativity", Ontology.REAL));
                md.addAttribute(new AttributeMetaData("Uncovered Tokens", Ontology.INTEGER));
                exaOutput.deliverMD(md);
            }
        });
    }
    @Override
    public void doWork() throws OperatorException {
        IOObjectCollection<Document> docs = documentsInput.getData(IOObjectCollection.class);

        DictionaryBasedSentimentModel mod = modelInput.getData(DictionaryBasedSentimentModel.class);


        //generate the new ES
        List<Attribute> listOfAtts = new LinkedList<Attribute>();
        // The order of this list fixes the row indices used below: 0 text, 1 score, 2 positivity,
        // 3 negativity, 4 uncovered token count.
        listOfAtts.add(AttributeFactory.createAttribute("Text", Ontology.NOMINAL));
        listOfAtts.add(AttributeFactory.createAttribute("Score", Ontology.REAL));
        listOfAtts.add(AttributeFactory.createAttribute("Positivity", Ontology.REAL));
        listOfAtts.add(AttributeFactory.createAttribute("Negativity", Ontology.REAL));
        listOfAtts.add(AttributeFactory.createAttribute("Uncovered Tokens", Ontology.INTEGER));

        ExampleSetBuilder builder = ExampleSets.from(listOfAtts);

        // Raw map from the model; learn stores Double values, which is why the lookup below casts
        // to Double.
        HashMap dictionary = mod.getHashMap();

        for (Object doc : docs.getObjects()){
            // Each object in the collection must be a Document, or the cast throws
            // ClassCastException.
            Document d = (Document) doc;
            double[] row = new double[listOfAtts.size()];
            // A nominal cell holds the index that the attribute's mapping assigns to the
            // document's display text, not the text itself.
            row[0] = listOfAtts.get(0).getMapping().mapString(d.getDisplayText());
            for (int i = 1; i <= 4; i++) row[i] = 0.0;

            // Example: tokens "good" (2.0), "bad" (-1.5) and one token missing from the dictionary
            // give Score 0.5, Positivity 2.0, Negativity -1.5 and Uncovered Tokens 1.
            for (Token t : d.getTokenSequence()){
                // HashMap lookup on the token string, so a token counts as covered only when it
                // equals a key exactly, including case.
                if(dictionary.containsKey(t.getToken())) {
                    double value = (Double) dictionary.get(t.getToken());
                    row[1] += value;
                    // A dictionary value of exactly zero counts as covered and adds to the score,
                    // but to neither positivity nor negativity.
                    if(value > 0){
                        row[2] += value;
                    }
                    else if( value < 0){
                        // Negativity sums negative values, so it stays at or below zero.
                        row[3] += value;
                    }
                }
                else{
                    row[4] += 1.0;
                }
            }
            builder.addRow(row);
            // Logs each document's score at FINE level.
            getLogger().log(Level.FINE, Double.toString(row[1]));
        }

        documentsOutput.deliver(docs);
        modelOutput.deliver(mod);
        exaOutput.deliver(builder.build());


    }
}
