/*
 * Lists the usage events of interactive analysis and turns them into calls on the shared
 * ActionStatisticsCollector. Each helper logs under one of three types (action, error or
 * exception). It uses the constant's name in lower case as the value and joins any extra details
 * into one argument with "|".
 */
package com.solrevex.extension.interactivity;

import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public enum UsageStatisticsInteractivity {
	/** Actions */
	IA_REPOSITORY_ACTION,
	IA_PORT_ACTION,
	IA_RESULT_ACTION,
	IA_NEW_TAB,

	/** Exceptions */
	IA_EXCEPTION_INSUFFICIENT_UNITS,
	IA_EXCEPTION_PREPARE_WORKSPACE,
	IA_EXCEPTION_WORKSPACE_WRITE,

	IDT_EXCEPTION_SPLITREPORT,
	IDT_EXCEPTION_RESULTS,
	IDT_EXCEPTION_EXPORT,
	IDT_EXCEPTION_TREE_GET_TREE,
	IDT_EXCEPTION_TREE_FIND_SPLIT,
	IDT_EXCEPTION_TREE_SET_SPLIT,
	IDT_EXCEPTION_TREE_AUTO_GROW,
	IDT_EXCEPTION_TREE_REMOVE_CHILDREN,

	/** Errors */
	IA_ERROR_BLACKLISTED_COLUMN,
	IDT_ERROR_TARGET_ADVANCED_COLUMN,
	IDT_ERROR_TARGET_REAL_COLUMN,

	/** Steps */
	IA_LOAD_DATA_ENTERED,
	IA_SELECT_MODEL_ENTERED,
	IDT_MODEL_SETTINGS_ENTERED,
	IDT_AUTO_GROW_SETTINGS_ENTERED,
	IDT_RESULTS_ENTERED,

	/** Custom arguments */
	IA_DATA_IMPORT_START,
	IA_LOAD_DATA,
	IA_DEFINE_TASK,
	IDT_SPLIT_SEARCH_METHOD,
	IDT_AUTO_GROW,
	IDT_RESULTS_EXPORT,

	IDT_TREE_GET_TREE,
	IDT_TREE_FIND_SPLIT,
	IDT_TREE_SET_SPLIT,
	IDT_TREE_AUTO_GROW,
	IDT_TREE_REMOVE_CHILDREN,
	;

	private static final String IA_ACTION_STRING = "interactive_analysis_action";
	private static final String IA_ERROR_STRING = "interactive_analysis_error";
	private static final String IA_EXCEPTION_STRING = "interactive_analysis_exception";

	private static final String IA_ARG_DELIMITER = "|";

	/**
	 * For example, IA_PORT_ACTION logs the value "ia_port_action" with a null argument.
	 * Locale.ENGLISH keeps the lower-casing independent of the default locale.
	 */
	public static void logInteractiveAnalysisAction(UsageStatisticsInteractivity stat) {
		log(IA_ACTION_STRING, stat.name().toLowerCase(Locale.ENGLISH), null);
	}

	/**
	 * A call with only the constant resolves to the overload above; extra arguments "a" and "b"
	 * become the argument "a|b".
	 */
	public static void logInteractiveAnalysisAction(UsageStatisticsInteractivity stat, String... additionalArguments) {
		log(IA_ACTION_STRING, stat.name().toLowerCase(Locale.ENGLISH), String.join(IA_ARG_DELIMITER, additionalArguments));
	}

	public static void logInteractiveAnalysisError(UsageStatisticsInteractivity stat, String... additionalArguments) {
		// A null array gives a null argument instead of a joined string.
		if (additionalArguments != null) {
			log(IA_ERROR_STRING, stat.name().toLowerCase(Locale.ENGLISH), String.join(IA_ARG_DELIMITER, additionalArguments));
		} else {
			log(IA_ERROR_STRING, stat.name().toLowerCase(Locale.ENGLISH), null);
		}
	}

	/**
	 * Records the exception's class and message, then the class and message of its innermost
	 * cause. For e caused by B caused by C, the argument is four parts: e's class, e's message,
	 * C's class and C's message. A null message is joined as "null".
	 */
	public static void logInteractiveAnalysisException(UsageStatisticsInteractivity stat, Exception e) {
		List<String> arguments = new ArrayList<>();
		arguments.add(e.getClass().getName());
		arguments.add(e.getMessage());

		Throwable cause = e.getCause();
		// Stops at the first cause that has no cause of its own; when e has no cause, only two
		// parts are logged.
		while (cause != null && cause.getCause() != null) {
			cause = cause.getCause();
		}

		if (cause != null) {
			arguments.add(cause.getClass().getName());
			arguments.add(cause.getMessage());
		}

		log(IA_EXCEPTION_STRING, stat.name().toLowerCase(Locale.ENGLISH), String.join(IA_ARG_DELIMITER, arguments));
	}

	public static void log(String type, String value, String arg) {
		ActionStatisticsCollector.getInstance().log(type, value, arg);
	}
}
