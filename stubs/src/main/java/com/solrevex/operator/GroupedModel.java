// Stand-in for the SolreVex Studio core: models applied one after another.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.ExampleSet;

public class GroupedModel extends AbstractModel {

	private static final long serialVersionUID = 1L;

	private final List<Model> models = new ArrayList<>();

	public GroupedModel() {
		super(null);
	}

	public void addModel(Model model) {
		models.add(model);
	}

	public int getNumberOfModels() {
		return models.size();
	}

	public Model getModel(int index) {
		return models.get(index);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		for (Model model : models) {
			exampleSet = model.apply(exampleSet);
		}
		return exampleSet;
	}
}
