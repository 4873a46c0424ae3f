/*
 * Edits the key pairs of a join as rows held in three parallel lists of first-key boxes,
 * second-key boxes and remove buttons, where index i of each belongs to row i. updateDataPaths
 * resets the lists, addJoinKey appends a row, and rebuild lays out the panel again from the lists.
 * Choosing a first column refills that row's second box through updateSecondKeys, and every box
 * change or removal tells the control panel to check its enablement states; getJoinKeys reads the
 * chosen pairs.
 */
package com.solrevex.extension.modelsimulator.preparation.merge;

import com.solrevex.example.Attribute;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.statistics.MatchCalculator;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The pairs of key columns of a merge: per row a column of the first data set (with how much it looks like an id)
 * and a column of the second (with how well it matches the first; columns of another kind are offered disabled).
 */
public class JoinKeysPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final MergeControlPanel controlPanel;
	/**
	 * The three lists must be added to and removed from together, or rows mix up their parts.
	 */
	private final List<JComboBox<JoinKeyIDElement>> firstKeys = new ArrayList<>();
	private final List<JComboBox<JoinKeyMatchElement>> secondKeys = new ArrayList<>();
	private final List<JButton> removeButtons = new ArrayList<>();
	private DataPath firstDataPath;
	private DataPath secondDataPath;
	/**
	 * Kept so rows laid out later by rebuild get the same enabled state.
	 */
	private boolean allEnabled = true;

	JoinKeysPanel(MergeControlPanel controlPanel) {
		this.controlPanel = controlPanel;
		setLayout(new GridBagLayout());
		setBackground(Color.WHITE);
	}

	/** Starts again with one empty pair for the two data sets (the second may still be missing). */
	void updateDataPaths(DataPath first, DataPath second) {
		this.firstDataPath = first;
		this.secondDataPath = second;
		firstKeys.clear();
		secondKeys.clear();
		removeButtons.clear();
		// With a data set missing the lists stay empty and rebuild just clears the panel.
		if (first != null && second != null) {
			addJoinKey();
		} else {
			rebuild();
		}
	}

	/** Adds a pair of key columns: the first data set's column most like an id, its best match in the second. */
	void addJoinKey() {
		if (firstDataPath == null || secondDataPath == null) {
			return;
		}
		JComboBox<JoinKeyIDElement> first = new JComboBox<>();
		first.setRenderer(new JoinKeyIDRenderer());
		List<JoinKeyIDElement> candidates = new ArrayList<>();
		Iterator<Attribute> attributes = firstDataPath.getCurrentExampleSet().getAttributes().allAttributes();
		while (attributes.hasNext()) {
			Attribute attribute = attributes.next();
			candidates.add(new JoinKeyIDElement(attribute.getName(),
					firstDataPath.getStatistics().getQualityMeasurementsHandler().getIDNess(attribute)));
		}
		// Highest id-ness first; the first item added becomes the box's selection, so the most
		// id-like column is preselected.
		candidates.sort((a, b) -> Double.compare(b.getIdNess(), a.getIdNess()));
		candidates.forEach(first::addItem);
		JComboBox<JoinKeyMatchElement> second = new JComboBox<>();
		second.setRenderer(new JoinKeyMatchRenderer());
		// Added after the items, so filling the box does not fire it; the first fill of the second
		// box is done explicitly below.
		first.addActionListener(e -> {
			updateSecondKeys(first, second);
			controlPanel.checkEnablementStates();
		});
		second.addActionListener(e -> controlPanel.checkEnablementStates());
		JButton remove = new JButton(I18N.getGUILabel("turbo_prep.merge.action.remove.join_key"));
		remove.addActionListener(e -> {
			// Looks the row up at click time, since rows removed earlier shift the indices.
			int index = removeButtons.indexOf(remove);
			firstKeys.remove(index);
			secondKeys.remove(index);
			removeButtons.remove(index);
			rebuild();
			controlPanel.checkEnablementStates();
		});
		firstKeys.add(first);
		secondKeys.add(second);
		removeButtons.add(remove);
		updateSecondKeys(first, second);
		rebuild();
	}

	private void updateSecondKeys(JComboBox<JoinKeyIDElement> first, JComboBox<JoinKeyMatchElement> second) {
		second.removeAllItems();
		JoinKeyIDElement selected = (JoinKeyIDElement) first.getSelectedItem();
		if (selected == null) {
			return;
		}
		Attribute firstAttribute = firstDataPath.getCurrentExampleSet().getAttributes().get(selected.getKey());
		List<JoinKeyMatchElement> matches = new ArrayList<>();
		Iterator<Attribute> attributes = secondDataPath.getCurrentExampleSet().getAttributes().allAttributes();
		while (attributes.hasNext()) {
			Attribute attribute = attributes.next();
			double match = MatchCalculator.calculateMatch(firstAttribute, attribute, firstDataPath.getStatistics(),
					secondDataPath.getStatistics());
			// Only the nominal flag is compared: two non-nominal columns count as the same kind.
			boolean sameKind = firstAttribute.isNominal() == attribute.isNominal();
			matches.add(new JoinKeyMatchElement(attribute.getName(), match,
					secondDataPath.getStatistics().getQualityMeasurementsHandler().getIDNess(attribute), sameKind));
		}
		// Enabled columns come first; within each group the match sorts descending with NaN
		// counted as -1. Example: matches 0.8, NaN, 0.3 sort as 0.8, 0.3, NaN.
		matches.sort((a, b) -> a.isEnabled() != b.isEnabled() ? Boolean.compare(b.isEnabled(), a.isEnabled())
				: Double.compare(Double.isNaN(b.getMatch()) ? -1 : b.getMatch(), Double.isNaN(a.getMatch()) ? -1 : a.getMatch()));
		matches.forEach(second::addItem);
	}

	private void rebuild() {
		// Removes every child and adds the rows again in list order, so removed rows vanish and
		// the grid rows stay contiguous.
		removeAll();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 0, 2, 5);
		for (int i = 0; i < firstKeys.size(); i++) {
			c.gridy = i;
			// Both boxes share the spare width; the button gets none.
			c.weightx = 1;
			c.gridx = 0;
			add(firstKeys.get(i), c);
			c.gridx = 1;
			add(secondKeys.get(i), c);
			c.weightx = 0;
			c.gridx = 2;
			add(removeButtons.get(i), c);
		}
		setAllEnabled(allEnabled);
		revalidate();
		repaint();
	}

	void setAllEnabled(boolean enabled) {
		this.allEnabled = enabled;
		firstKeys.forEach(box -> box.setEnabled(enabled));
		secondKeys.forEach(box -> box.setEnabled(enabled));
		removeButtons.forEach(button -> button.setEnabled(enabled));
	}

	/** The chosen pairs (first column, second column) whose second column is of the first's kind. */
	List<String[]> getJoinKeys() {
		List<String[]> keys = new LinkedList<>();
		for (int i = 0; i < firstKeys.size(); i++) {
			JoinKeyIDElement first = (JoinKeyIDElement) firstKeys.get(i).getSelectedItem();
			JoinKeyMatchElement second = (JoinKeyMatchElement) secondKeys.get(i).getSelectedItem();
			// Rows with an empty box or a disabled second column, that is one of another kind, are
			// left out without notice.
			if (first != null && second != null && second.isEnabled()) {
				keys.add(new String[] { first.getKey(), second.getKey() });
			}
		}
		return keys;
	}
}
