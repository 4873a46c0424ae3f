package com.solrevex.extension.mdm.gui.deployment.scoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.mdm.Deployment;
import com.solrevex.extension.mdm.ModelManagementTest;
import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcess;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.XMLException;

/** Scoring the original data with a monitored deployment's models (no screen calls it; the scorer is tried directly). */
class OriginalScorerTest {

	@BeforeAll
	static void start() throws Exception {
		ModelManagementTest.start();
	}

	@Test
	void scoringStopsAtTheExplainPredictionsOperatorsRefusal() throws Exception {
		Deployment deployment = ModelManagementTest.deployment(ModelManagementTest.monitoredLocation("score"), "churn");
		// the active model's original data scoring process, as Auto Model makes it: it explains the predictions
		String xml = "<process version=\"1.0\"><operator class=\"process\" name=\"Process\"><process>"
				+ "<operator class=\"model_simulator:explain_predictions\" name=\"Explain Predictions\"/></process></operator></process>";
		deployment.getActiveModel().getModelFolder().locateFolder().createProcessEntry(AnalyticsProcess.ScoringType.ORIGINAL_DATA.getProcessName(), xml);
		ExampleSet data = (ExampleSet) ((IOObjectEntry) new RepositoryLocation("//" + ModelManagementTest.repository + "/data/churn").locateEntry())
				.retrieveData(null);

		ScoringException error = assertThrows(ScoringException.class, () -> new OriginalScorer(deployment, data, null, null, false).score());
		assertEquals("Cannot find original data scoring process for model 'first'", error.getMessage());
		// the stored process cannot be read: its explain predictions operator refuses (the signature check in its static block)
		XMLException refusal = assertThrows(XMLException.class, () -> new com.solrevex.Process(xml));
		assertTrue(refusal.getMessage().startsWith("Cannot create operator model_simulator:explain_predictions"), refusal.getMessage());
	}
}
