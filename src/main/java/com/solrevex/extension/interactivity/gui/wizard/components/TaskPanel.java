package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A customizable JPanel used to represent a task in the GUI. Each TaskPanel displays a header, an introduction, and
 * can be selected or deselected. It also supports handling task selection events via a {@link TaskListener}.
 *
 * <p>Releasing the mouse on an enabled {@link TaskPanel} notifies its listener with the panel's task type.</p>
 */
public class TaskPanel extends JPanel {

	/**
	 * Enum representing different types of tasks that can be selected in the panel.
	 */
	public enum TaskType {
		/**
		 * Labels are resolved once, when the enum is initialised, so toString keeps returning that
		 * text.
		 */
		DECISION_TREE(WizardTools.createGUILabel("task.decision_tree.name")), // Represents a decision tree task
		STRATEGY_TREE(WizardTools.createGUILabel("task.strategy_tree.name")); // Represents a strategy tree task

		private final String name; // The name of the task type

		TaskType(final String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private JLabel headerLabel; // The header label displaying the task title
	private boolean selected; // Indicates whether the task is currently selected
	private RoundedCornerBorder roundedCornerBorder; // The border with rounded corners around the panel
	private TaskListener taskListener; // Listener to handle task selection events

	/**
	 * Constructs a TaskPanel with the specified header, introduction, listener, and task type.
	 *
	 * @param header      The title or header of the task panel.
	 * @param introduction The introductory text for the task.
	 * @param listener    The listener to handle task selection events.
	 * @param callbackValue The associated {@link TaskType} for this panel.
	 * @param enabled     A boolean flag indicating whether the panel is selectable and enabled.
	 */
	public TaskPanel(final String header, final String introduction, final TaskListener listener, final TaskType callbackValue, final boolean enabled) {
		initGUI(header, introduction, listener, callbackValue, enabled);
	}

	/**
	 * Returns whether the task is currently selected.
	 *
	 * @return {@code true} if the task is selected, otherwise {@code false}.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Sets the selected state of the task panel and updates the visual appearance accordingly.
	 *
	 * @param selected A boolean flag indicating whether the task should be selected or not.
	 */
	public void setSelected(boolean selected) {
		// Only restyles the panel and never notifies the listener. Callers set the selection
		// themselves after handling the event.
		if (selected) {
			roundedCornerBorder.setStrokeColor(WizardTools.HIGHLIGHT_COLOR);
			roundedCornerBorder.setThickness(2);
			headerLabel.setForeground(WizardTools.HIGHLIGHT_COLOR);
			repaint();
		} else {
			roundedCornerBorder.setStrokeColor(WizardTools.NEUTRAL_LIGHT_COLOR);
			roundedCornerBorder.setThickness(1);
			headerLabel.setForeground(WizardTools.NEUTRAL_COLOR);
			repaint();
		}
		this.selected = selected;
	}

	/**
	 * Initializes the graphical user interface (GUI) for the task panel.
	 *
	 * @param header       The title of the task.
	 * @param introduction The introductory text for the task.
	 * @param listener     The listener that handles task selection events.
	 * @param callbackValue The associated {@link TaskType} for this panel.
	 * @param enabled      Indicates whether the panel is enabled for interaction.
	 */
	private void initGUI(final String header, final String introduction, final TaskListener listener, final TaskType callbackValue, final boolean enabled) {
		// Starts unselected, matching the neutral header colour and 1px border set below.
		selected = false;
		this.taskListener = listener;
		setBackground(Color.WHITE);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// Disabled panels get different border colours from the start, so they look inactive even
		// though setEnabled is never called.
		roundedCornerBorder = new RoundedCornerBorder(enabled ? WizardTools.NEUTRAL_LIGHT_COLOR : WizardTools.NEUTRAL_COLOR,
				enabled ? WizardTools.HIGHLIGHTED_BACKGROUND_LIGHT_COLOR : WizardTools.NEUTRAL_LIGHT_COLOR, 1, 30);
		setBorder(roundedCornerBorder);

		headerLabel = new JLabel(header);
		headerLabel.setForeground(WizardTools.NEUTRAL_COLOR);
		// Derived from the panel's font rather than the label's, at a fixed 18pt bold.
		headerLabel.setFont(getFont().deriveFont(Font.BOLD, 18));
		headerLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		headerLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
		add(headerLabel);

		JLabel introLabel = new JLabel(introduction);
		introLabel.setFont(getFont().deriveFont(Font.PLAIN, 12));
		introLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		introLabel.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
		add(introLabel);

		// Add mouse listener to trigger task selection
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// Uses the flag captured at construction, so a later setEnabled on the panel does
				// not change whether clicks notify. A null listener fails only when an enabled
				// panel is clicked. Releases outside the panel after pressing on it also reach
				// this handler.
				if (enabled) {
					taskListener.handleTargetSelection(callbackValue);
				}
			}
		});
	}

}
