/*
 * Names the model operations actions counted for usage statistics and forwards each one to the
 * shared action statistics collector, always under one type string, with the lowercased constant
 * name as the value plus optional extra arguments.
 */
package com.solrevex.extension.mdm;

import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import java.util.Locale;

public enum UsageStatistics {

	LOCATION_LOADED,
	LOCATION_COUNT,
	LOCATION_NEW,
	LOCATION_CONNECT,
	DEPLOYMENT_NEW,
	DEPLOYMENT_COPY,
	MODEL_DEPLOYED,
	ACTIVATE_DEPLOYMENT,
	MODEL_SHOW_DETAILS,
	MODEL_STATE_CHANGE,
	MODEL_STATE_CHANGE_USER,
	ALERT_CREATED,
	ALERT_DELETED,
	ALERT_CHECK_NOW,
	ALERT_ACKNOWLEDGE,
	SCORING_BULK,
	SCORING_WEB_SERVICE_TEST,
	DEFINE_ACTUALS,
	COST_MATRIX_OPEN,
	DRIFTS_RESET,
	DEPLOYMENT_VIEW_OPEN,
	DEPLOYMENT_SELECTED,
	BACK_TO_OVERVIEW;

	private static final String MODEL_OPS_ACTION_STRING = "model_operations_action";

	public static void logModelOpsAction(UsageStatistics stat) {
		// Locale.ROOT keeps the result independent of the default locale, for example
		// MODEL_DEPLOYED becomes model_deployed; null means no extra arguments.
		log(MODEL_OPS_ACTION_STRING, stat.name().toLowerCase(Locale.ROOT), null);
	}

	/**
	 * Extra arguments pass through unchanged; the deploy action sends key=value pairs joined by a
	 * vertical bar.
	 */
	public static void logModelOpsAction(UsageStatistics stat, String additionalArguments) {
		log(MODEL_OPS_ACTION_STRING, stat.name().toLowerCase(Locale.ROOT), additionalArguments);
	}

	public static void log(String type, String value, String arg) {
		ActionStatisticsCollector.getInstance().log(type, value, arg);
	}

}
