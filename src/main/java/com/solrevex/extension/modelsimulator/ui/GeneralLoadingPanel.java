/*
 * Shows a bold, centred title above a progress bar, and the bar starts out indeterminate. For
 * counted progress, call setDeterminate first to set the range 0 to n and reset the value to 0.
 * Then setDeterminateStep moves the bar, and setDeterminateFinished fills it to the maximum.
 */
package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A centred title over a progress bar that either runs indeterminately or counts the steps done.
 */
public class GeneralLoadingPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel titleLabel = new JLabel("", JLabel.CENTER);
	private final JProgressBar progressBar = new JProgressBar();

	public GeneralLoadingPanel() {
		this(Color.WHITE);
	}

	public GeneralLoadingPanel(Color background) {
		super(new GridBagLayout());
		setBackground(background);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 24f));
		titleLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		GridBagConstraints c = new GridBagConstraints();
		// REMAINDER ends the row after each component, so the title stacks above the bar and both
		// stretch to the same width.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(titleLabel, c);
		add(progressBar, c);
		setIndeterminate(true);
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public String getTitle() {
		return titleLabel.getText();
	}

	public void setIndeterminate(boolean indeterminate) {
		progressBar.setIndeterminate(indeterminate);
	}

	/**
	 * With 4 steps, setDeterminateStep(2) shows the bar half full.
	 */
	public void setDeterminate(int numberOfSteps) {
		progressBar.setIndeterminate(false);
		progressBar.setMinimum(0);
		progressBar.setMaximum(numberOfSteps);
		progressBar.setValue(0);
	}

	public void setDeterminateStep(int step) {
		progressBar.setValue(step);
	}

	public void setDeterminateFinished() {
		progressBar.setValue(progressBar.getMaximum());
	}
}
