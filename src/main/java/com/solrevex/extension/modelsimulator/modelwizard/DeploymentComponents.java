package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcess;
import com.solrevex.operator.IOContainer;

/**
 * What a deployment takes from the Auto Model results: the chosen model's analytics process, the wizard's settings and
 * the model's results.
 */
public class DeploymentComponents {

	private final AnalyticsProcess analyticsProcess;
	private final ModelWizardProcessModel processModel;
	private final IOContainer allResults;

	public DeploymentComponents(AnalyticsProcess analyticsProcess, ModelWizardProcessModel processModel, IOContainer allResults) {
		this.analyticsProcess = analyticsProcess;
		this.processModel = processModel;
		this.allResults = allResults;
	}

	public AnalyticsProcess getAnalyticsProcess() {
		return analyticsProcess;
	}

	public ModelWizardProcessModel getProcessModel() {
		return processModel;
	}

	public IOContainer getAllResults() {
		return allResults;
	}
}
