/*
 * Holds a word-to-value map that learn fills and the sentiment-applying operator reads through
 * getHashMap. learn stores each example's key as text and its value as a number. A repeated key
 * keeps the value of the last example, and repeated learn calls add to the same map.
 */
package com.solrevex.extension.operator.models;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ResultObjectAdapter;

import java.io.Serializable;
import java.util.HashMap;

public class DictionaryBasedSentimentModel extends ResultObjectAdapter implements Serializable {

    private HashMap<String, Double> lookUpHasMap;

    public DictionaryBasedSentimentModel(){
        lookUpHasMap = new HashMap<String, Double>();
    }


    public void learn(ExampleSet exa, Attribute Key, Attribute Value){
        for(Example e : exa){
            lookUpHasMap.put(e.getValueAsString(Key), e.getNumericalValue(Value));
        }
    }

    /**
     * Returns the model's own map, so changes made by a caller change the model.
     */
    public HashMap getHashMap(){
        return lookUpHasMap;
    }

    @Override
    public String toString() {
        return "Dictionary Based Model with " + Integer.toString(lookUpHasMap.size()) + " words";
    }

}
