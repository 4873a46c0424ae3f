/*
 * Builds the input side of a model simulator: one row per attribute of the prediction data,
 * holding a name and weight label plus an editor. Every editor writes its value into the first
 * example of the prediction data and then asks the output panel to recompute through
 * updateInputSettings. Nominal attributes get a combo box, numerical ones a slider linked to a
 * text field, and date/time attributes only a gray notice. Each editor has a help label whose
 * tooltip builds a bar chart or histogram from the preparation statistics when shown.
 * setPredictionData pushes values from the optimizer back into the editors, using the
 * updatingFromOptimization flag to skip the per-field output refreshes in the numerical paths.
 */
package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.optimizer.OptimizerDialog;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.NameWeightLabel;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.ToolTipWindow;
import com.solrevex.extension.modelsimulator.preparation.statistics.NumericalStatisticsHandler;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.operator.Model;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.ValueAndCount;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;

/**
 * Contains a list of input sliders (or drop down menus for nominal inputs) for each feature in the data.
 */
public class ModelSimulatorInputs extends JPanel {

	private static final long serialVersionUID = 8506711391997332331L;
	/**
	 * Passed as the limit to ChartTools.createBarDataset when the nominal tooltip chart is built.
	 */
	private static final int MAX_NOMINAL_COUNT = 5;
	/**
	 * The drag handler passes true as the last argument of updateInputSettings only when the
	 * statistics know fewer attributes than this; the release handler always passes true.
	 */
	private static final int MAX_ATTRIBUTES_FOR_REALTIME_LIME_UPDATES = 1000;
	static final int TOOLTIP_CHART_WIDTH = 300;
	static final int TOOLTIP_CHART_HEIGHT = 200;
	static final double MARKER_TEXT_MARGIN = 8;
	/**
	 * Non-integer attributes whose max minus min is below this get a 0..100 slider. Wider or
	 * integer attributes get a slider over their own rounded bounds.
	 */
	private static final double INTEGER_MIN_RANGE = 50;

	/**
	 * Keyed by attribute name; holds the combo box for nominal attributes and the text field, not
	 * the slider, for numerical ones. Date/time attributes have no entry.
	 */
	private Map<String, JComponent> editorMap = new HashMap<>();
	/**
	 * True only while setPredictionData copies optimizer values into the editors. The numerical
	 * handlers check it to skip their own output updates, and the text field's document listener
	 * checks it to run the slider sync.
	 */
	private boolean updatingFromOptimization = false;

	/**
	 * All editors read and write example 0 of predictionData, so it must hold at least one
	 * example.
	 */
	ModelSimulatorInputs(final Model model, final PreparationStatistics statistics, final ExampleSet testData,
			final ExampleSet predictionData, final AttributeWeights globalWeights,
			final ModelSimulatorOutput modelSimulatorOutputPanel) {
		initGUI(model, statistics, testData, predictionData, globalWeights, modelSimulatorOutputPanel);
	}

	private void initGUI(final Model model, final PreparationStatistics statistics, final ExampleSet testData,
			final ExampleSet predictionData, final AttributeWeights globalWeights,
			final ModelSimulatorOutput modelSimulatorOutputPanel) {
		setLayout(new BorderLayout());
		// Rows are added in the attribute order of the prediction data, and every editor registers
		// itself in editorMap while being created.
		JPanel inputSettingsPanel = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0;
		c.weighty = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(10, 10, 10, 10);
		inputSettingsPanel.setLayout(gbl);
		for (Attribute attribute : predictionData.getAttributes()) {
			String attributeName = attribute.getName();
			NameWeightLabel nameLabel = new NameWeightLabel(attributeName, globalWeights.getWeight(attributeName), 1, null);
			c.weightx = 1;
			// RELATIVE makes the label the next-to-last cell, so the editor added with REMAINDER
			// ends the same row.
			c.gridwidth = GridBagConstraints.RELATIVE;
			inputSettingsPanel.add(nameLabel, c);
			JComponent inputComponent = createInputComponent(attribute, statistics, testData, predictionData, model,
					globalWeights, modelSimulatorOutputPanel);
			c.weightx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			inputSettingsPanel.add(inputComponent, c);
		}
		c.gridwidth = GridBagConstraints.REMAINDER;
		// A glue cell with weighty 1 takes all spare height, which keeps the rows packed at the
		// top.
		c.weighty = 1;
		inputSettingsPanel.add(Box.createVerticalGlue(), c);
		add(inputSettingsPanel, BorderLayout.CENTER);
	}

	private JComponent createInputComponent(final Attribute attribute, final PreparationStatistics statistics,
			final ExampleSet testData, final ExampleSet predictionData, final Model model,
			final AttributeWeights globalWeights, final ModelSimulatorOutput modelSimulatorOutputPanel) {
		// Date/time is checked before nominal, so a date attribute never gets a combo box even if
		// it also counts as nominal.
		if (attribute.isDateTime()) {
			return createInputComponentDate(attribute);
		} else if (attribute.isNominal()) {
			return createInputComponentNominal(attribute, statistics, testData, predictionData, model, globalWeights,
					modelSimulatorOutputPanel);
		} else {
			return createInputComponentNumerical(attribute, statistics, testData, predictionData, model,
					globalWeights, modelSimulatorOutputPanel);
		}
	}

	private JComponent createInputComponentDate(final Attribute attribute) {
		// A plain label returned here means no entry in editorMap, so setPredictionData skips this
		// attribute.
		JLabel warningLabel = new JLabel(attribute.getName() + ": dates / times not supported.");
		warningLabel.setForeground(Color.GRAY);
		return warningLabel;
	}

	private JComponent createInputComponentNominal(final Attribute attribute, final PreparationStatistics statistics,
			final ExampleSet testData, final ExampleSet predictionData, final Model model,
			final AttributeWeights globalWeights, final ModelSimulatorOutput modelSimulatorOutputPanel) {
		// The mode becomes both the preselected item and the value shown in the tooltip text.
		String modeValue = statistics.getNominalValueCountHandler().getMode(attribute.getName());
		JComboBox<String> possibleValuesComboBox = new JComboBox<>();
		List<String> valueList = new LinkedList<>();
		List<ValueAndCount> nominalValues = new LinkedList<>();
		// Values go into two lists: plain strings for the combo box and value/count pairs for the
		// tooltip chart.
		for (String value : statistics.getNominalValueCountHandler().getValueCounts(attribute.getName()).keySet()) {
			valueList.add(value);
			nominalValues.add(new ValueAndCount(value, statistics.getNominalValueCountHandler().getValueCounts(attribute.getName()).get(value)));
		}
		// The combo box lists values alphabetically; nominalValues is sorted separately by the
		// natural order of ValueAndCount.
		Collections.sort(valueList);
		Collections.sort(nominalValues);
		for (String value : valueList) {
			possibleValuesComboBox.addItem(value);
		}
		// The mode is selected before the action listener is attached, so this initial selection
		// writes nothing and triggers no output update.
		possibleValuesComboBox.setSelectedItem(modeValue);
		// On any selection change, writes the chosen value into example 0, refreshes the output
		// with true and logs the action. This listener does not check updatingFromOptimization, so
		// selections made by setPredictionData also run it.
		possibleValuesComboBox.addActionListener(e -> {
			String selectedValue = (String) possibleValuesComboBox.getSelectedItem();
			Attribute predictionAttribute = predictionData.getAttributes().get(attribute.getName());
			predictionData.getExample(0).setValue(predictionAttribute, selectedValue);
			modelSimulatorOutputPanel.updateInputSettings(predictionData, testData, model, true);
			UsageStatistics.logSimulatorAction(UsageStatistics.SIMULATOR_COMBOBOX_CHANGED);
		});
		// Registered so setPredictionData can later set this box's selection by attribute name.
		editorMap.put(attribute.getName(), possibleValuesComboBox);

		JPanel inputHelpPanel = new JPanel(new BorderLayout());
		JPanel spacingPanel = new JPanel(new FlowLayout());
		// The 16-pixel strut indents the combo box inside the west side of the row.
		spacingPanel.add(Box.createHorizontalStrut(16));
		spacingPanel.add(possibleValuesComboBox);
		inputHelpPanel.add(spacingPanel, BorderLayout.WEST);
		JLabel inputHelpLabel = SwingTools.initializeHelpLabel(inputHelpPanel);

		// create tooltip
		SwingUtilities.invokeLater(() -> {
			// Set up with invokeLater, so the tooltip is attached on the event dispatch thread
			// after the current event has been processed.
			ToolTipWindow.TipProvider tipProvider = new ToolTipWindow.TipProvider() {

				// A null id means nothing is under the pointer, so no tip is shown; otherwise an
				// HTML block with name, type, mode and global weight is returned.
				public String getTip(Object id) {
					if (id == null) {
						return null;
					} else {
						StringBuilder tipTextBuilder = new StringBuilder();
						tipTextBuilder.append("<h3 style=\"padding-bottom:4px\">").append(attribute.getName())
								.append("</h3>");
						tipTextBuilder.append("<p style=\"padding-bottom:4px\">").append("<font size='10pt'>")
								.append("Type: Nominal").append("</font></p>");
						tipTextBuilder.append("<p style=\"padding-bottom:4px\">").append("<font size='10pt'>")
								.append("Mode: ").append(modeValue).append("</font></p>");
						tipTextBuilder.append("<p style=\"padding-bottom:4px\">").append("<font size='10pt'>")
								.append("Weight: ").append(Tools.formatIntegerIfPossible(globalWeights.getWeight(attribute.getName())))
								.append("</font></p>");
						return tipTextBuilder.toString();
					}
				}

				// The help label is the only tooltip target, so it is returned for any point.
				public Object getIdUnder(Point point) {
					return inputHelpLabel;
				}

				// Builds a new chart on each call, so the highlighted bar matches the value
				// selected when the tooltip opens.
				public Component getCustomComponent(Object id) {
					// create bar chart
					CategoryDataset barData = ChartTools.createBarDataset(nominalValues, MAX_NOMINAL_COUNT);
					JFreeChart chart = ChartFactory.createBarChart(null, null, null, barData,
							PlotOrientation.VERTICAL, false, false, false);
					ChartTools.setDefaultChartFonts(chart);
					chart.setBackgroundPaint(null);
					CategoryPlot plot = (CategoryPlot) chart.getPlot();
					plot.setRangeGridlinesVisible(false);
					plot.setDomainGridlinesVisible(false);
					plot.setOutlineVisible(false);
					plot.setRangeZeroBaselineVisible(false);
					plot.setDomainGridlinesVisible(false);
					plot.setBackgroundPaint(Color.WHITE);
					plot.setRenderer(new BarRenderer() {

						private static final long serialVersionUID = -3137443238178602946L;

						@Override
						public Paint getItemPaint(int row, int column) {
							// Reads the current value of example 0 on every paint and highlights
							// the bar whose column key equals it; all other bars get the normal
							// color.
							Attribute predictionAttribute = predictionData.getAttributes().get(attribute.getName());
							if (predictionData.getExample(0).getValueAsString(predictionAttribute)
									.equals(barData.getColumnKey(column))) {
								return ChartTools.HIGHLIGHT_COLOR;
							} else {
								return ChartTools.NORMAL_COLOR;
							}
						}
					});

					// Gets back the anonymous renderer set just above, so the styling below
					// applies to the highlighting renderer.
					BarRenderer renderer = (BarRenderer) plot.getRenderer();
					renderer.setBarPainter(new StandardBarPainter());
					renderer.setDrawBarOutline(true);
					renderer.setShadowVisible(false);

					// add bar labels
					renderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getNumberInstance()));
					// The "{2}" pattern labels each bar with its value, formatted by the default
					// number format.
					renderer.setDefaultItemLabelsVisible(true);
					// Labels sit inside the top of each bar, centered, in bold white.
					ItemLabelPosition position = new ItemLabelPosition(ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER);
					renderer.setDefaultPositiveItemLabelPosition(position);
					renderer.setDefaultItemLabelFont(ChartTools.CHART_FONT_BOLD);
					renderer.setDefaultItemLabelPaint(Color.WHITE);

					plot.setRenderer(renderer);

					ChartPanel chartPanel = ChartTools.createChartPanel(chart);
					// The fixed preferred size keeps every tooltip chart at 300 by 200 pixels.
					chartPanel.setPreferredSize(new Dimension(TOOLTIP_CHART_WIDTH, TOOLTIP_CHART_HEIGHT));
					return chartPanel;
				}
			};
			SwingTools.setupTooltip(tipProvider, null, inputHelpLabel);
		});
		return inputHelpPanel;
	}

	private JComponent createInputComponentNumerical(final Attribute attribute, final PreparationStatistics statistics,
			final ExampleSet testData, final ExampleSet predictionData, final Model model,
			final AttributeWeights globalWeights, final ModelSimulatorOutput modelSimulatorOutputPanel) {
		// precompute some numbers
		double min = statistics.getNumericalStatisticsHandler().getStatistics(attribute.getName()).get(NumericalStatisticsHandler.Type.MIN);
		// min, max and average come from the preparation statistics, not from the current data,
		// and stay fixed for this editor's lifetime.
		double max = statistics.getNumericalStatisticsHandler().getStatistics(attribute.getName()).get(NumericalStatisticsHandler.Type.MAX);
		double average = statistics.getNumericalStatisticsHandler().getStatistics(attribute.getName()).get(NumericalStatisticsHandler.Type.AVG);

		JPanel inputHelpPanel = new JPanel(new BorderLayout());
		JPanel sliderFieldPanel = new JPanel(new FlowLayout());

		// create slider (percentage steps for non-integer attributes with a small range)
		JSlider slider = new JSlider();
		boolean decimalSlider = false;
		// Integer attributes, or any attribute with a range of 50 or more, use a slider over
		// floor(min)..ceil(max); min 0.5 and max 99.2 give 0..100, average 42.6 gives 43.
		if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), Ontology.INTEGER)
				|| (max - min) >= INTEGER_MIN_RANGE) {
			slider.setMinimum((int) Math.floor(min));
			slider.setMaximum((int) Math.ceil(max));
			slider.setValue((int) Math.round(average));
		} else {
			slider.setMinimum(0);
			slider.setMaximum(100);

			// Decimal mode stores the position as a percentage of the range; min 2, max 4 and
			// average 3.1 give 0.55, so the slider starts at 55. If min equals max, the ratio is
			// NaN, Math.round turns it into 0, and the slider starts at 0.
			double percentage = (average - min) / (max - min);
			slider.setValue(Math.min(100, Math.max(0, (int) Math.round(100 * percentage))));
			decimalSlider = true;
		}

		JTextField inputField = new JTextField(8);

		slider.setPaintLabels(false);
		slider.setPaintTicks(false);

		// One-element array so the lambdas can change it. It is true only while
		// handleNumericalInputFieldChange moves the slider, so the change listener does not copy
		// the slider position back into the field and the data.
		boolean[] changeFromTextField = { false };

		// Holds the histogram window shown during a drag, or null when none is open; shared by the
		// drag and change listeners.
		NumericalHistogramWindow[] toolTipWindow = { null };
		boolean finalDecimalSlider = decimalSlider;
		slider.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(final MouseEvent e) {
				// The first drag event while adjusting only opens the window at the pointer. Later
				// ones update it, write the value into example 0 and refresh the output unless an
				// optimizer copy is running.
				if (slider.getValueIsAdjusting()) {
					if (toolTipWindow[0] == null) {
						Point mousePosition = MouseInfo.getPointerInfo().getLocation();
						toolTipWindow[0] = new NumericalHistogramWindow((int) mousePosition.getX(),
								(int) mousePosition.getY(), statistics, predictionData, attribute.getName(), min, max, average,
								globalWeights.getWeight(attribute.getName()), finalDecimalSlider);
						toolTipWindow[0].setVisible(true);
					} else {
						double value = slider.getValue();
						if (finalDecimalSlider) {
							// value is a double, so value / 100 is not integer division; position
							// 55 with min 2 and max 4 maps back to 2 + 0.55 * 2 = 3.1.
							value = min + value / 100 * (max - min);
						}
						toolTipWindow[0].updateValue(value);
						Attribute predictionAttribute = predictionData.getAttributes().get(attribute.getName());
						predictionData.getExample(0).setValue(predictionAttribute, value);
						if (!updatingFromOptimization) {
							modelSimulatorOutputPanel.updateInputSettings(predictionData, testData, model,
									statistics.getKnownAttributes().size() < MAX_ATTRIBUTES_FOR_REALTIME_LIME_UPDATES);
						}
					}
				}
			}

			@Override
			public void mouseMoved(final MouseEvent e) {

			}
		});
		slider.addChangeListener(event -> {
			// Slider moves caused by the text field only close any open window and log the action;
			// the field and the data were already updated by the handler.
			if (changeFromTextField[0]) {
				if (toolTipWindow[0] != null) {
					toolTipWindow[0].setVisible(false);
					toolTipWindow[0] = null;
				}
				UsageStatistics.logSimulatorAction(UsageStatistics.SIMULATOR_SLIDER_CHANGED);
			}
			// Runs once the user releases the slider: it writes the mapped value into the field
			// and example 0, refreshes the output with true, recolors the field and closes the
			// drag window.
			if (!slider.getValueIsAdjusting() && !changeFromTextField[0]) {
				double value = slider.getValue();
				if (finalDecimalSlider) {
					value = min + value / 100 * (max - min);
				}
				inputField.setText(Tools.formatIntegerIfPossible(value));
				Attribute predictionAttribute = predictionData.getAttributes().get(attribute.getName());
				predictionData.getExample(0).setValue(predictionAttribute, value);
				if (!updatingFromOptimization) {
					modelSimulatorOutputPanel.updateInputSettings(predictionData, testData, model, true);
				}

				// maybe invalid input (out of range)?
				if (value < min || value > max) {
					// An integer slider spans floor(min)..ceil(max), so it can yield values
					// outside the statistics range; with min 0.5, slider position 0 gives 0 and
					// shows the warning color.
					inputField.setForeground(ChartTools.WARNING_COLOR);
				} else {
					inputField.setForeground(ChartTools.NEUTRAL_COLOR);
				}

				// hide tool tip window
				if (toolTipWindow[0] != null) {
					// The window is dropped, so the next drag opens a new one at the pointer.
					toolTipWindow[0].setVisible(false);
					toolTipWindow[0] = null;
				}
				UsageStatistics.logSimulatorAction(UsageStatistics.SIMULATOR_SLIDER_CHANGED);
			}
		});
		editorMap.put(attribute.getName(), inputField);

		// create text field
		inputField.setText(Tools.formatIntegerIfPossible(average));
		// Enter and focus loss both run the same parse and sync handler.
		inputField.addActionListener(
				e -> handleNumericalInputFieldChange(inputField, slider, finalDecimalSlider, attribute, testData,
						predictionData, model, modelSimulatorOutputPanel, min, max, changeFromTextField));
		inputField.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(final FocusEvent e) {
				handleNumericalInputFieldChange(inputField, slider, finalDecimalSlider, attribute, testData,
						predictionData, model, modelSimulatorOutputPanel, min, max, changeFromTextField);
			}
		});
		// Typing does not trigger a sync. During setPredictionData, setText fires insertUpdate, so
		// optimizer values also move the slider, while the flag skips the per-field output update.
		inputField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void removeUpdate(final DocumentEvent e) {
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {
				if (updatingFromOptimization) {
					handleNumericalInputFieldChange(inputField, slider, finalDecimalSlider, attribute, testData,
							predictionData, model, modelSimulatorOutputPanel, min, max, changeFromTextField);
				}
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
			}
		});

		// add slider and text field
		sliderFieldPanel.add(slider);
		sliderFieldPanel.add(inputField);
		inputHelpPanel.add(sliderFieldPanel, BorderLayout.CENTER);

		// The help label is added to inputHelpPanel and becomes the tooltip target below.
		JLabel inputHelpLabel = SwingTools.initializeHelpLabel(inputHelpPanel);

		// create tooltip
		createNumericalTooltipWindow(attribute, min, max, average, globalWeights, statistics,
				predictionData, finalDecimalSlider, inputHelpLabel);
		return inputHelpPanel;
	}

	/**
	 * Registers a tooltip on the help label that shows min, max, average and weight as text, plus
	 * a histogram of the attribute's distribution built each time it opens.
	 */
	private void createNumericalTooltipWindow(final Attribute attribute, final double min, final double max,
			final double average, final AttributeWeights globalWeights, final PreparationStatistics statistics,
			final ExampleSet predictionData, final boolean decimalSlider, final JLabel inputHelpLabel) {
		SwingUtilities.invokeLater(() -> {
			// create tip provider
			ToolTipWindow.TipProvider tipProvider = new ToolTipWindow.TipProvider() {

				public String getTip(Object id) {
					if (id == null) {
						return null;
					} else {
						StringBuilder tipTextBuilder = new StringBuilder();
						tipTextBuilder.append("<h3 style=\"padding-bottom:4px\">").append(attribute.getName())
								.append("</h3>");
						tipTextBuilder.append("<p style=\"padding-bottom:4px\">").append("<font size='10pt'>")
								.append("Type: Numerical").append("</font></p>");
						tipTextBuilder.append("<p style=\"padding-bottom:4px\">").append("<font size='10pt'>")
								.append("Min: ").append(Tools.formatIntegerIfPossible(min)).append("<br>");
						tipTextBuilder.append("Max: ").append(Tools.formatIntegerIfPossible(max)).append("<br>");
						tipTextBuilder.append("Avg: ").append(Tools.formatIntegerIfPossible(average))
								.append("</font></p>");
						tipTextBuilder.append("<p style=\"padding-bottom:4px\">").append("<font size='10pt'>")
								.append("Weight: ")
								.append(Tools.formatIntegerIfPossible(globalWeights.getWeight(attribute.getName())))
								.append("</font></p>");
						return tipTextBuilder.toString();
					}
				}

				public Object getIdUnder(Point point) {
					return inputHelpLabel;
				}

				// The histogram data comes from the distribution handler; the marker reads the
				// current value of example 0 at the moment the tooltip opens.
				public Component getCustomComponent(Object id) {
					// create histogram
					JFreeChart chart = ChartFactory.createHistogram(null, null, null,
							statistics.getDistributionHandler().getNumericalDistribution(attribute.getName()), PlotOrientation.VERTICAL, false,
							false, false);
					ChartTools.setDefaultChartFonts(chart);
					chart.setBackgroundPaint(null);
					XYPlot plot = (XYPlot) chart.getPlot();
					plot.setRangeGridlinesVisible(false);
					plot.setDomainGridlinesVisible(false);
					plot.setOutlineVisible(false);
					plot.setRangeZeroBaselineVisible(false);
					plot.setDomainZeroBaselineVisible(false);
					plot.setBackgroundPaint(Color.WHITE);

					// The histogram's default renderer is restyled: one flat series in the normal
					// color, with outlines and no shadow.
					XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
					renderer.setSeriesPaint(0, ChartTools.NORMAL_COLOR);
					renderer.setBarPainter(new StandardXYBarPainter());
					renderer.setDrawBarOutline(true);
					renderer.setShadowVisible(false);

					// For integer-style sliders the domain axis is set to the same
					// floor(min)..ceil(max) span as the slider; decimal sliders keep the chart's
					// own range.
					if (!decimalSlider) {
						plot.getDomainAxis().setRange(Math.floor(min), Math.ceil(max));
					}

					// add value marker
					Attribute predictionAttribute = predictionData.getAttributes().get(attribute.getName());
					double value = predictionData.getExample(0).getValue(predictionAttribute);
					ValueMarker marker = new ValueMarker(value);
					marker.setPaint(ChartTools.HIGHLIGHT_COLOR);
					marker.setLabel(Tools.formatIntegerIfPossible(value));
					marker.setStroke(new BasicStroke(2.0f));
					marker.setLabelFont(ChartTools.CHART_FONT_BOLD);
					marker.setLabelPaint(ChartTools.HIGHLIGHT_COLOR);
					// Values left of the range center get their label on the left; with min 10 and
					// max 30 the center is 20, so 15 is anchored CENTER_LEFT. The top offset is
					// 200 / 5 = 40, and the side offset is 8 with the sign set by the side.
					double center = min + (max - min) / 2;
					if (value < center) {
						marker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
						marker.setLabelOffset(new RectangleInsets(TOOLTIP_CHART_HEIGHT / 5, -MARKER_TEXT_MARGIN, 0, 0));
					} else {
						marker.setLabelTextAnchor(TextAnchor.CENTER_RIGHT);
						marker.setLabelOffset(new RectangleInsets(TOOLTIP_CHART_HEIGHT / 5, MARKER_TEXT_MARGIN, 0, 0));
					}
					// The marker is drawn in the foreground so it stays visible over the bars.
					plot.addDomainMarker(marker, Layer.FOREGROUND);

					ChartPanel chartPanel = ChartTools.createChartPanel(chart, Color.WHITE);
					chartPanel.setPreferredSize(new Dimension(TOOLTIP_CHART_WIDTH, TOOLTIP_CHART_HEIGHT));
					return chartPanel;
				}
			};
			SwingTools.setupTooltip(tipProvider, null, inputHelpLabel);
		});
	}

	/**
	 * Parses the field, writes the value into example 0 and moves the slider to match, clamping it
	 * at its ends when the value is outside min..max. Text that does not parse is replaced by the
	 * stored value.
	 */
	private void handleNumericalInputFieldChange(final JTextField inputField, final JSlider slider,
			final boolean decimalSlider, final Attribute attribute, final ExampleSet testData,
			final ExampleSet predictionData, final Model model,
			final ModelSimulatorOutput modelSimulatorOutputPanel, final double min, final double max,
			final boolean[] changeFromTextField) {
		try {
			double value = Double.parseDouble(inputField.getText());
			Attribute predictionAttribute = predictionData.getAttributes().get(attribute.getName());
			// The typed value is stored as is even when it is out of range; only the slider is
			// clamped.
			predictionData.getExample(0).setValue(predictionAttribute, value);
			if (!updatingFromOptimization) {
				modelSimulatorOutputPanel.updateInputSettings(predictionData, testData, model, true);
			}
			// Set before any slider.setValue, because the slider fires its change listener during
			// setValue and must see that the change came from the field.
			changeFromTextField[0] = true;
			// Below min the slider goes to its lowest position: 0 in decimal mode, otherwise its
			// minimum, which is floor(min).
			if (value < min) {
				inputField.setForeground(ChartTools.WARNING_COLOR);
				if (decimalSlider) {
					slider.setValue(0);
				} else {
					slider.setValue(slider.getMinimum());
				}
			} else if (value > max) {
				inputField.setForeground(ChartTools.WARNING_COLOR);
				if (decimalSlider) {
					slider.setValue(100);
				} else {
					slider.setValue(slider.getMaximum());
				}
			} else {
				inputField.setForeground(ChartTools.NEUTRAL_COLOR);
				if (decimalSlider) {
					// In range, decimal mode maps back to a percentage; 3.5 with min 2 and max 4
					// gives 0.75, so the slider goes to 75.
					double percentage = (value - min) / (max - min);
					slider.setValue(Math.min(100, Math.max(0, (int) Math.round(100 * percentage))));
				} else {
					slider.setValue((int) Math.round(value));
				}
			}
			// Cleared right away so later slider moves by the user are handled as normal slider
			// input again.
			changeFromTextField[0] = false;
		} catch (NumberFormatException nfe) {
			Attribute predictionAttribute = predictionData.getAttributes().get(attribute.getName());
			// On bad text the previous value of example 0 is restored and no output update is
			// made.
			double oldValue = predictionData.getExample(0).getValue(predictionAttribute);
			// Concatenation uses Double.toString, so a stored 3 appears as "3.0" rather than in
			// the integer form used elsewhere.
			inputField.setText(oldValue + "");
			// The same guard as above keeps the slider's change listener from writing the restored
			// value back a second time.
			changeFromTextField[0] = true;
			if (decimalSlider) {
				double percentage = (oldValue - min) / (max - min);
				slider.setValue(Math.min(100, Math.max(0, (int) Math.round(100 * percentage))));
			} else {
				slider.setValue((int) Math.round(oldValue));
			}
			changeFromTextField[0] = false;
		}
	}

	/**
	 * Copies optimizer results from predictionData into the editors, refreshes the output once,
	 * and then tells the optimizer dialog that copying is done.
	 */
	public void setPredictionData(final ExampleSet predictionData, ExampleSet testData, final Model model,
			final ModelSimulatorOutput modelSimulatorOutput, final OptimizerDialog callback) {
		// While set, numerical field updates move the slider through insertUpdate but skip their
		// own output refreshes, leaving the single refresh below.
		updatingFromOptimization = true;
		for (Attribute attribute : predictionData.getAttributes()) {
			// Attributes without an editor, such as date/time ones, are skipped.
			JComponent editorComponent = editorMap.get(attribute.getName());
			if (editorComponent != null) {
				if (attribute.isNominal()) {
					@SuppressWarnings("unchecked")
					JComboBox<String> nominalEditor = (JComboBox<String>) editorComponent;
					// Selecting the item fires the combo box's action listener, which writes the
					// value and refreshes the output on its own.
					nominalEditor.setSelectedItem(predictionData.getExample(0).getValueAsString(attribute));
				} else {
					JTextField numericalEditor = (JTextField) editorComponent;
					// setText fires the document listener; with the flag set, that runs
					// handleNumericalInputFieldChange and moves the slider.
					numericalEditor.setText(Tools.formatIntegerIfPossible(predictionData.getExample(0).getValue(attribute)));
				}
			}
		}
		// The flag is cleared before the final refresh, so later edits by the user update the
		// output again.
		updatingFromOptimization = false;
		modelSimulatorOutput.updateInputSettings(predictionData, testData, model, true);
		// Runs only after the output refresh has been requested.
		callback.copyingDone();
	}

}
