/*
 * Lays out titles, an optional info line and switches in one GridBagLayout column, each row ending
 * in horizontal glue so its component keeps its preferred width on the left. All add methods share
 * one constraints object, and each sets the fields it needs before adding. Added switches are also
 * kept in a list that isOneModelSelected and updateSwitches walk.
 */
package com.solrevex.extension.modelsimulator.ui.switches;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;
import com.solrevex.extension.modelsimulator.tools.ChartTools;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A column of switches under optional titles. The switches keep their insertion order, which
 * becomes the order of the model types handed to the process model.
 */
public class SwitchPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final GridBagConstraints constraints = new GridBagConstraints();
	private final List<SwitchComponent> allSwitches = new LinkedList<>();
	private final JLabel infoLabel = new JLabel();
	/**
	 * Preferred width in pixels; any value of 0 or less leaves the layout's own width.
	 */
	private int width = -1;

	public SwitchPanel() {
		setLayout(new GridBagLayout());
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.WEST;
		infoLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
		infoLabel.setVisible(false);
	}

	public SwitchPanel(String title) {
		this();
		addTitle(title);
	}

	public void addTitle(String title) {
		JLabel titleLabel = new JLabel("<html><h1 color=\"" + ChartTools.NEUTRAL2_COLOR_HEX + "\" style=\"font-size:20px\">" + title + "</h1></html>");
		addRow(titleLabel);
		// The info label has a parent only once it is added, so it sits under the first title and
		// later titles do not move it.
		if (infoLabel.getParent() == null) {
			addRow(infoLabel);
		}
	}

	public void addSwitch(SwitchComponent switchToAdd) {
		addRow(switchToAdd);
		constraints.weightx = 1.0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		add(Box.createVerticalStrut(20), constraints);
		allSwitches.add(switchToAdd);
	}

	/** Must be the last call: the filler takes the extra height. */
	public void addVerticalFiller() {
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		add(Box.createVerticalGlue(), constraints);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension size = super.getPreferredSize();
		// For example, setWidth(300) with a layout size of 250 by 400 gives 300 by 400; the height
		// always comes from the layout.
		return width > 0 ? new Dimension(width, size.height) : size;
	}

	/** Shows the text under the title; null hides it. */
	public void showInfoText(String text) {
		infoLabel.setText(text == null ? "" : "<html>" + text + "</html>");
		infoLabel.setVisible(text != null);
		revalidate();
	}

	/**
	 * True as soon as any switch is selected; false when none is or the panel has no switches.
	 */
	public boolean isOneModelSelected() {
		for (SwitchComponent switchComponent : allSwitches) {
			if (switchComponent.isSelected()) {
				return true;
			}
		}
		return false;
	}

	/** Clears the switches' errors and sets their state from the process model. */
	public void updateSwitches(ModelWizardProcessModel processModel) {
		for (SwitchComponent switchComponent : allSwitches) {
			switchComponent.clearErrorLabel();
			switchComponent.initializeSelectionState(processModel);
		}
	}

	public List<SwitchComponent> getAllSwitches() {
		// Returns the panel's own list, not a copy, so changes by a caller change what the other
		// methods see.
		return allSwitches;
	}

	private void addRow(java.awt.Component component) {
		constraints.weightx = 0;
		constraints.weighty = 0;
		// RELATIVE makes the component the next-to-last cell of its row, and the REMAINDER glue
		// with weight 1 ends the row and takes all spare width.
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		add(component, constraints);
		constraints.weightx = 1.0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		add(Box.createHorizontalGlue(), constraints);
	}
}
