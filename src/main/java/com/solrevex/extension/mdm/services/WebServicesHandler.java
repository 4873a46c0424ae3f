package com.solrevex.extension.mdm.services;

import com.solrevex.extension.mdm.Deployment;
import com.solrevex.extension.mdm.DeploymentLocation;
import com.solrevex.extension.mdm.Model;
import com.solrevex.extension.mdm.operator.MDMLogging;
import com.solrevex.extension.modelsimulator.modelwizard.results.AnalyticsProcess;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.XMLException;

import java.io.IOException;

/**
 * The processes behind a deployment's scoring web service, stored in the repository: per model its scoring process
 * (the model's original data scoring process reading the model's own entries, logging through the MDM logging operator
 * when the location is monitored), and per deployment the scoring control process that serves the active model's
 * scoring while the deployment is active.
 */
public final class WebServicesHandler {

	static final String SCORING_PROCESS_NAME = "Scoring Process";
	static final String SCORING_CONTROL_PROCESS_NAME = "Scoring Control Process";

	private static final String REPOSITORY_ENTRY = "repository_entry";

	private WebServicesHandler() {}

	/**
	 * Stores the model's scoring process in its folder: its loading operators point at the model's entries, its
	 * logging operator (if any) at this model.
	 */
	public static void prepareScoringProcess(Model model) throws MalformedRepositoryLocationException, RepositoryException, IOException,
			XMLException, OperatorCreationException {
		com.solrevex.Process process = model.getScoringProcess(AnalyticsProcess.ScoringType.ORIGINAL_DATA);
		if (process == null) {
			throw new RepositoryException("No scoring process stored for model " + model.getName());
		}
		RepositoryLocation modelFolder = model.getModelFolder();
		for (Operator operator : process.getAllOperators()) {
			String entry = operator.getParameters().getParameterOrNull(REPOSITORY_ENTRY);
			if (entry != null && !entry.isEmpty()) {
				operator.setParameter(REPOSITORY_ENTRY, new RepositoryLocation(modelFolder, new RepositoryLocation(entry).getName()).getAbsoluteLocation());
			}
		}
		((Folder) model.getMainFolder().locateEntry()).createProcessEntry(SCORING_PROCESS_NAME, process.getXML());
		updateLoggingParameters(model);
	}

	/** Points the logging operators of the model's stored scoring process at this model, its deployment and location. */
	public static void updateLoggingParameters(Model model) throws MalformedRepositoryLocationException, RepositoryException, IOException, XMLException {
		Entry entry = new RepositoryLocation(model.getMainFolder(), SCORING_PROCESS_NAME).locateEntry();
		if (!(entry instanceof ProcessEntry)) {
			return;
		}
		ProcessEntry processEntry = (ProcessEntry) entry;
		com.solrevex.Process process = new com.solrevex.Process(processEntry.retrieveXML());
		Deployment deployment = model.getDeployment();
		DeploymentLocation location = deployment.getDeploymentLocation();
		for (Operator operator : process.getAllOperators()) {
			if (operator instanceof MDMLogging) {
				operator.setParameter(MDMLogging.PARAMETER_CONNECTION_LOCATION, location.getLoggingDBConnection().getRepositoryLocation().getAbsoluteLocation());
				operator.setParameter(MDMLogging.PARAMETER_DEPLOYMENT_ID, deployment.getID());
				operator.setParameter(MDMLogging.PARAMETER_MODEL_ID, model.getID());
				operator.setParameter(MDMLogging.PARAMETER_MODEL_STATE, model.getStatus().toString());
			}
		}
		processEntry.storeXML(process.getXML());
	}

	/**
	 * Stores the active model's scoring process as the deployment's scoring control process while the deployment is
	 * active and has an active model; removes it otherwise.
	 */
	public static void updateScoringControlProcess(Deployment deployment) throws OperatorCreationException, MalformedRepositoryLocationException,
			RepositoryException {
		deleteWebServices(deployment);
		Model active = deployment.isActive() ? deployment.getActiveModel() : null;
		Entry scoring = active == null ? null : new RepositoryLocation(active.getMainFolder(), SCORING_PROCESS_NAME).locateEntry();
		if (scoring instanceof ProcessEntry) {
			Folder folder = (Folder) deployment.getRepositoryLocation().locateEntry();
			folder.createProcessEntry(SCORING_CONTROL_PROCESS_NAME, ((ProcessEntry) scoring).retrieveXML());
		}
	}

	/** Removes the deployment's scoring control process. */
	public static void deleteWebServices(Deployment deployment) throws MalformedRepositoryLocationException, RepositoryException {
		Entry control = new RepositoryLocation(deployment.getRepositoryLocation(), SCORING_CONTROL_PROCESS_NAME).locateEntry();
		if (control != null) {
			control.delete();
		}
	}
}
