package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.modelwizard.DeploymentComponents;
import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.performance.EstimatedPerformance;
import com.solrevex.operator.performance.PerformanceVector;

/** Test data: the result of one Auto Model prediction process, as the results view hands it to a deployment. */
public final class AutoModelResultsForDeployment {

	private AutoModelResultsForDeployment() {}

	/** A classification model of the key trained on the stored data with the label, at the accuracy. */
	public static DeploymentComponents classification(String key, String dataLocation, String label, double accuracy) {
		ModelWizardProcessModel processModel = new ModelWizardProcessModel();
		processModel.setRepositoryLocation(dataLocation);
		processModel.setLabelName(label);
		PerformanceVector performance = new PerformanceVector();
		performance.addCriterion(new EstimatedPerformance("accuracy", accuracy, 10, false));
		return new DeploymentComponents(new AnalyticsProcess(key, processModel, AnalyticsProcess.ProcessType.CLASSIFICATION), processModel,
				new IOContainer(performance));
	}
}
