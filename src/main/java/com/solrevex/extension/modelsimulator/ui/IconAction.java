package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.tools.Tools;

import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Action with a name and icons for the different button states.
 *
 */
public abstract class IconAction extends AbstractAction {

	/** The normal icon. */
	private Icon normalIcon;
	/** The icon for highlighting the action, e.g. when the mouse hovers over the button. */
	private Icon highlightIcon;
	/** The icon to use when the button is disabled. */
	private Icon disabledIcon;
	/** The icon for a whiteout-effect. */
	private Icon whiteIcon;

	/**
	 * Creates an action with a name and icon.
	 *
	 * @param name
	 * 		the name of the action to appear on the button
	 * @param normalName
	 * 		the name of the picture stored in the resource folder for the normal icon
	 * @param highlightName
	 * 		the name of the picture stored in the resource folder for the icon when the button is highlighted but not disabled
	 * @param disabledName
	 * 		the name of the picture stored in the resource folder for the icon when the button is disabled
	 * @param whiteName
	 * 		the name of the picture stored in the resource folder for the icon when a whiteout effect is used for the button
	 */
	public IconAction(String name, String normalName, String highlightName, String disabledName, String whiteName) {
		// The name becomes the action's NAME value and is shown as the button text.
		super(name);
		// All four icons are loaded once, at construction; later state changes only choose between
		// them.
		normalIcon = generateIcon(normalName);
		highlightIcon = generateIcon(highlightName);
		disabledIcon = generateIcon(disabledName);
		whiteIcon = generateIcon(whiteName);
	}

	/**
	 * Generates an icon using the {@code iconName} pointing to the resource map of TurboPrep.
	 *
	 * @param iconName
	 * 		the name of the icon file to create the icon from
	 * @return the icon
	 */
	private Icon generateIcon(String iconName) {
		// Icon names are resolved relative to this fixed turbo_prep resource folder, so every name
		// must be a file inside it.
		URL imageURL = Tools.getResource(IconAction.class.getClassLoader(), "com/solrevex/extension/modelsimulator/resources/turbo_prep/", iconName);
		// The resolved URL is used as is; there is no fallback icon.
		return new ImageIcon(imageURL);
	}

	/**
	 * Gets the normal icon.
	 *
	 * @return the normal icon
	 */
	public Icon getNormalIcon() {
		return normalIcon;
	}

	/**
	 * Gets the highlight icon for when the button is highlighted but not disabled.
	 *
	 * @return the icon
	 */
	public Icon getHighlightIcon() {
		return highlightIcon;
	}

	/**
	 * Gets the icon for a disabled button.
	 *
	 * @return the icon
	 */
	public Icon getDisabledIcon() {
		return disabledIcon;
	}

	/**
	 * Gets the icon for a whiteout-effect.
	 *
	 * @return the icon
	 */
	public Icon getWhiteIcon() {
		return whiteIcon;
	}
}
