package com.elnoza.tools;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

/**
 * A cursor over the examples of an example set, starting at the first.
 */
public class ExamplePointer implements Pointer<Example> {

    private final ExampleSet exampleSet;
    private int index = 0;

    public ExamplePointer(ExampleSet exampleSet) {
        this.exampleSet = exampleSet;
    }

    @Override
    public Example get() {
        return index < exampleSet.size() ? exampleSet.getExample(index) : null;
    }

    @Override
    public void forward() {
        index++;
    }
}
