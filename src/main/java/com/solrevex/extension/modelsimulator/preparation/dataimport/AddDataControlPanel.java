package com.solrevex.extension.modelsimulator.preparation.dataimport;

import com.solrevex.extension.modelsimulator.ui.recent.RecentDataListPanel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

/**
 * The left bar of the import view: the recently used data sets, which open in the import view on a click.
 */
public class AddDataControlPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final RecentDataListPanel recentDataListPanel;

	AddDataControlPanel(AddDataPanel addDataPanel) {
		super(new BorderLayout());
		setBackground(Color.WHITE);
		recentDataListPanel = new RecentDataListPanel(addDataPanel, Color.WHITE, true);
		add(recentDataListPanel, BorderLayout.CENTER);
	}

	RecentDataListPanel getRecentDataListPanel() {
		return recentDataListPanel;
	}
}
