/*
 * Declares two discretization types, BINNING and FREQUENCY.
 */
package com.solrevex.extension.interactivity.gui.wizard.tools;

/**
 * Discretization types.
 *
 */
public enum DiscretizationType {

	BINNING,
	FREQUENCY;

}
