/*
 * Applies a model to test data and shows how well it predicts. For a nominal label it shows
 * accuracy plus recall and precision for one chosen class; for a numerical label it shows RMSE and
 * relative error. The constructor picks a mode by running one handle method, then builds the
 * labels for that mode. A missing test set, a missing label or an OperatorException leaves a
 * warning text instead. In every measure, rows whose label or prediction is NaN are skipped. The
 * confusion-matrix sums filled while building the classification labels are shared by getRecall,
 * getPrecision and updatePredictionData.
 */
package com.solrevex.extension.modelsimulator.simulator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.performance.LenientRelativeError;
import com.solrevex.operator.performance.MeasuredPerformance;
import com.solrevex.operator.performance.MultiClassificationPerformance;
import com.solrevex.operator.performance.RootMeanSquaredError;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.tools.FontTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.Tools;

import java.awt.Color;
import java.awt.Font;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Utility panel visualizing the prediction power of the model by calculating performance numbers.
 */
class PerformancePanel extends JPanel {

	private static final long serialVersionUID = -1165779554609913107L;
	/**
	 * Mode values: the mode stays NO_PERFORMANCE unless a handle method finishes without throwing.
	 */
	private static final int NO_PERFORMANCE = 0;
	private static final int PERFORMANCE_CLASSIFICATION = 1;
	private static final int PERFORMANCE_REGRESSION = 2;
	/**
	 * Fonts for the headline number; the RMSE label picks among the three smaller ones by string
	 * length.
	 */
	private static final Font HUMONGOUS_FONT = FontTools.getFont("Dialog", Font.BOLD, 90);
	private static final Font HUGE_FONT = FontTools.getFont("Dialog", Font.BOLD, 64);
	private static final Font LARGE_FONT = FontTools.getFont("Dialog", Font.BOLD, 32);
	private static final Font SMALL_FONT = FontTools.getFont("Dialog", Font.BOLD, 16);
	private static final EmptyBorder STANDARD_LABEL_BORDER = new EmptyBorder(10, 0, 10, 0);

	/**
	 * Created only in classification mode and left empty until updatePredictionData fills their
	 * text.
	 */
	private JLabel precisionLabel;
	private JLabel recallLabel;

	/**
	 * For each class index i, rowSums adds counter[*][i] and serves as the precision divisor;
	 * columnSums adds counter[i][*] and serves as the recall divisor. Both stay null outside
	 * classification mode.
	 */
	private double[] rowSums;
	private double[] columnSums;
	private MultiClassificationPerformance classificationPerformance = null;
	/**
	 * NaN stays in place unless the regression branch ran, so the getters return NaN for
	 * classification or failed runs.
	 */
	private double rmse = Double.NaN;
	private double relativeError = Double.NaN;

	private int mode = NO_PERFORMANCE;

	/**
	 * A Panel displaying performance measures for trained models
	 *
	 * @param testData
	 * 		the test data
	 * @param predictionModel
	 * 		the model to test
	 */
	PerformancePanel(ExampleSet testData, Model predictionModel) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Color.WHITE);

		// With no test data nothing is computed and the mode stays NO_PERFORMANCE, so every getter
		// returns NaN.
		if (testData == null) {
			add(ChartTools.createWarningText(this, HTMLStringUtils.encloseInHtml(I18N.getGUILabel("model_explorer.simulator.accuracy_cannot.label"))));
		} else {
			Attribute label = testData.getAttributes().getLabel();
			if (label == null) {
				add(ChartTools.createWarningText(this, HTMLStringUtils.encloseInHtml(I18N.getGUILabel("model_explorer.simulator.accuracy_no_label.label"))));
			} else {
				// The model is applied to the set returned by materializeExampleSet rather than to
				// testData itself.
				ExampleSet clonedTestData = MaterializeDataInMemory.materializeExampleSet(testData);
				try {
					ExampleSet predictionExampleSet = predictionModel.apply(clonedTestData);

					// The label type decides the branch: nominal labels are treated as
					// classification, all others as regression.
					if (label.isNominal()) {
						handleClassificationProblem(predictionExampleSet);
					} else {
						handleRegressionProblem(predictionExampleSet);
					}
				} catch (OperatorException e) {
					mode = NO_PERFORMANCE;
				}

				// The labels are built only after the mode is settled, so a failure in either
				// handle method falls through to the short warning.
				if (mode == PERFORMANCE_CLASSIFICATION) {
					addClassificationPerformanceLabel();
				} else if (mode == PERFORMANCE_REGRESSION) {
					addRegressionPerformanceLabel();
				} else {
					add(ChartTools.createWarningText(this, HTMLStringUtils.encloseInHtml(I18N.getGUILabel("model_explorer.simulator.accuracy_cannot_short.label"))));
				}
			}
		}
	}

	private void handleRegressionProblem(ExampleSet predictionExampleSet) throws OperatorException {
		// regression: RMSE and relative error

		// RMSE
		MeasuredPerformance rmsePC = new RootMeanSquaredError();
		// The measure must be started on the example set before any example is counted, and
		// getAverage is read only after the loop.
		rmsePC.startCounting(predictionExampleSet, false);
		for (Example example : predictionExampleSet) {
			// Examples with a missing label or prediction are left out, so RMSE is averaged only
			// over fully known rows.
			if (!Double.isNaN(example.getLabel()) && !Double.isNaN(example.getPredictedLabel())) {
				rmsePC.countExample(example);
			}
		}
		rmse = rmsePC.getAverage();

		// relative error
		MeasuredPerformance relativeErrorPC = new LenientRelativeError();
		relativeErrorPC.startCounting(predictionExampleSet, false);
		for (Example example : predictionExampleSet) {
			if (!Double.isNaN(example.getLabel()) && !Double.isNaN(example.getPredictedLabel())) {
				relativeErrorPC.countExample(example);
			}
		}
		relativeError = relativeErrorPC.getAverage();

		// The mode is set only after both measures finish, so an exception in either leaves
		// NO_PERFORMANCE.
		mode = PERFORMANCE_REGRESSION;
	}

	private void handleClassificationProblem(ExampleSet predictionExampleSet) throws OperatorException {
		classificationPerformance = new MultiClassificationPerformance(0);

		classificationPerformance.startCounting(predictionExampleSet, false);
		for (Example example : predictionExampleSet) {
			if (!Double.isNaN(example.getLabel()) && !Double.isNaN(example.getPredictedLabel())) {
				classificationPerformance.countExample(example);
			}
		}
		// Reached only if counting finished without an exception; the counter holds only rows with
		// both label and prediction known.
		mode = PERFORMANCE_CLASSIFICATION;
	}

	private void addClassificationPerformanceLabel() {
		// first block: accuracy
		double accuracy = classificationPerformance.getAverage();
		// The default percent format rounds to whole percent, so an accuracy of 0.873 shows as
		// "87%" in a US locale.
		String percentage = NumberFormat.getPercentInstance().format(accuracy);
		JLabel accuracyLabel = new JLabel(percentage);
		accuracyLabel.setFont(HUMONGOUS_FONT);
		accuracyLabel.setForeground(ChartTools.CONFIDENCE_COLOR);
		accuracyLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		add(accuracyLabel);

		// sums
		String[] classNames = classificationPerformance.getClassNames();
		double[][] counter = classificationPerformance.getCounter();
		rowSums = new double[classNames.length];
		columnSums = new double[classNames.length];
		// For example, counter {{5,1},{2,4}} gives columnSums {6,6} and rowSums {7,5}.
		for (int i = 0; i < classNames.length; i++) {
			for (int j = 0; j < classNames.length; j++) {
				columnSums[i] += counter[i][j];
				rowSums[i] += counter[j][i];
			}
		}

		// labels
		recallLabel = new JLabel();
		recallLabel.setForeground(ChartTools.NEUTRAL_COLOR);
		recallLabel.setBorder(STANDARD_LABEL_BORDER);
		recallLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		recallLabel.setHorizontalAlignment(SwingConstants.CENTER);
		add(recallLabel);
		precisionLabel = new JLabel();
		precisionLabel.setForeground(ChartTools.NEUTRAL_COLOR);
		precisionLabel.setBorder(STANDARD_LABEL_BORDER);
		precisionLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		precisionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		add(precisionLabel);

		// glue
		add(Box.createVerticalGlue());
	}

	private void addRegressionPerformanceLabel() {
		// first block: RMSE
		String rmseString = Tools.formatIntegerIfPossible(rmse);
		JLabel rmseLabel = new JLabel(rmseString);
		// The font shrinks as the text grows: "12.5" (4 characters) gets the 64-point font, 8 to
		// 15 characters get 32 points, and 16 or more get 16 points.
		if (rmseString.length() < 8) {
			rmseLabel.setFont(HUGE_FONT);
		} else if (rmseString.length() < 16) {
			rmseLabel.setFont(LARGE_FONT);
		} else {
			rmseLabel.setFont(SMALL_FONT);
		}
		rmseLabel.setForeground(ChartTools.CONFIDENCE_COLOR);
		rmseLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		add(rmseLabel);

		// subline
		JLabel rmseNameLabel = new JLabel(I18N.getGUILabel("model_explorer.simulator.root_mean_squared.label"));
		rmseNameLabel.setForeground(ChartTools.NEUTRAL_COLOR);
		rmseNameLabel.setBorder(new EmptyBorder(10, 0, 25, 0));
		rmseNameLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		rmseNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
		add(rmseNameLabel);

		// relative error
		JLabel relativeErrorLabel = new JLabel(I18N.getGUILabel("model_explorer.simulator.relative_error.label", NumberTools.formatPercent(relativeError)));
		relativeErrorLabel.setForeground(ChartTools.NEUTRAL_COLOR);
		relativeErrorLabel.setBorder(new EmptyBorder(10, 0, 0, 0));
		relativeErrorLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		relativeErrorLabel.setHorizontalAlignment(SwingConstants.CENTER);
		add(relativeErrorLabel);

		// glue
		add(Box.createVerticalGlue());
	}

	/**
	 * Getter for the RMSE.
	 *
	 * @return the RMSE
	 */
	double getRMSE() {
		return rmse;
	}

	/**
	 * Getter for the relative error
	 *
	 * @return the relative error
	 */
	double getRelativeError() {
		return relativeError;
	}

	/**
	 * Getter for the accuracy.
	 *
	 * @return the accuracy
	 */
	double getAccuracy() {
		// Outside classification mode classificationPerformance may be null, so the mode check
		// must come before the call.
		if (mode == PERFORMANCE_CLASSIFICATION) {
			return classificationPerformance.getAverage();
		}
		return Double.NaN;
	}

	/**
	 * Getter for the recall.
	 *
	 * @param classToExplain
	 * 		the class to explain
	 * @return the recall value for this class
	 */
	double getRecall(String classToExplain) {
		// Recall for a class divides the diagonal count by columnSums. With the counter
		// {{5,1},{2,4}}, class index 0 gives 5 / 6.
		return calculateConfusionMatrixBasedPerformance(classToExplain, columnSums);
	}

	/**
	 * Getter for the precision.
	 *
	 * @param classToExplain
	 * 		the class to explain
	 * @return the precision value for this class
	 */
	double getPrecision(String classToExplain) {
		// Precision for a class divides the diagonal count by rowSums. With the counter
		// {{5,1},{2,4}}, class index 0 gives 5 / 7.
		return calculateConfusionMatrixBasedPerformance(classToExplain, rowSums);
	}

	/**
	 * Looks up the class by exact name and returns NaN for an unknown name or outside
	 * classification mode. A class with a zero sum gives 0 / 0, which is NaN.
	 */
	private double calculateConfusionMatrixBasedPerformance(String classToExplain, double[] sumsForDivision) {
		if (mode == PERFORMANCE_CLASSIFICATION) {
			String[] classNames = classificationPerformance.getClassNames();
			double[][] counter = classificationPerformance.getCounter();
			int currentIndex = -1;
			for (int i = 0; i < classNames.length; i++) {
				if (classNames[i].equals(classToExplain)) {
					currentIndex = i;
					break;
				}
			}
			if (currentIndex >= 0) {
				return counter[currentIndex][currentIndex] / sumsForDivision[currentIndex];
			} else {
				return Double.NaN;
			}
		} else {
			return Double.NaN;
		}
	}

	/**
	 * Updates the panel with the given new prediction data.
	 *
	 * @param classToPredict
	 * 		the new class to predict
	 */
	void updatePredictionData(String classToPredict) {
		// Does nothing outside classification mode or for a class name not in the counter, leaving
		// the previous label texts in place.
		if (mode == PERFORMANCE_CLASSIFICATION) {
			String[] classNames = classificationPerformance.getClassNames();
			double[][] counter = classificationPerformance.getCounter();
			int currentIndex = -1;
			for (int i = 0; i < classNames.length; i++) {
				if (classNames[i].equals(classToPredict)) {
					currentIndex = i;
					break;
				}
			}
			if (currentIndex >= 0) {
				String highlightColorHex = ChartTools.toHex(ChartTools.HIGHLIGHT_COLOR);

				// recall label
				double recall = counter[currentIndex][currentIndex] / columnSums[currentIndex];
				String recallString;
				if (Double.isNaN(recall)) {
					recallString = NumberTools.formatPercent(0);
				} else {
					recallString = NumberTools.formatPercent(recall);
				}
				// The class name is set in bold in the highlight color, between the localized
				// prefix and the percentage.
				recallLabel.setText("<html><div style='text-align: center'>" +
						I18N.getGUILabel("model_explorer.simulator.sensitivity_for.label") +
						" <b><font color='" + highlightColorHex + "'>" + classToPredict +
						"</font></b>: " + recallString + "</div></html>");

				// precision label
				double precision = counter[currentIndex][currentIndex] / rowSums[currentIndex];
				String precisionString;
				if (Double.isNaN(precision)) {
					precisionString = NumberTools.formatPercent(0);
				} else {
					precisionString = NumberTools.formatPercent(precision);
				}
				precisionLabel.setText("<html><div style='text-align: center'>" +
						I18N.getGUILabel("model_explorer.simulator.precision_for.label") +
						" <b><font color='" + highlightColorHex + "'>" + classToPredict +
						"</font></b>: " + precisionString + "</div></html>");
			}
		}
	}
}
