/*
 * Pairs an example set with a model so both travel together as one visualization result. The name
 * and description are fixed, and there are only getters, so the contents come from the constructor
 * alone.
 */
package com.solrevex.extension.datasearch.gui.renderer.visualization;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.ResultObjectAdapter;

public class ISOMModelVisualizationResult extends ResultObjectAdapter { 

	private static final long serialVersionUID = -6250201023324000922L;

	private ExampleSet exampleSet;
	private Model model;
	
	public ISOMModelVisualizationResult(ExampleSet exampleSet, Model model) {
		this.exampleSet = exampleSet;
		this.model = model;
	}
	
	@Override
	public String getName() {
		return "ModelVisualization"; 
	}
	
	@Override
	public String toString() {
		return "The model visualized via a ISOM plot.";	
	}

	public ExampleSet getExampleSet() {
		return exampleSet;
	}

	public Model getModel() {
		return model;
	}

}
