/*
 * Draws each DataPath entry of the data sets list by reusing this one panel for every cell. The
 * constructor builds a stack of name, location, row, column and last-change labels once.
 * getListCellRendererComponent refills them for the entry being painted and picks the left-edge
 * border from the selection state and the hovered index held by the owning DataSetsPanel.
 * getPreferredSize adds an estimated height for wrapped text, but only on its first call, which
 * the firstRendering flag tracks.
 */
package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.FormatTools;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

/**
 * This is a renderer for the entries in the data sets list.
 *
 */
public class DataSetsListRenderer extends JPanel implements ListCellRenderer<DataPath> {

	private static final long serialVersionUID = -413433461647401846L;

	/**
	 * The three borders differ only in the colour of the 6px left stripe, and each has a 3px gap
	 * before the content; the renderer swaps between them per cell instead of building new borders
	 * on every paint.
	 */
	private static final Border SELECTION_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 6, 0, 0, ChartTools.HIGHLIGHT_COLOR), BorderFactory.createEmptyBorder(0, 3, 0, 0));
	private static final Border NORMAL_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 6, 0, 0, ChartTools.TABLE_ALTERNATIVE1_COLOR), BorderFactory.createEmptyBorder(0, 3, 0, 0));
	private static final Border HOVERED_BORDER = BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 6, 0, 0, ChartTools.NORMAL_COLOR), BorderFactory.createEmptyBorder(0, 3, 0, 0));

	private JPanel contentPanel;
	private JTextArea nameLabel;
	private JTextArea locationLabel;
	private JLabel rowsLabel;
	private JLabel columnsLabel;
	private JLabel lastStepInHistory;
	private DataSetsPanel dataSetsPanel;

	/**
	 * Cleared by the first getPreferredSize call, so the extra wrap height is estimated only once
	 * for this renderer instance, and later calls return the plain layout size even for long
	 * names.
	 */
	private boolean firstRendering = true;

	/**
	 * construct the element renderer
	 *
	 * @param dataSetsPanel
	 *            the dataSetsPanel of this renderer
	 */
	DataSetsListRenderer(DataSetsPanel dataSetsPanel) {
		// Kept only to read the hovered index while painting, so hover highlighting follows the
		// mouse tracking done in DataSetsPanel.
		this.dataSetsPanel = dataSetsPanel;
		initGUI();
	}

	/**
	 * creates the UI of the renderer
	 */
	private void initGUI() {
		// The empty top and bottom border puts 12px of space between neighbouring entries in the
		// list.
		setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 0));
		setLayout(new BorderLayout());
		contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBorder(NORMAL_BORDER);
		add(contentPanel, BorderLayout.CENTER);

		nameLabel = createWrappableLabel();
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 18f));
		locationLabel = createWrappableLabel();
		locationLabel.setFont(locationLabel.getFont().deriveFont(Font.PLAIN, 11f));
		rowsLabel = createLabel();
		columnsLabel = createLabel();
		lastStepInHistory = new JLabel();
		lastStepInHistory.setFont(lastStepInHistory.getFont().deriveFont(Font.PLAIN, 11f));
		lastStepInHistory.setForeground(ChartTools.NEUTRAL3_COLOR);
		lastStepInHistory.setBackground(getBackground());
		lastStepInHistory.setBorder(null);
		lastStepInHistory.setOpaque(false);

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		// REMAINDER gives each added component its own row, so the labels stack vertically in the
		// order they are added below.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(5, 3, 0, 5);
		contentPanel.add(nameLabel, c);
		contentPanel.add(locationLabel, c);
		contentPanel.add(rowsLabel, c);
		contentPanel.add(columnsLabel, c);
		contentPanel.add(lastStepInHistory, c);
		// The 5px strut after the last label keeps some space under the last-change line inside
		// the striped border.
		contentPanel.add(Box.createVerticalStrut(5), c);
	}

	/**
	 * create a new label.
	 */
	private JLabel createLabel() {
		JLabel label = new JLabel();
		label.setFont(label.getFont().deriveFont(Font.PLAIN, 11f));
		label.setForeground(ChartTools.NEUTRAL3_COLOR);
		label.setBackground(getBackground());
		label.setBorder(null);
		label.setOpaque(false);
		return label;
	}

	/**
	 * creates a text area that is used instead of a label to allow for wrapping
	 */
	private JTextArea createWrappableLabel() {
		JTextArea wrappableLabel = new JTextArea();
		wrappableLabel.setLineWrap(true);
		wrappableLabel.setWrapStyleWord(true);
		wrappableLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
		wrappableLabel.setBackground(getBackground());
		wrappableLabel.setBorder(null);
		wrappableLabel.setEditable(false);
		wrappableLabel.setOpaque(false);
		return wrappableLabel;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension superSize = super.getPreferredSize();
		// on the first rendering, estimate extra height for wrapped name and location lines
		int addNameRows = 0;
		int addLocRows = 0;
		if (firstRendering) {
			// Integer division counts one extra line per 25 name characters and per 45 location
			// characters. A 60-character name gives 2 × 28 = 56px and a 100-character location
			// gives 2 × 16 = 32px, so the height grows by 88px; names shorter than 25 characters
			// add nothing.
			addNameRows = nameLabel.getText().length() / 25;
			addLocRows = locationLabel.getText().length() / 45;
			firstRendering = false;
		}
		return new Dimension(superSize.width, superSize.height + (addNameRows * 28) + (addLocRows * 16));
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends DataPath> list, DataPath value, int index, boolean isSelected, boolean cellHasFocus) {
		nameLabel.setText(value.getDataName());
		// The location text is chosen in order: the repository location, then the operator name
		// from the last port identifier, then the operator that owns the last port, and finally
		// the generic unknown label.
		if (value.getRepositoryLocation() != null) {
			locationLabel.setText(value.getRepositoryLocation().getAbsoluteLocation());
		} else if (value.getLastPortIdentifier() != null) {
			locationLabel.setText(I18N.getGUILabel("turbo_prep.data_sets_list.location.label", value.getLastPortIdentifier().getOperatorName()));
		} else if (value.getLastPort() != null) {
			locationLabel.setText(I18N.getGUILabel("turbo_prep.data_sets_list.location.label", value.getLastPort().getPorts().getOwner().getOperator().getName()));
		} else {
			locationLabel.setText(I18N.getGUILabel("turbo_prep.data_sets_list.location.unknown.label"));
		}
		// Without a current example set, the row and column counts are shown as "?" rather than
		// left empty.
		if (value.getCurrentExampleSet() != null) {
			rowsLabel.setText(I18N.getGUILabel("turbo_prep.data_sets_list.rows.label", FormatTools.formatInt(value.getCurrentExampleSet().size())));
			columnsLabel.setText(I18N.getGUILabel("turbo_prep.data_sets_list.columns.label", FormatTools.formatInt(value.getCurrentExampleSet().getAttributes().allSize())));
		} else {
			rowsLabel.setText(I18N.getGUILabel("turbo_prep.data_sets_list.rows.label", "?"));
			columnsLabel.setText(I18N.getGUILabel("turbo_prep.data_sets_list.columns.label", "?"));
		}
		DataPathOperator lastTransformation = null;
		if (!value.getAllTransformations().isEmpty()) {
			// The last element of the transformation list is taken as the latest change; with an
			// empty list the label shows "None".
			lastTransformation = value.getAllTransformations().get(value.getAllTransformations().size() - 1);
		}
		if (lastTransformation != null) {
			lastStepInHistory.setText(I18N.getGUILabel("turbo_prep.data_sets_list.last_change.label", lastTransformation.getAnnotation()));
		} else {
			lastStepInHistory.setText(I18N.getGUILabel("turbo_prep.data_sets_list.last_change.label", "None"));
		}
		// Selection takes precedence over hover, so a selected entry keeps the highlight border
		// and highlight name colour even while the mouse is over it.
		if (isSelected) {
			nameLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
			contentPanel.setBorder(SELECTION_BORDER);
		} else {
			nameLabel.setForeground(ChartTools.NEUTRAL3_COLOR);
			if (dataSetsPanel.getHoveredIndex() == index) {
				contentPanel.setBorder(HOVERED_BORDER);
			} else {
				contentPanel.setBorder(NORMAL_BORDER);
			}
		}
		// The same panel is returned for every cell, so each branch above must set every label
		// text, the name colour and the border; otherwise values from the previously painted entry
		// would show through.
		return this;
	}
}
