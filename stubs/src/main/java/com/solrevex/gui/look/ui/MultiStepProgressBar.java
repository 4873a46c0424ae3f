// Stand-in for the SolreVex Studio core: the wizard's step bar; one label per step, the current one highlighted.
package com.solrevex.gui.look.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class MultiStepProgressBar extends JPanel {

	private static final long serialVersionUID = 1L;

	private final String[] stepNames;
	private final JLabel[] labels;
	private final Color highlight;
	private int currentStep;
	private int subprocessSteps;
	private int subprocessStep;
	private int subprocessTarget = -1;

	public MultiStepProgressBar(String[] stepNames, Color highlight) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.stepNames = stepNames;
		this.highlight = highlight;
		labels = new JLabel[stepNames.length];
		for (int i = 0; i < stepNames.length; i++) {
			labels[i] = new JLabel(stepNames[i]);
			labels[i].setOpaque(true);
			add(labels[i]);
		}
		setCurrentStep(0);
	}

	public int getIndexForName(String name) {
		return Arrays.asList(stepNames).indexOf(name);
	}

	public void setCurrentStep(int step) {
		currentStep = step;
		subprocessTarget = -1;
		for (int i = 0; i < labels.length; i++) {
			labels[i].setBackground(i == step ? highlight : getBackground());
		}
	}

	public void setCurrentStep(String name) {
		setCurrentStep(getIndexForName(name));
	}

	/** Moves to the named step; the flag tells whether the steps after it stay reachable (not tracked here). */
	public void setCurrentStep(String name, boolean keepLaterSteps) {
		setCurrentStep(name);
	}

	public int getCurrentStep() {
		return currentStep;
	}

	/** A subprocess of the given number of steps that ends at the target step. */
	public void startSubprocess(int steps, int targetStep) {
		subprocessSteps = steps;
		subprocessStep = 0;
		subprocessTarget = targetStep;
	}

	public void startIndeterminateSubprocess(int targetStep) {
		startSubprocess(-1, targetStep);
	}

	public void setSubprocessStep(int step) {
		subprocessStep = step;
		if (subprocessTarget >= 0 && subprocessTarget < labels.length) {
			labels[subprocessTarget].setText(stepNames[subprocessTarget]
					+ (subprocessSteps > 0 ? " (" + step + "/" + subprocessSteps + ")" : ""));
		}
	}

	public int getSubprocessStep() {
		return subprocessStep;
	}
}
