/*
 * Builds one Monarch command-line option from the user's parameter choices and delivers it as a
 * MonarchOptions object on the options port. The type parameter picks one of six option kinds, and
 * doWork switches on it and calls the matching builder, which joins parameter values into a switch
 * string such as /exp:... or /setrtp:.... Dependency conditions on the type show or hide each
 * other parameter. The table, named export and runtime parameter name fields take suggestions from
 * the metadata of the enclosing workspace provider, found by walking up the operator's parents.
 * Both the setup check and doWork require such a provider.
 */
package com.solrevex.extension.altair.monarch.operator;

import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.extension.altair.monarch.ioo.MonarchOptions;
import com.solrevex.extension.altair.monarch.metadata.MonarchWorkspaceMetaData;
import com.solrevex.extension.altair.monarch.tools.MonarchTools;
import com.solrevex.extension.altair.monarch.tools.MonarchWorkspaceProvider;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.conditions.EqualStringCondition;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class SetMonarchOptions extends Operator {

	/**
	 * These strings are the choices offered by the type parameter and also the case labels in
	 * doWork, so each one selects exactly one builder.
	 */
	public static final String EXPORT_FILE = "Export File";
	public static final String INPUT_PATH = "Input Path";
	public static final String CMD_ARG = "Command Line Argument";
	public static final String EXP_NAMED = "Export Named";
	public static final String EXP_ALL = "Export All";
	public static final String RUNTIME_PARAM = "Runtime Parameter";

	public static final String PARAMETER_TYPE = "type";
	public static final String PARAMETER_CMD_ARG = "argument";
	public static final String PARAMETER_FILE_PATH = "file_path";
	public static final String PARAMETER_TABLE = "table";
	public static final String PARAMETER_FILE_OPTION = "file_option";  // skip, add, overwrite
	public static final String PARAMETER_TABLE_OPTION = "table_option";  // skip, add, overwrite
	public static final String PARAMETER_EXPORT_TABLE_NAME = "export_table";
	public static final String PARAMETER_NAMED_EXPORT = "name";
	public static final String PARAMETER_RUNTIME_PARAM_NAME = "parameter name";
	public static final String PARAMETER_RUNTIME_PARAM_VALUE = "parameter value";
	public static final String PARAMETER_RUNTIME_PARAM_SCOPE = "scope";
	public static final String PARAMETER_RUNTIME_PARAM_DATA_TYPE = "data type";

	/**
	 * Order matters here: index 0 (Export File) is the default selection of the type parameter.
	 */
	private static final String[] MONARCH_OPTION = {EXPORT_FILE, INPUT_PATH, CMD_ARG, EXP_NAMED, EXP_ALL, RUNTIME_PARAM};
	/**
	 * Index 0, overwrite, is the default for both file_option and table_option.
	 */
	private static final String[] FILE_OPTIONS = {"overwrite", "add", "skip"};

	/**
	 * The metadata rule added in the constructor announces a MonarchOptions object on this port
	 * before execution.
	 */
	private final OutputPort output = getOutputPorts().createPort("options");

	/**
	 * Optional connection input that supplies a password. Because portMandatory returns false, the
	 * operator also runs without a connection, and in this class only inputPathOptions reads it.
	 */
	private final ConnectionInformationSelector connectionSelector = new ConnectionInformationSelector(this, "core:password") {
		@Override
		protected boolean portMandatory() {
			return false;
		}
	};

	public SetMonarchOptions(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewMDRule(output, MonarchOptions.class));
		connectionSelector.makeDefaultPortTransformation();
	}

	@Override
	protected void performAdditionalChecks() {
		super.performAdditionalChecks();
		// At design time a missing provider is only a warning; the same condition becomes a hard
		// error in doWork.
		if (MonarchTools.findMonarchWorkspace(this) == null) {
			addError(MonarchTools.missingWorkspaceProcessSetupError(this, ProcessSetupError.Severity.WARNING));
		}
	}

	@Override
	public void doWork() throws OperatorException {
		// Fails before any option is built when no operator in the parent chain provides a
		// workspace.
		if (MonarchTools.findMonarchWorkspace(this) == null) {
			throw MonarchTools.missingWorkspaceUserError(this);
		}
		switch (getParameterAsString(PARAMETER_TYPE)) {
			case EXPORT_FILE:
				output.deliver(exportFileOptions());
				break;
			case INPUT_PATH:
				output.deliver(inputPathOptions());
				break;
			case CMD_ARG:
				output.deliver(cmdArgOptions());
				break;
			case EXP_NAMED:
				output.deliver(exportNamedOptions());
				break;
			case EXP_ALL:
				output.deliver(exportAllOptions());
				break;
			case RUNTIME_PARAM:
				output.deliver(runtimeParamOptions());
				break;
			// Reached only for a type string that matches none of the six constants; the raw value
			// is passed into the error message.
			default:
				throw new UserError(this, "monarch.unknown_option", this, getParameterAsString(PARAMETER_TYPE));
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type;

		// Because the default index is 0, a newly added operator builds Export File options.
		type = new ParameterTypeCategory(PARAMETER_TYPE, "", MONARCH_OPTION, 0);
		type.setOptional(false);
		types.add(type);

		// Export File and Input Path share this path: it is the export target in one case and the
		// source file in the other.
		type = new ParameterTypeFile(PARAMETER_FILE_PATH, "", null, true, false);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE, true, EXPORT_FILE, INPUT_PATH));
		types.add(type);

		// Suggests the table names found in the enclosing workspace metadata, looked up again each
		// time suggestions are requested.
		type = new ParameterTypeSuggestion(PARAMETER_TABLE, "", createMonarchMDSuggestionProvider(MonarchWorkspaceMetaData::tableNames), true);
		type.setExpert(false);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE, true, EXPORT_FILE, INPUT_PATH));
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_FILE_OPTION, "", FILE_OPTIONS, 0);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE, true, EXPORT_FILE));
		types.add(type);

		type = new ParameterTypeCategory(PARAMETER_TABLE_OPTION, "", FILE_OPTIONS, 0);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE, false, EXPORT_FILE));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_EXPORT_TABLE_NAME, "", true, false);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE, false, EXPORT_FILE));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_CMD_ARG, "", true, false);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE, true, CMD_ARG));
		types.add(type);

		type = new ParameterTypeSuggestion(PARAMETER_NAMED_EXPORT, "", createMonarchMDSuggestionProvider(MonarchWorkspaceMetaData::exports), true);
		type.setExpert(false);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE, true, EXP_NAMED));
		types.add(type);

		type = new ParameterTypeSuggestion(PARAMETER_RUNTIME_PARAM_NAME, "", createMonarchMDSuggestionProvider(MonarchWorkspaceMetaData::runtimeParameters), true);
		type.setExpert(false);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE, true, RUNTIME_PARAM));
		types.add(type);

		type = new ParameterTypeString(PARAMETER_RUNTIME_PARAM_VALUE, "", true, false);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE, true, RUNTIME_PARAM));
		types.add(type);

		// runtimeParamOptions never writes the default auto into the command; it appends a scope
		// only for application or workspace.
		type = new ParameterTypeCategory(PARAMETER_RUNTIME_PARAM_SCOPE, "", new String[]{"auto", "application", "workspace"}, 0);
		type.setExpert(true);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE, false, RUNTIME_PARAM));
		types.add(type);

		// As with scope, the default auto leaves the type out of the command, so only text,
		// numeric or date is written.
		type = new ParameterTypeCategory(PARAMETER_RUNTIME_PARAM_DATA_TYPE, "", new String[]{"auto", "text", "numeric", "date"}, 0);
		type.setExpert(true);
		type.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_TYPE, false, RUNTIME_PARAM));
		types.add(type);

		return types;
	}

	/**
	 * Passes the argument through unchanged, so the user must write the complete switch text.
	 */
	private IOObject cmdArgOptions() throws OperatorException {
		return new MonarchOptions(getParameterAsString(PARAMETER_CMD_ARG));
	}

	private IOObject inputPathOptions() throws OperatorException {
		// Example: path in.csv and table Sales give "/src:in.csv:t=Sales".
		String option = "/src:" + getParameterAsString(PARAMETER_FILE_PATH);
		option += ":t=" + getParameterAsString(PARAMETER_TABLE);
		// When a connection is given, it travels with the option, and MonarchTools.runMonarch
		// appends its password as :p= while building the real command line.
		if (connectionSelector.isConnectionSpecified()) {
			return new MonarchOptions(option, connectionSelector.getConnection());
		}
		return new MonarchOptions(option);
	}

	private IOObject exportFileOptions() throws OperatorException {
		// Example: path out.csv, table Sales, both options overwrite and no export table name give
		// "/exp:out.csv:t=Sales:fo=overwrite:to=overwrite".
		String option = "/exp:" + getParameterAsString(PARAMETER_FILE_PATH);
		option += ":t=" + getParameterAsString(PARAMETER_TABLE);
		option += ":fo=" + getParameterAsString(PARAMETER_FILE_OPTION);
		option += ":to=" + getParameterAsString(PARAMETER_TABLE_OPTION);
		String exportTableName = getParameterAsString(PARAMETER_EXPORT_TABLE_NAME);
		// The tn part is left out when the export table name is unset or empty.
		if (exportTableName != null && !exportTableName.isEmpty()) {
			option += ":tn=" + exportTableName;
		}
		return new MonarchOptions(option);
	}

	private IOObject exportNamedOptions() throws OperatorException {
		return new MonarchOptions("/expnamed:" + getParameterAsString(PARAMETER_NAMED_EXPORT));
	}

	private IOObject runtimeParamOptions() throws OperatorException {
		// Example: name Rate, value 5, scope workspace and data type auto give
		// "/setrtp:Rate=5:scope=workspace".
		String command = "/setrtp:" + getParameterAsString(PARAMETER_RUNTIME_PARAM_NAME) + "=" + getParameterAsString(PARAMETER_RUNTIME_PARAM_VALUE);
		if (isParameterSet(PARAMETER_RUNTIME_PARAM_SCOPE)) {
			String scope = getParameterAsString(PARAMETER_RUNTIME_PARAM_SCOPE);
			if (!"auto".equals(scope)) {
				command += ":scope=" + scope;
			}
		}
		if (isParameterSet(PARAMETER_RUNTIME_PARAM_DATA_TYPE)) {
			String dataType = getParameterAsString(PARAMETER_RUNTIME_PARAM_DATA_TYPE);
			if (!"auto".equals(dataType)) {
				command += ":type=" + dataType;
			}
		}
		return new MonarchOptions(command);
	}

	/**
	 * This option reads no parameters, so the switch is always the same.
	 */
	private IOObject exportAllOptions() {
		return new MonarchOptions("/expall");
	}


	/**
	 * The returned provider looks up the workspace again on every call, so suggestions follow
	 * whichever provider currently encloses the operator. The mapping chain turns up empty when
	 * there is no provider, when its metadata is null, or when the extractor returns null. In each
	 * of those cases the fallback shows one placeholder entry while the provider reports updating,
	 * and an empty list otherwise.
	 */
	private static SuggestionProvider<String> createMonarchMDSuggestionProvider(Function<MonarchWorkspaceMetaData, List<String>> suggestionExtractor) {
		return (op, pl) -> Optional.ofNullable(MonarchTools.findMonarchWorkspace(op))
				.map(MonarchWorkspaceProvider::monarchWorkSpaceMD)
				.map(suggestionExtractor)
				.orElseGet(() -> {
					// The provider is looked up again because the fallback lambda cannot see the
					// value from the earlier Optional.
					MonarchWorkspaceProvider ws = MonarchTools.findMonarchWorkspace(op);
					if (ws != null && ws.updating()) {
						return Collections.singletonList("fetching metadata from workspace...");
					} else {
						return Collections.emptyList();
					}
				});
	}


}
