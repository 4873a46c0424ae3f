package com.solrevex.extension.modelsimulator.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;

/**
 * A bar of action buttons: those of the left segment start at the left, those of the right segment at the right,
 * those of the "more" segment are offered by a "More" button at the far right. Actions are known by their keys.
 * Where the bar is narrower than its collapse width, the buttons show their icons only.
 */
public class ActionBar extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final int GROUP_GAP = 20;

	/** Where an action is placed on the bar. */
	public enum Segment {
		LEFT, RIGHT, MORE
	}

	private final int collapseWidth;
	private final JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
	private final JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
	private final MoreAction moreAction = new MoreAction();
	private final WebButton moreButton = new WebButton(moreAction);
	private final Map<String, Action> actions = new LinkedHashMap<>();
	private final Map<String, WebButton> buttons = new LinkedHashMap<>();

	/** A bar whose buttons always show their texts. */
	public ActionBar() {
		this(0);
	}

	/** A bar whose buttons show their icons only where it is narrower than the given width. */
	public ActionBar(int collapseWidth) {
		this.collapseWidth = collapseWidth;
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		leftPanel.setOpaque(false);
		rightPanel.setOpaque(false);
		add(leftPanel, BorderLayout.WEST);
		add(rightPanel, BorderLayout.EAST);
		moreAction.setInvoker(moreButton);
		moreButton.setVisible(false);
		rightPanel.add(moreButton);
	}

	public void addAction(String key, Action action) {
		addAction(key, action, false);
	}

	public void addAction(String key, Action action, boolean firstInGroup) {
		addAction(key, action, firstInGroup, Segment.LEFT);
	}

	/** Adds the action under its key; the first of a group is set apart from the button before it. */
	public void addAction(String key, Action action, boolean firstInGroup, Segment segment) {
		actions.put(key, action);
		if (segment == Segment.MORE) {
			moreAction.addMoreAction(action);
			moreButton.setVisible(true);
			return;
		}
		WebButton button = new WebButton(action);
		buttons.put(key, button);
		JPanel panel = segment == Segment.LEFT ? leftPanel : rightPanel;
		int index = segment == Segment.LEFT ? panel.getComponentCount() : panel.getComponentCount() - 1;
		if (firstInGroup && index > 0) {
			panel.add(Box.createHorizontalStrut(GROUP_GAP), index++);
		}
		panel.add(button, index);
	}

	public void setActionEnabled(String key, boolean enabled) {
		Action action = actions.get(key);
		if (action != null) {
			action.setEnabled(enabled);
		}
	}

	public void setAllActionsEnabled(boolean enabled) {
		for (Action action : actions.values()) {
			action.setEnabled(enabled);
		}
		moreButton.setEnabled(enabled);
	}

	public boolean isActionEnabled(String key) {
		Action action = actions.get(key);
		return action != null && action.isEnabled();
	}

	/** Runs the action of the key, where it is enabled. */
	public void performAction(String key) {
		WebButton button = buttons.get(key);
		if (button != null && button.isEnabled()) {
			button.doClick();
		} else if (isActionEnabled(key)) {
			actions.get(key).actionPerformed(new java.awt.event.ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, key));
		}
	}

	/** The button of the key (null for an action of the "more" segment). */
	public WebButton getWebButton(String key) {
		return buttons.get(key);
	}

	@Override
	public void doLayout() {
		boolean collapsed = getWidth() > 0 && getWidth() < collapseWidth;
		for (WebButton button : buttons.values()) {
			button.setHideActionText(collapsed && button.getIcon() != null);
		}
		super.doLayout();
	}
}
