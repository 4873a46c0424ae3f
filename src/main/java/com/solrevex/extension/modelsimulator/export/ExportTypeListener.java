package com.solrevex.extension.modelsimulator.export;

import java.awt.event.MouseEvent;

/**
 * Told which export type the user clicked.
 */
@FunctionalInterface
public interface ExportTypeListener {

	void handleTargetSelection(ExportTypePanel.ExportTypes exportType, MouseEvent e);
}
