/*
 * Declares a suggestion source that lists items, maps stored values to display text, and reloads
 * with progress reporting.
 */
package com.solrevex.extension.mozenda.parameter;

import com.solrevex.tools.ProgressListener;

import java.util.List;

public interface UpdatableComboProvider {

    List<String> getSuggestedItems();

    String getDisplayValue(String storedValue);

    void refresh(ProgressListener listener);

    boolean isLoaded();

}
