package com.solrevex.extension.interactivity.gui.wizard.components;

/**
 * A listener interface for handling task selection events. Implementations of this interface can be registered to receive notifications
 * when a target task is selected.
 *
 * <p>This interface defines a single method {@link #handleTargetSelection(TaskPanel.TaskType)} that must be implemented to respond
 * to task selection events.</p>
 *
 * <p>Example usage:</p>
 * <pre>
 *     TaskListener listener = new TaskListener() {
 *         public void handleTargetSelection(TaskPanel.TaskType taskType) {
 *             // Handle the selected task
 *         }
 *     };
 * </pre>
 */
public interface TaskListener {

	/**
	 * Handles the selection of a target task.
	 *
	 * @param taskType The type of task that has been selected.
	 */
	void handleTargetSelection(TaskPanel.TaskType taskType);

}
