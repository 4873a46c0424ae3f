package com.solrevex.extension.modelsimulator.ui;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JToggleButton;

/**
 * A toggle button that shows its action's icon only (the highlighted icon while selected, the disabled icon while
 * disabled), with the action's name as its tool tip.
 */
public class WebIconToggleButton extends JToggleButton {

	private static final long serialVersionUID = 1L;

	public WebIconToggleButton(Action action) {
		super(action);
		setHideActionText(true);
		setToolTipText((String) action.getValue(Action.NAME));
		setContentAreaFilled(false);
		setFocusPainted(false);
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		setBackground(Color.WHITE);
		if (action instanceof IconAction) {
			IconAction iconAction = (IconAction) action;
			setIcon(iconAction.getNormalIcon());
			setSelectedIcon(iconAction.getHighlightIcon());
			setRolloverIcon(iconAction.getHighlightIcon());
			setDisabledIcon(iconAction.getDisabledIcon());
		}
	}
}
