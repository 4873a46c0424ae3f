package com.solrevex.extension.modelsimulator.modelwizard;

/**
 * An event listener to communicate the target
 */
public interface TargetListener {

    /**
     * Receives the target communicated by the task panel
     * @param taskType Chosen target
     */
    void handleTargetSelection(TaskPanel.TaskType taskType);
}
