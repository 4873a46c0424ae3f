package com.solrevex.extension.mdm.gui.deployment.scoring;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.mdm.Deployment;
import com.solrevex.extension.mdm.Model;
import com.solrevex.extension.mdm.operator.MDMLogging;
import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcess;
import com.solrevex.extension.modelsimulator.operator.scoring.ExplainPredictionsIOObject;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;

import java.util.logging.Level;

/**
 * Scores the original dataset. Internally performs the following steps for every model of the
 * deployment that is not inactive:
 * <ul>
 * <li>The original data scoring process is retrieved from the model.</li>
 * <li>The paths to the actual model files stored in the model folder are resolved.</li>
 * <li>If the deployment is monitored, an MDM logging operator is inserted into the logging
 * subprocess and its connection location is set to the deployment's database connection
 * location.</li>
 * <li>The modified process is executed.</li>
 * </ul>
 * 
 */
class OriginalScorer {

	/**
	 * These must match operator names in the scoring process exactly. An unmatched name yields a
	 * null operator, and the failure below is fatal only for the active model.
	 */
	private static final String KNOWN_VALUES_OPERATOR_NAME = "Load Known Values";
	private static final String MISSING_OPERATOR_NAME = "Load Missing Value Handling";
	private static final String ENCODING_OPERATOR_NAME = "Load Encoding";
	private static final String TEXT_OPERATOR_NAME = "Load Text Model";

	private static final String FEATURE_SET_OPERATOR_NAME = "Load Feature Set";
	private static final String MODEL_OPERATOR_NAME = "Load Model";
	private static final String STATISTICS_OPERATOR_NAME = "Load Statistics";


	/**
	 * Entry names inside each model's folder. For example, a folder /Models/M1 resolves MODEL_NAME
	 * to /Models/M1/Production Model.
	 */
	private static final String KNOWN_VALUES_NAME = "Known Values";
	private static final String MISSING_NAME = "Missing Processing";
	private static final String ENCODING_NAME = "Encoding Processing";
	private static final String TEXT_NAME = "Text Processing";
	private static final String FEATURE_SET_NAME = "Optimal Feature Set";
	private static final String MODEL_NAME = "Production Model";
	private static final String STATISTICS_NAME = "Production Statistics";
	private Deployment deployment;
	private ExampleSet exampleSet;
	private SelectedColumn labelColumn;
	private SelectedColumn idColumn;
	/**
	 * Passed to the MDM logging singleton for the duration of each run.
	 */
	private boolean distributeDates;

	/**
	 * Initializes the scorer.
	 * 
	 * @param deployment
	 *            The deployment holding the model.
	 * @param exampleSet
	 *            The {@link ExampleSet} to score.
	 * @param labelColumn
	 *            Optional parameter of the label of the data set.
	 * @param idColumn
	 *            Optional parameter, may be null.
	 * @param distributeDates
	 *            Whether MDM logging should distribute the scores during the run.
	 */
	OriginalScorer(Deployment deployment, ExampleSet exampleSet, SelectedColumn labelColumn, SelectedColumn idColumn, boolean distributeDates) {
		this.deployment = deployment;
		this.exampleSet = exampleSet;
		this.labelColumn = labelColumn;
		this.idColumn = idColumn;
		this.distributeDates = distributeDates;
	}

	/**
	 * Scores the example set with every model of the deployment that is not inactive.
	 * 
	 * @return The explained predictions of the active model, or null if there is none.
	 */
	ExplainPredictionsIOObject score() throws ScoringException, RepositoryException {
		ExplainPredictionsIOObject resultFromActiveModel = null;

		// Models run in list order. Any model that is not inactive is scored and logged, but only
		// an active model's result is kept. With several active models, the last one's result
		// wins.
		for (Model model : deployment.getModels()) {
			// skip inactive models
			if (Model.Status.INACTIVE.equals(model.getStatus())) {
				continue;
			}

			com.solrevex.Process scoringProcess = model.getScoringProcess(AnalyticsProcess.ScoringType.ORIGINAL_DATA);
			if (scoringProcess != null) {
				try {
					RepositoryLocation modelFolder = model.getModelFolder();

					// retrieve operators from original data scoring process
					Operator retrieveKnownValues = scoringProcess.getOperator(KNOWN_VALUES_OPERATOR_NAME);
					Operator retrieveMissingHandling = scoringProcess.getOperator(MISSING_OPERATOR_NAME);
					Operator retrieveEncoding = scoringProcess.getOperator(ENCODING_OPERATOR_NAME);
					Operator retrieveTextModel = scoringProcess.getOperator(TEXT_OPERATOR_NAME);
					Operator retrieveFeatureSet = scoringProcess.getOperator(FEATURE_SET_OPERATOR_NAME);
					Operator retrieveModel = scoringProcess.getOperator(MODEL_OPERATOR_NAME);
					Operator retrieveStatisticsData = scoringProcess.getOperator(STATISTICS_OPERATOR_NAME);

					// set repository entries
					retrieveKnownValues.setParameter("repository_entry", new RepositoryLocation(modelFolder, KNOWN_VALUES_NAME).getAbsoluteLocation());
					retrieveMissingHandling.setParameter("repository_entry", new RepositoryLocation(modelFolder, MISSING_NAME).getAbsoluteLocation());
					retrieveEncoding.setParameter("repository_entry", new RepositoryLocation(modelFolder, ENCODING_NAME).getAbsoluteLocation());
					retrieveTextModel.setParameter("repository_entry", new RepositoryLocation(modelFolder, TEXT_NAME).getAbsoluteLocation());
					retrieveFeatureSet.setParameter("repository_entry", new RepositoryLocation(modelFolder, FEATURE_SET_NAME).getAbsoluteLocation());
					retrieveModel.setParameter("repository_entry", new RepositoryLocation(modelFolder, MODEL_NAME).getAbsoluteLocation());
					retrieveStatisticsData.setParameter("repository_entry", new RepositoryLocation(modelFolder, STATISTICS_NAME).getAbsoluteLocation());

					// the following sets the name of the unique id
					Operator defineIDSwitch = scoringProcess.getOperator("Define ID?");
					// With an ID column, the switch takes branch 2 and "Define ID" gets the
					// attribute name. Otherwise branch 1 is used and "Define ID" is left
					// untouched.
					if (idColumn != null) {
						defineIDSwitch.setParameter("select_which", "2");
						Operator defineID = scoringProcess.getOperator("Define ID");
						defineID.setParameter("attribute_name", idColumn.getAttributeName());
					} else {
						defineIDSwitch.setParameter("select_which", "1");
					}

					// the following sets the name of the label
					Operator defineTargetSwitch = scoringProcess.getOperator("Define Target?");
					// Same switching as for the ID, applied to the label column.
					if (labelColumn != null) {
						defineTargetSwitch.setParameter("select_which", "2");
						Operator defineTarget = scoringProcess.getOperator("Define Target");
						defineTarget.setParameter("attribute_name", labelColumn.getAttributeName());
					} else {
						defineTargetSwitch.setParameter("select_which", "1");
					}

					// set the logging operator
					if (deployment.getDeploymentLocation().isMonitoring()) {
						try {
							OperatorChain loggingSubprocess = (OperatorChain) scoringProcess.getOperator("Logging");
							Operator mdmLogging = OperatorService.createOperator(MDMLogging.class);

							// set parameters from deployment
							mdmLogging.setParameter("connection location", deployment.getDeploymentLocation().getLoggingDBConnection().getRepositoryLocation().getAbsoluteLocation());
							mdmLogging.setParameter("deployment id", deployment.getID());

							// set values from model
							mdmLogging.setParameter("model id", model.getID());
							// The model's status at scoring time is passed on, so logs tell active
							// runs from others.
							mdmLogging.setParameter("model state", model.getStatus().toString());

							// specific for original scoring data
							mdmLogging.setParameter("scoring time provider", "Explain Predictions");
							mdmLogging.setParameter("scoring time value", "execution-time");
							mdmLogging.setParameter("normalize scoring time", Boolean.toString(false));

							// insert inside logging subprocess between source and sink
							loggingSubprocess.getSubprocess(0).addOperator(mdmLogging);
							loggingSubprocess.getSubprocess(0).getInnerSources()
									.getPortByIndex(0).disconnect();
							loggingSubprocess.getSubprocess(0).getInnerSources()
									.getPortByIndex(0)
									.connectTo(mdmLogging.getInputPorts().getPortByIndex(0));
							mdmLogging.getOutputPorts().getPortByIndex(0)
									.connectTo(loggingSubprocess.getSubprocess(0).getInnerSinks()
											.getPortByIndex(0));
						} catch (OperatorCreationException e) {
							// If creation fails, the process still runs, just without MDM logging.
							LogService.getRoot().log(Level.WARNING, "Cannot create logging operator: " + e.getMessage(), e);
						}
					}

					// set whether MDM logging distributes the scores
					com.solrevex.extension.mdm.logging.MDMLogging.getInstance().setDistributeScores(distributeDates);

					// execute the process
					IOContainer results;
					try {
						scoringProcess.getLogger().setLevel(Level.OFF);
						// Level 9 is used for the root operator, the global log service and the run
						// call alike. The global level is set to 2 afterwards.
						scoringProcess.getRootOperator().setParameter("logverbosity", LogService.LOG_VERBOSITY_NAMES[9]);
						LogService.getGlobal().setVerbosityLevel(9);
						results = scoringProcess.run(new IOContainer(new IOObject[]{exampleSet}), 9);
					} finally {
						LogService.getGlobal().setVerbosityLevel(2);

						// reset the distribute scores field
						com.solrevex.extension.mdm.logging.MDMLogging.getInstance().setDistributeScores(false);
					}

					// if scoring the active model, return the result; if not, just (implicitly) log the results
					if (Model.Status.ACTIVE.equals(model.getStatus())) {
						// Takes the first ExplainPredictionsIOObject among the process results.
						resultFromActiveModel = results.get(ExplainPredictionsIOObject.class);
					}
				} catch (Throwable e) {
					LogService.getRoot().log(Level.WARNING, "Cannot execute scoring: " + e.getMessage(), e);

					// only throw an exception if the active model failed, in all other cases just log the error
					if (Model.Status.ACTIVE.equals(model.getStatus())) {
						// Some exceptions carry no message, so the text points to the log instead
						// of ending in "null".
						if (e.getMessage() != null) {
							throw new ScoringException("Cannot perform scoring: " + e.getMessage(), e);
						} else {
							throw new ScoringException("Cannot perform scoring, please see log for details.", e);
						}
					}
				}
			} else {
				// A model that is not active and has no original data scoring process is skipped
				// without logging.
				if (Model.Status.ACTIVE.equals(model.getStatus())) {
					// only throw an exception if the active model failed, in all other cases just log the error
					LogService.getRoot().log(Level.WARNING, "Cannot find original data scoring process for model: " + model.getName());
					throw new ScoringException("Cannot find original data scoring process for model '" + model.getName() + "'");
				}
			}
		}

		// Null when no model of the deployment has the active status.
		return resultFromActiveModel;
	}

}
