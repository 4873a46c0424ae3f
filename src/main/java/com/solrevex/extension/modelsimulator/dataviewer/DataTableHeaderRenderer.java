/*
 * Renders each column header of a selection data table from one set of Swing components that is
 * reused for every column. The stack is an annotation area, a distribution plot, and a header
 * panel holding a quality bar, the bold name with a sorting indicator, and the value type.
 * getTableCellRendererComponent refills these components for the given column and builds one HTML
 * tooltip from bias results, type, sort state, annotation and statistics. updateBiasDisplay
 * recomputes the potentialBiases map on a progress thread, and the render method reads that map on
 * the next paint. Because the returned panel is shared, each render call has to reset the text,
 * icons, visibility and borders it changes.
 */
package com.solrevex.extension.modelsimulator.dataviewer;

import com.solrevex.extension.interactivity.gui.wizard.components.SortingIndicator;
import com.solrevex.example.Attribute;
import com.solrevex.extension.modelsimulator.preparation.statistics.NumericalStatisticsHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.AMBiasTools;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.OntologyDisplayNames;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.ToolTipWindow;
import com.solrevex.tools.BiasExplanation;
import com.solrevex.tools.BiasTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table header renderer for the {@link SelectionDataTable}
 *
 *
 */
class DataTableHeaderRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 682888864155352944L;

	/** Warning icon that is shown if column might be biased */
	private static final ImageIcon WARNING_ICON = SwingTools.createIcon("16/sign_warning.png");

	/** The parent table */
	private SelectionDataTable dataTable;

	/** The header background color */
	private Color headerBackgroundColor;

	/** The main panel */
	private JPanel mainPanel;

	/** The header panel at the bottom of the header/renderer */
	private JPanel headerPanel;

	/** The attribute name label */
	private JLabel nameLabel;

	/** The attribute type label */
	private JLabel typeLabel;

	/** The sorting indicator */
	private SortingIndicator sortingIndicator;

	/** The quality indicator bar */
	private QualityIndicatorBar qualityIndicatorBar;

	/** The column distribution plot */
	private ColumnDistributionPlot distributionPlot;

	/** The column annotation renderer */
	private ColumnAnnotationRenderer columnAnnotationRenderer;

	/** Map potential biased attributes to their bias explanation */
	private final Map<String, BiasExplanation> potentialBiases = new ConcurrentHashMap<>();

	/**
	 * Creates the header renderer
	 *
	 * @param dataTable
	 *            the parent select data table
	 * @param headerBackGroundColor
	 *            the header background color
	 */
	DataTableHeaderRenderer(SelectionDataTable dataTable, Color headerBackGroundColor) {
		this.dataTable = dataTable;
		this.headerBackgroundColor = headerBackGroundColor;
		// initGUI must run after the background color is stored, because the main panel and the
		// distribution plot built there both take headerBackgroundColor.
		initGUI();
	}

	/**
	 * Initializes the GUI
	 */
	private void initGUI() {
		// With gridwidth REMAINDER on every add, each child of mainPanel gets its own row, so the
		// panel is a vertical stack in add order: annotation, plot, header panel.
		mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBackground(headerBackgroundColor);

		GridBagConstraints mainC = new GridBagConstraints();
		{
			mainC.fill = GridBagConstraints.BOTH;
			mainC.anchor = GridBagConstraints.NORTHWEST;
			mainC.weightx = 1.0D;
			mainC.gridwidth = GridBagConstraints.REMAINDER;
			// The annotation renderer is the only row with weighty 1, so it absorbs any extra
			// header height while the rows added after it keep their preferred height.
			mainC.weighty = 1.0D;
			mainC.insets = new Insets(0, 6, 6, 6);

			this.columnAnnotationRenderer = new ColumnAnnotationRenderer();
			mainPanel.add(columnAnnotationRenderer, mainC);

			// weighty is reset before adding the plot; leaving it at 1 would split spare height
			// between the annotation and the plot.
			mainC.weighty = 0.0D;
			mainC.insets = new Insets(0, 6, 0, 6);
			this.distributionPlot = new ColumnDistributionPlot(headerBackgroundColor);
			mainPanel.add(distributionPlot, mainC);

		}

		headerPanel = new JPanel(new GridBagLayout());

		GridBagConstraints headerC = new GridBagConstraints();
		{
			headerC.fill = GridBagConstraints.BOTH;
			headerC.weightx = 1.0D;
			headerC.weighty = 0.0D;
			headerC.anchor = GridBagConstraints.NORTHWEST;
			headerC.gridwidth = GridBagConstraints.REMAINDER;
			headerC.insets = new Insets(0, 0, 0, 0);

			// The quality bar is the first row of the header panel and uses zero insets, so it
			// spans the full header width; the rows after it get a 3 pixel side inset.
			this.qualityIndicatorBar = new QualityIndicatorBar(headerPanel);
			headerPanel.add(qualityIndicatorBar, headerC);

			headerC.insets = new Insets(0, 3, 0, 3);
			headerPanel.add(Box.createVerticalStrut(1), headerC);

			nameLabel = new JLabel();
			// Bold and one point larger than the default label font, e.g. 12 becomes 13.
			nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, nameLabel.getFont().getSize() + 1.0F));
			nameLabel.setForeground(Color.WHITE);
			nameLabel.setOpaque(false);

			headerC.weightx = 1.0D;
			// RELATIVE makes the name label fill the row up to its last cell, so the sorting
			// indicator added next with REMAINDER sits to its right on the same row.
			headerC.gridwidth = GridBagConstraints.RELATIVE;
			headerPanel.add(nameLabel, headerC);

			sortingIndicator = new SortingIndicator();
			// Weight 0 keeps the indicator at its preferred width, leaving all spare width to the
			// name label.
			headerC.weightx = 0.0D;
			headerC.gridwidth = GridBagConstraints.REMAINDER;

			headerPanel.add(sortingIndicator, headerC);

			typeLabel = new JLabel();
			// Italic and two points smaller than the default, e.g. 12 becomes 10.
			typeLabel.setFont(typeLabel.getFont().deriveFont(Font.ITALIC, typeLabel.getFont().getSize() - 2.0F));
			typeLabel.setForeground(Color.WHITE);
			typeLabel.setOpaque(false);

			headerC.weightx = 1.0D;
			headerC.gridwidth = GridBagConstraints.REMAINDER;

			headerPanel.add(typeLabel, headerC);

			// A 4 pixel strut below the type label pads the bottom of the header.
			headerPanel.add(Box.createVerticalStrut(4), headerC);

			// mainC still carries weighty 0 and REMAINDER from the plot row; only the insets are
			// cleared, so the header panel sits below the plot and reaches the panel edges.
			mainC.insets = new Insets(0, 0, 0, 0);
			mainPanel.add(headerPanel, mainC);
		}
	}

	/**
	 * Updates the bias display
	 */
	void updateBiasDisplay() {
		// The bias check runs on a progress thread rather than in the render path; until it
		// finishes, renders can see the map empty or partly filled.
		ProgressThread progressThread = new ProgressThread("turbo_prep.bias_check") {

			@Override
			public void run() {
				// Clearing first drops columns that are no longer flagged; when there are no
				// statistics, the map stays empty and no warning icons are shown.
				potentialBiases.clear();
				if (dataTable.getStatistics() != null) {
					for (String name : dataTable.getStatistics().getKnownAttributes().keySet()) {
						// A null result means the attribute shows no bias, so only flagged names
						// get an entry and a warning icon.
						BiasExplanation biasExplanation = AMBiasTools.checkSingleStatistics(dataTable.getStatistics(),
								name);
						if (biasExplanation != null) {
							potentialBiases.put(name, biasExplanation);
						}
					}
				}
			}
		};
		// Indeterminate because the loop reports no per-attribute progress.
		progressThread.setIndeterminate(true);
		progressThread.start();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, final Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {

		// Only the last column has no border; the others get a 1 pixel white line on the right as
		// a separator. With 5 columns, index 4 has no border and indices 0 to 3 have one.
		if (column == (dataTable.getColumnCount() - 1)) {
			// unset line (border) for last column
			headerPanel.setBorder(null);
		} else {
			headerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.WHITE));
		}

		// The header value is used as the attribute name; value.toString() would throw on a null
		// value.
		final String attributeName = value.toString();
		boolean selected = dataTable.checkIfSelected(attributeName);
		if (selected) {
			// The base color is the highlight color for selected attributes and the header color
			// otherwise, and getHighlightedColor may change it for this column.
			headerPanel.setBackground(dataTable.getHighlightedColor(column, ChartTools.TABLE_HIGHLIGHT_COLOR));
		} else {
			headerPanel.setBackground(dataTable.getHighlightedColor(column, ChartTools.TABLE_HEADER_COLOR));
		}

		nameLabel.setText(attributeName);
		// The icon is cleared on every call, because the shared label would otherwise keep the
		// warning icon of the last flagged column.
		nameLabel.setIcon(null);

		BiasExplanation potentialBias = potentialBiases.get(attributeName);
		if (potentialBias != null) {
			nameLabel.setIcon(WARNING_ICON);
		}

		final StringBuilder toolTipText = new StringBuilder();

		toolTipText.append("<html><b>").append(attributeName).append("</b>");
		if (potentialBias != null) {
			toolTipText.append("<br /><br /><i>" + BiasTools.getHTMLExplanation(potentialBias) + "</i><br />");
		}

		// The lookup can return null when the column's attribute is no longer in the example set;
		// the later branches handle that case separately.
		Attribute attribute = dataTable.getExampleSet().getAttributes().get(attributeName);
		if (attribute != null) {
			String valueTypeText = OntologyDisplayNames.getDisplayName(attribute.getValueType());
			typeLabel.setText(valueTypeText);

			// setup type tool tip
			toolTipText.append(HTMLStringUtils.brTag()).append(I18N
					.getGUILabel("model_explorer.dataviewer.type.tip", new Object[] { valueTypeText }));

		} else {
			// A single space rather than empty text keeps the label at its normal height, so the
			// header layout does not shrink for columns without an attribute.
			typeLabel.setText(" ");
		}

		if (dataTable.getTableSorter() != null) {
			// setup sorting indicator
			int sortingStatus = dataTable.getTableSorter().getSortingStatus(column);
			// Status -1 means descending, 1 ascending and 0 unsorted. Any other value leaves the
			// indicator as the previous column set it and adds no sorting tip.
			switch (sortingStatus) {
			case -1:
				sortingIndicator.setSortingDirection(SortingIndicator.Direction.DESCENDING);

				toolTipText.append(HTMLStringUtils.brTag()).append(I18N
						.getGUILabel("model_explorer.dataviewer.sorting_descending.tip", new Object[] {}));

				break;
			case 0:
				sortingIndicator.setSortingDirection(SortingIndicator.Direction.NONE);
				break;
			case 1:
				sortingIndicator.setSortingDirection(SortingIndicator.Direction.ASCENDING);

				toolTipText.append(HTMLStringUtils.brTag()).append(I18N
						.getGUILabel("model_explorer.dataviewer.sorting_ascending.tip", new Object[] {}));

				break;
			default:
				break;
			}
		} else {
			// if the table sorter is not initialized, no sorting is possible -> no sorting indicator
			sortingIndicator.setSortingDirection(SortingIndicator.Direction.NONE);
		}

		// Without an attribute the annotation area still follows the table setting, but it is
		// given a null annotation. The quality bar is filled with a null attribute name.
		if (attribute == null) {
			columnAnnotationRenderer.setVisible(dataTable.isShowColumnAnnotations());
			columnAnnotationRenderer.setColumnAnnotation(null, headerBackgroundColor,
					dataTable.isColumnHighlightingEnabled() && dataTable.isColumnHighlighted(column));
			// the attribute is no longer part of the example set, so the quality indicators are set without an
			// attribute name
			if (dataTable.isShowQualityBars() && dataTable.getStatistics() != null) {
				qualityIndicatorBar.setVisible(true);
				qualityIndicatorBar.setQualityIndicators(dataTable.getStatistics(), null);
			} else {
				qualityIndicatorBar.setVisible(false);
			}
		} else {
			if (dataTable.isShowColumnAnnotations()) {
				columnAnnotationRenderer.setVisible(true);
				// A note line goes into the tooltip only when the column has an annotation, even
				// though the renderer is visible whenever annotations are shown.
				ColumnAnnotation columnAnnotation = dataTable.getColumnAnnotation(attribute);
				columnAnnotationRenderer.setColumnAnnotation(columnAnnotation, headerBackgroundColor,
						dataTable.isColumnHighlightingEnabled() && dataTable.isColumnHighlighted(column));
				if (columnAnnotation != null) {
					toolTipText.append("<br /><b>")
							.append(I18N.getGUILabel("model_explorer.dataviewer.note.tip",
									new Object[] { columnAnnotation.getText() }))
							.append("</b>");
				}
			} else {
				columnAnnotationRenderer.setVisible(false);
			}

			if (dataTable.isShowQualityBars() && dataTable.getStatistics() != null) {
				qualityIndicatorBar.setVisible(true);

				// For an existing attribute the quality bar is given its name; the type-specific
				// tooltip lines below also need the statistics, so they sit inside this branch.
				qualityIndicatorBar.setQualityIndicators(dataTable.getStatistics(), attribute.getName());

				PreparationStatistics statistics = dataTable.getStatistics();

				if (attribute.isNominal()) {
					// For nominal columns the tooltip shows the most and least frequent values
					// with their counts; a null value switches to the "unknown" text for that
					// line.
					String modeValue = statistics.getNominalValueCountHandler().getMode(attribute);
					if (modeValue != null) {
						int modeCount = statistics.getNominalValueCountHandler().getModeCount(attribute);
						toolTipText.append("<br /><br />")
								.append(I18N.getGUILabel("model_explorer.dataviewer.most_frequent.tip", new Object[] {
										modeValue, Tools.formatIntegerIfPossible(modeCount) }));
					} else {
						toolTipText.append("<br /><br />").append(I18N.getGUILabel(
								"model_explorer.dataviewer.most_frequent_unknown.tip", new Object[] {}));
					}
					String leastValue = statistics.getNominalValueCountHandler().getLeast(attribute);
					if (leastValue != null) {
						int leastCount = statistics.getNominalValueCountHandler().getLeastCount(attribute);
						toolTipText.append(HTMLStringUtils.brTag())
								.append(I18N.getGUILabel("model_explorer.dataviewer.least_frequent.tip", new Object[] {
										leastValue, Tools.formatIntegerIfPossible(leastCount) }));
					} else {
						toolTipText.append(HTMLStringUtils.brTag()).append(I18N.getGUILabel(
								"model_explorer.dataviewer.least_frequent_unknown.tip", new Object[] {}));
					}
				} else if (attribute.isNumerical()) {
					// show average, minimum, and maximum of column
					Map<NumericalStatisticsHandler.Type, Double> statValues = statistics.getNumericalStatisticsHandler()
							.getStatistics(attribute);

					// Average, minimum and maximum are unboxed from the handler's map by type and
					// formatted with formatIntegerIfPossible.
					double avgValue = statValues.get(NumericalStatisticsHandler.Type.AVG);
					double minValue = statValues.get(NumericalStatisticsHandler.Type.MIN);
					double maxValue = statValues.get(NumericalStatisticsHandler.Type.MAX);

					toolTipText.append("<br /><br />").append(I18N.getGUILabel("model_explorer.dataviewer.average.tip",
							new Object[] { Tools.formatIntegerIfPossible(avgValue) }));
					toolTipText.append(HTMLStringUtils.brTag()).append(I18N.getGUILabel(
							"model_explorer.dataviewer.minimum.tip", new Object[] { Tools.formatIntegerIfPossible(minValue) }));
					toolTipText.append(HTMLStringUtils.brTag()).append(I18N.getGUILabel(
							"model_explorer.dataviewer.maximum.tip", new Object[] { Tools.formatIntegerIfPossible(maxValue) }));

				}

			} else {
				qualityIndicatorBar.setVisible(false);
			}
		}

		// The quality summary is appended whether or not the attribute exists, so
		// generateTooltipHTML can receive a null attribute.
		if (dataTable.isShowQualityBars() && dataTable.getStatistics() != null) {
			PreparationStatistics statistics = dataTable.getStatistics();
			toolTipText.append(
					statistics.getQualityMeasurementsHandler().generateTooltipHTML(attribute));
		}

		// The HTML is closed only after all parts are appended, because the same string is handed
		// to every component below.
		toolTipText.append("</html>");

		// The provider returns the same tooltip for any id, reports nameLabel as the id under any
		// point, and supplies no custom component.
		ToolTipWindow.TipProvider tipProvider = new ToolTipWindow.TipProvider() {

			@Override
			public String getTip(Object id) {
				return toolTipText.toString();
			}

			@Override
			public Object getIdUnder(Point point) {
				return nameLabel;
			}

			@Override
			public Component getCustomComponent(Object id) {
				return null;
			}
		};

		// Only the name label gets a ToolTipWindow; the other components get plain Swing tooltips
		// with identical text, so hovering anywhere in the header shows the same details.
		SwingTools.setupTooltip(tipProvider, null, nameLabel);
		typeLabel.setToolTipText(toolTipText.toString());
		sortingIndicator.setToolTipText(toolTipText.toString());
		qualityIndicatorBar.setToolTipText(toolTipText.toString());
		distributionPlot.setToolTipText(toolTipText.toString());
		columnAnnotationRenderer.setToolTipText(toolTipText.toString());
		headerPanel.setToolTipText(toolTipText.toString());
		mainPanel.setToolTipText(toolTipText.toString());

		// Selected columns draw their distribution in the light highlight color; the color then
		// also passes through getHighlightedColor for this column.
		Color distributionChartColor = selected ? ChartTools.HIGHLIGHT_LIGHT_COLOR
				: ChartTools.TABLE_HEADER_DISTRIBUTION_COLOR;
		// The plot is hidden when the attribute is missing, distributions are turned off, or no
		// statistics exist.
		if (attribute != null && dataTable.isShowDistributions() && dataTable.getStatistics() != null) {
			distributionPlot.setVisible(true);
			distributionPlot.updateChart(dataTable.getStatistics(), attribute.getName(),
					dataTable.getHighlightedColor(column, distributionChartColor));
		} else {
			distributionPlot.setVisible(false);
		}

		// The same mainPanel instance is returned for every column, already filled for this one.
		return mainPanel;
	}

}
