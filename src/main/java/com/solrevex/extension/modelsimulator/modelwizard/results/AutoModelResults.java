/*
 * Holds the outcome of an automatic model-building run: a folder location, the analytics processes
 * produced, and the wizard process model that drove the run. getResultsLocation prefers a folder
 * derived from the source entry this result object carries, and falls back to the location given
 * to the constructor. toString builds a plain-text summary from the process model.
 */
package com.solrevex.extension.modelsimulator.modelwizard.results;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.util.List;
import java.util.logging.Level;

/**
 * This class stores all results of an Automatically generated model process.
 *
 */
public class AutoModelResults extends ResultObjectAdapter {

	private static final long serialVersionUID = 7528742438227649848L;

	/**
	 * Fallback folder path. getResultsLocation uses it only when no folder can be deduced from the
	 * source, and toString prints it as it stands.
	 */
	private String resultsLocation;

	private List<AnalyticsProcess> processesForResults;

	private ModelWizardProcessModel processModel;

	/**
	 * Constructor.
	 *
	 * @param resultsLocation the repository location of the results.
	 * @param processModel    the process model used to generate the models.
	 */
	AutoModelResults(String resultsLocation, ModelWizardProcessModel processModel,
					 List<AnalyticsProcess> processesForResults) {
		// Values are stored as given, with no null checks. toString and the results component call
		// size() and getters on the list and the process model, so neither may be null.
		this.resultsLocation = resultsLocation;
		this.processModel = processModel;
		this.processesForResults = processesForResults;

	}

	/**
	 * Gets the resultsLocation.
	 *
	 * @return the resultsLocation.
	 */
	public String getResultsLocation() {
		// Derives the folder from the source entry rather than returning the field, so the answer
		// can differ from the constructor value.
		return getResultFolderFromSource();
	}

	/**
	 * Gets the processModel.
	 *
	 * @return the processModel.
	 */
	public ModelWizardProcessModel getProcessModel() {
		return processModel;
	}

	/**
	 * Gets the analyticsProcesses.
	 *
	 * @return the analyticsProcesses.
	 */
	public List<AnalyticsProcess> getAnalyticsProcesses() {
		return processesForResults;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Prints the stored field, not the derived location, so this text can show a different
		// folder than getResultsLocation when a source is set.
		builder.append(I18N.getGUILabel("model_explorer.result.location.label")).append(" ").append(resultsLocation)
				.append("\n");
		builder.append(I18N.getGUILabel("model_explorer.result.processes.label")).append(" ")
				.append(processesForResults.size()).append("\n");
		builder.append(I18N.getGUILabel("model_explorer.result.type.label")).append(" ")
				.append(processModel.getTaskType()).append("\n");
		builder.append(I18N.getGUILabel("model_explorer.result.data.label")).append(" ")
				.append(processModel.getRepositoryLocation()).append("\n");
		builder.append(I18N.getGUILabel("model_explorer.result.models.label")).append("\n");
		// Writes one "- " line per model type, using the type's own string form.
		for (ModelWizardProcessModel.ModelType modelType : processModel.getModelTypes()) {
			builder.append("- ").append(modelType).append("\n");
		}
		return builder.toString();
	}

	/**
	 * Example: a source naming a data entry inside folder F yields F's absolute location. A null
	 * or empty source falls back to resultsLocation. So does a malformed path or a repository
	 * failure while locating the entry, after a logged warning.
	 */
	private String getResultFolderFromSource() {
		String source = getSource();
		if (source != null && !source.isEmpty()) {
			try {
				// Uses the DATA_ENTRY type because the source names an entry, not a folder; the
				// entry's containing folder is what gets returned.
				RepositoryLocation sourceLocation = new RepositoryLocationBuilder().withLocationType(RepositoryLocationType.DATA_ENTRY).buildFromAbsoluteLocation(source);
				DataEntry dataEntry = sourceLocation.locateData();
				return dataEntry.getContainingFolder().getLocation().getAbsoluteLocation();
			} catch (MalformedRepositoryLocationException | RepositoryException ex) {
				// The exception is logged and not rethrown, so callers still get a string,
				// possibly the constructor value.
				LogService.getRoot().log(Level.WARNING, "Cannot deduce Auto Model Result location", ex);
			}
		}
		return this.resultsLocation;
	}
}
