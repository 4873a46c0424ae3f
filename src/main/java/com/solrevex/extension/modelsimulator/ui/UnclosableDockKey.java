package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.gui.tools.ResourceDockKey;

/**
 * The dock key of a perspective's only view, which cannot be closed, floated or hidden.
 */
public class UnclosableDockKey extends ResourceDockKey {

	public UnclosableDockKey(String resourceKey) {
		super(resourceKey);
		setCloseEnabled(false);
		setFloatEnabled(false);
		setAutoHideEnabled(false);
	}
}
