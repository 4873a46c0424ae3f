package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.extension.modelsimulator.ui.ActionBar;

import java.awt.Component;

/**
 * A view of Turbo Prep: what the {@link MainView} shows in its center, on its left and as its action bar.
 */
public interface ViewProvider {

	Component getMainComponent();

	Component getLeftBarComponent();

	ActionBar getActionBar();

	/** Frees what the view holds when another view is shown. */
	void cleanUp();
}
