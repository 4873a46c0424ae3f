/*
 * Names the usage events of the extension and passes each to ActionStatisticsCollector under a
 * group name. The log methods turn a constant into its lower-case name and send it with the group
 * for Auto Model, Turbo Prep, simulator or optimizer actions, plus an optional argument. The timer
 * methods start a collector timer under a fresh random identifier and return it, and the matching
 * stop method ends that timer with it. The enum holds no state; every call goes straight to the
 * collector returned by getInstance.
 */
package com.solrevex.extension.modelsimulator;

import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import org.apache.commons.lang.RandomStringUtils;

import java.util.Locale;

/**
 * This enum contains all the tracked usage statistics in the Model Simulator extension
 * There are four groups:
 *
 * - Model simulator actions
 * - Optimizer actions
 * - Auto Modeler actions
 * - Timers used to track the execution of certain subprocesses
 *
 */
public enum UsageStatistics {
    /**
     * Each constant is logged as its name in lower case, for example AM_RESULTS_STOP becomes
     * "am_results_stop". Renaming a constant therefore changes the recorded key.
     */
    AM_SELECT_DATA_IMPORT,
    AM_SELECT_DATA_NEXT,
    AM_DEFINE_TASK_PREDICT_SELECTED,
    AM_DEFINE_TASK_CLUSTERING_SELECTED,
    AM_DEFINE_TASK_OUTLIER_SELECTED,
    AM_DEFINE_TASK_BACK,
    AM_DEFINE_TASK_NEXT,
    AM_PREPARE_TARGET_MAP_CLASSES,
    AM_PREPARE_TARGET_DISCRETIZE,
    AM_PREPARE_TARGET_NUMBER_OF_BINS,
    AM_PREPARE_TARGET_CLASS_OF_INTEREST_CHANGED,
    AM_PREPARE_TARGET_BACK,
    AM_PREPARE_TARGET_NEXT,
    AM_SELECT_INPUTS_DESELECT_RED,
    AM_SELECT_INPUTS_DESELECT_YELLOW,
    AM_SELECT_INPUTS_SELECT_ALL,
    AM_SELECT_INPUTS_DESELECT_ALL,
    AM_SELECT_INPUTS_ROW_SELECTED,
    AM_SELECT_INPUTS_BACK,
    AM_SELECT_INPUTS_NEXT,
    AM_SELECT_MODELS_MODEL_SELECTED,
    AM_SELECT_MODELS_CHECKBOX_SELECTED,
    AM_SELECT_MODELS_BACK,
    AM_SELECT_MODELS_RUN,
    AM_RUN_PARAMETER,
    AM_RESULTS_RESULT_SELECTED,
    AM_RESULTS_OPEN_PROCESS,
    AM_RESULTS_STOP,
    AM_RESULTS_EXCEPTION,
    AM_RESULTS_BACK,
    /**
     * Nothing ties a constant to a group: the log method the caller picks sets the group, so a
     * SIMULATOR_ constant passed to logAutoModelAction is recorded under auto_model_action.
     */
    SIMULATOR_COMBOBOX_CHANGED,
    SIMULATOR_SLIDER_CHANGED,
    SIMULATOR_OPTIMIZER_STARTED,
    OPTIMIZER_DEFINE_TARGETS_COMBOBOX_CHANGED,
    OPTIMIZER_DEFINE_TARGETS_SPECIFIC_VALUE_CHANGED,
    OPTIMIZER_DEFINE_TARGETS_NEXT,
    OPTIMIZER_DEFINE_CONSTRAINTS_COMBOBOX_CHANGED,
    OPTIMIZER_DEFINE_CONSTRAINTS_CHECKBOX_CHANGED,
    OPTIMIZER_DEFINE_CONSTRAINTS_CONSTANT_ADDED,
    OPTIMIZER_DEFINE_CONSTRAINTS_CONSTANT_DELETED,
    OPTIMIZER_DEFINE_CONSTRAINTS_BACK,
    OPTIMIZER_DEFINE_CONSTRAINTS_NEXT,
    OPTIMIZER_OPTIMIZATION_PARAMETERS_LIMIT_SELECTED,
    OPTIMIZER_OPTIMIZATION_PARAMETERS_BACK,
    OPTIMIZER_OPTIMIZATION_PARAMETERS_RUN,
    AM_FEATURE_ENGINEERING_ACCURACY_BALANCE,
    AM_FEATURE_ENGINEERING_EXTRACT_DATE_NUMBERS,
    AM_FEATURE_ENGINEERING_EXTRACT_TEXT_FEATURES,
    AM_FEATURE_ENGINEERING_FUNCTION_COMPLEXITY,
    AM_FEATURE_ENGINEERING_GENERATION,
    AM_FEATURE_ENGINEERING_REMOVE_TOO_MANY_VALUES,
    AM_FEATURE_ENGINEERING_SELECTION,
    AM_LOAD_PREVIOUS_RESULT,
    AM_RESULTS_EXPORT,
    /**
     * Logged by the output port's Auto Model action once the port's data has been opened in Auto
     * Model.
     */
    AM_RESULT_ACTION,
    AM_RUN_FINISHED_PARAMETER,
    AM_RUN_STOPPED_PARAMETER,
    SELECTED_EXPORT_TYPE,
    TP_AUTO_CLEANSING_CHANGE_TYPES_BACK,
    TP_AUTO_CLEANSING_CHANGE_TYPES_NEXT,
    TP_AUTO_CLEANSING_DEFINE_TARGET_NEXT,
    TP_AUTO_CLEANSING_HANDLE_NUMERIC_BACK,
    TP_AUTO_CLEANSING_HANDLE_NUMERIC_NEXT,
    TP_AUTO_CLEANSING_IMPROVE_QUALITY_BACK,
    TP_AUTO_CLEANSING_IMPROVE_QUALITY_NEXT,
    TP_AUTO_CLEANSING_OPEN,
    TP_AUTO_CLEANSING_SUMMARY_BACK,
    TP_AUTO_CLEANSING_SUMMARY_COMMIT,
    TP_EXPORT_ACTION,
    TP_GENERATE_CANCEL,
    TP_GENERATE_CLEAR_ALL,
    TP_GENERATE_COMMIT,
    TP_GENERATE_UPDATE_PREVIEW,
    TP_HELP_OPEN,
    /**
     * Logged by the repository tree's Turbo Prep action each time an entry with a location is
     * opened.
     */
    TP_LOAD_DATA,
    TP_LOAD_DATA_OPEN,
    TP_MERGE_ADD_JOIN_KEYS,
    TP_MERGE_CANCEL,
    TP_MERGE_CHANGE_TYPE,
    TP_MERGE_COMMIT,
    TP_MERGE_UPDATE_PREVIEW,
    TP_PORT_ACTION,
    TP_RESULT_ACTION,
    TP_STANDARD_DATA_CHARTS,
    TP_STANDARD_DATA_COPY,
    TP_STANDARD_DATA_EXPORT,
    TP_STANDARD_DATA_HISTORY,
    TP_STANDARD_DATA_MODEL,
    TP_STANDARD_DATA_PROCESS,
    TP_STANDARD_DATA_REMOVE,
    TP_STANDARD_DATA_REMOVE_ALL,
    TP_STANDARD_DATA_RENAME,
    TP_STANDARD_DATA_ROLLBACK_CANCEL,
    TP_STANDARD_DATA_ROLLBACK_COMMIT,
    TP_STANDARD_DATA_ROLLBACK_COPY,
    TP_TEMPORARY_REPOSITORY_CREATE,
    TP_TRANSFORMATION_ACTION_APPLY,
    TP_TRANSFORMATION_ACTION_APPLY_PARAMETER,
    TP_TRANSFORMATION_ACTION_OPEN,
    TP_TRANSFORMATION_CANCEL,
    TP_TRANSFORMATION_COMMIT,
    TP_TRANSFORMATION_HISTORY,
    TP_TRANSFORMATION_ROLLBACK_CANCEL,
    /**
     * Only a constant's name reaches the collector, never its ordinal, so a new constant can go
     * anywhere in the list.
     */
    TP_TRANSFORMATION_ROLLBACK_COMMIT;

    // group names
    private static final String SIMULATOR_ACTION_STRING = "model_simulator_action";
    /**
     * These strings are the group keys the collector records; changing one changes the key under
     * which all of its events are stored.
     */
    private static final String OPTIMIZER_ACTION_STRING = "ms_optimizer_action";
    private static final String AM_ACTION_STRING = "auto_model_action";
    private static final String TP_ACTION_STRING = "turbo_prep_action";
    /**
     * The two timer groups are used only by the timer methods below, each paired there with its
     * own fixed timer name.
     */
    private static final String AM_TIMER_STRING = "auto_model_timer";
    private static final String OPTIMIZER_TIMER_STRING = "ms_optimizer_timer";

    /**
     * Example: logAutoModelAction(AM_RESULTS_STOP) ends as log("auto_model_action",
     * "am_results_stop", null).
     */
    public static void logAutoModelAction(UsageStatistics stat) {
        log(AM_ACTION_STRING, stat.name().toLowerCase(Locale.ROOT), null);
    }

    public static void logAutoModelAction(UsageStatistics stat, String additionalArguments) {
        log(AM_ACTION_STRING, stat.name().toLowerCase(Locale.ROOT), additionalArguments);
    }

    public static void logTurboPrepAction(UsageStatistics stat) {
        log(TP_ACTION_STRING, stat.name().toLowerCase(Locale.ROOT), null);
    }

    /**
     * Example: logTurboPrepAction(TP_MERGE_COMMIT, arg) records group turbo_prep_action and value
     * tp_merge_commit, with arg passed on unchanged.
     */
    public static void logTurboPrepAction(UsageStatistics stat, String additionalArguments) {
        log(TP_ACTION_STRING, stat.name().toLowerCase(Locale.ROOT), additionalArguments);
    }

    /**
     * Example: logSimulatorAction(SIMULATOR_SLIDER_CHANGED) records group model_simulator_action
     * and value simulator_slider_changed.
     */
    public static void logSimulatorAction(UsageStatistics stat) {
        log(SIMULATOR_ACTION_STRING, stat.name().toLowerCase(Locale.ROOT), null);
    }

    public static void logSimulatorAction(UsageStatistics stat, String additionalArguments) {
        log(SIMULATOR_ACTION_STRING, stat.name().toLowerCase(Locale.ROOT), additionalArguments);
    }

    /**
     * Optimizer events go to ms_optimizer_action, a separate group from the simulator's
     * model_simulator_action.
     */
    public static void logOptimizerAction(UsageStatistics stat) {
        log(OPTIMIZER_ACTION_STRING, stat.name().toLowerCase(Locale.ROOT), null);
    }

    public static void logOptimizerAction(UsageStatistics stat, String additionalArguments) {
        log(OPTIMIZER_ACTION_STRING, stat.name().toLowerCase(Locale.ROOT), additionalArguments);
    }

    public static Object startAutoModelTimer() {
        // A random 64-character identifier pairs this start with its later stop. The caller must
        // keep the returned object and hand it to stopAutoModelTimer.
        String identifier = RandomStringUtils.randomAlphanumeric(64);
        // Starts a timer in the auto_model_timer group named total_process_execution_timer, with
        // no further argument.
        ActionStatisticsCollector.getInstance().startTimer(identifier, AM_TIMER_STRING, "total_process_execution_timer", null);
        // Typed as Object; callers only hold it and pass it back unchanged.
        return identifier;
    }

    /**
     * Expects the exact object returned by startAutoModelTimer.
     */
    public static void stopAutoModelTimer(Object identifier) {
        // Only the identifier reaches the collector, so both stop methods behave the same; the
        // group of the timer was fixed when it started.
        ActionStatisticsCollector.getInstance().stopTimer(identifier);
    }

    public static Object startOptimizerTimer() {
        // Same pairing rule as the auto model timer, with the object going to stopOptimizerTimer.
        String identifier = RandomStringUtils.randomAlphanumeric(64);
        // Starts a timer in the ms_optimizer_timer group named optimization_run_timer, with no
        // further argument.
        ActionStatisticsCollector.getInstance().startTimer(identifier, OPTIMIZER_TIMER_STRING, "optimization_run_timer", null);
        return identifier;
    }

    public static void stopOptimizerTimer(Object identifier) {
        ActionStatisticsCollector.getInstance().stopTimer(identifier);
    }

    /**
     * arg may be null; the one-argument overloads always pass null.
     */
    public static void log(String type, String value, String arg) {
        // All logged events of this enum pass through this one call, which can also be used
        // directly with any type and value strings.
        ActionStatisticsCollector.getInstance().log(type, value, arg);
    }
}
