package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;

/**
 * Aggregates multiple actions within one "More" action showing on a button.
 */
public class MoreAction extends AbstractAction {

	private static final long serialVersionUID = -1549463089426200329L;

	/** The aggregated actions. */
	private final List<Action> moreActions = new LinkedList<>();

	/**
	 * This must be set before the action fires; actionPerformed uses it without a null check.
	 */
	private WebButton invoker;

	/**
	 * Creates a "More" action.
	 */
	public MoreAction() {
		// The button label is three bullet characters; the tooltip carries the description.
		super("•••");
		putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.additional_actions.tip"));
	}

	/**
	 * Shows a popup menu with a button for each aggregated action.
	 *
	 * @param e
	 * 		the event that describes the action
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		// The menu is rebuilt on every click, so added or removed actions show up the next time it
		// opens.
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.setBackground(Color.WHITE);
		for (Action action : moreActions) {
			WebButton webButton = new WebButton(action);
			// Each entry hides the popup after its own action has run.
			webButton.addActionListener(e1 -> popupMenu.setVisible(false));
			popupMenu.add(webButton);
		}
		// The popup opens at the center of the invoking button.
		popupMenu.show(invoker, invoker.getWidth() / 2, invoker.getHeight() / 2);
	}

	/**
	 * Sets the button which displays this action.
	 *
	 * @param invoker
	 * 		the calling button
	 */
	public void setInvoker(WebButton invoker) {
		this.invoker = invoker;
	}

	/**
	 * Adds an action to the action list.
	 *
	 * @param moreAction
	 * 		the action to add
	 */
	public void addMoreAction(Action moreAction) {
		// Duplicates are ignored, judged by equals. The order of adding sets the menu order.
		if (!moreActions.contains(moreAction)) {
			moreActions.add(moreAction);
		}
	}

	/**
	 * Adds an action at a certain index to the action list
	 *
	 * @param moreAction
	 * 		the action to add
	 * @param index
	 * 		the index
	 */
	public void addMoreAction(Action moreAction, int index) {
		if (!moreActions.contains(moreAction)) {
			// The index must lie between 0 and the current size, or the list throws. A duplicate
			// is skipped before the index is checked.
			moreActions.add(index, moreAction);
		}
	}

	/**
	 * Removes an action from the action list.
	 *
	 * @param moreAction
	 * 		the action to remove
	 */
	public void removeMoreAction(Action moreAction) {
		moreActions.remove(moreAction);
	}

	/**
	 * Gets the current number of "more" actions in this action.
	 *
	 * @return the number of actions
	 */
	public int getSize() {
		return moreActions.size();
	}
}
