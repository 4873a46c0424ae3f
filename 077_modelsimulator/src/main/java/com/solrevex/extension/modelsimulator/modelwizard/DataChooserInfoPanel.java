/*
 * Shows a read-only HTML summary of a chosen repository data set inside a bordered scroll pane.
 * While metadata loads, the owning step calls showWaitText. When loading ends, it calls
 * updateRepositoryLocation with the entry and its ExampleSetMetaData, or with nulls to show a
 * selection prompt. getTextForEntry builds the page in order: warnings for the license row limit,
 * for unknown or too few rows and for sizes that may run slowly; then name, counts and
 * annotations; then label statistics, other special attributes and up to 100 regular column names.
 * Every update replaces the whole text and scrolls back to the top.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.modelsimulator.ui.RoundedCornerBorder;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.license.LicenseConstants;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.product.Product;
import com.solrevex.license.violation.LicenseConstraintViolation;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.text.NumberFormat;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * The info panel for the data chooser
 *
 */
class DataChooserInfoPanel extends JPanel {

	
	private static final long serialVersionUID = 4731063619169948799L;
	
	private static final int PREFERRED_WIDTH = 350;
	private static final int PREFERRED_HEIGHT = 500;
	private static final int MIN_WIDTH = 300;
	private static final int MIN_HEIGHT = 300;
	
	private static final int NUMBER_OF_COLUMNS_LARGE = 1000;
	private static final int NUMBER_OF_COLUMNS_MEDIUM = 200;
	private static final int NUMBER_OF_COLUMNS_SMALL = 100;
	private static final int NUMBER_OF_COLUMNS_TINY = 25;
	
	private static final int NUMBER_OF_ROWS_MASSIVE = 2000000;
	private static final int NUMBER_OF_ROWS_HUGE = 1500000;
	private static final int NUMBER_OF_ROWS_LARGE = 400000;
	private static final int NUMBER_OF_ROWS_MEDIUM = 200000;
	private static final int NUMBER_OF_ROWS_SMALL = 30000;
	
	
	/**
	 * One editor is reused for every state, and each setter replaces its entire HTML rather than
	 * appending.
	 */
	private final JEditorPane editor = new JEditorPane("text/html", "<html>-</html>");

	
	
	
	/**
	 * The stylesheet is updated on the kit before the kit is installed, so its rules apply to
	 * every page shown later.
	 */
	DataChooserInfoPanel() {
		setLayout(new BorderLayout());
		editor.setEditable(false);
		ExtendedHTMLEditorKit hed = new ExtendedHTMLEditorKit();
		hed.setStyleSheet(StylesheetProvider.updateStyleSheet(hed.getStyleSheet()));
		editor.setEditorKit(hed);
		editor.setBackground(Color.WHITE);
		editor.setContentType("text/html");

		ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(editor);
		scrollPane.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
		scrollPane.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
		scrollPane.setBorder(new RoundedCornerBorder(ChartTools.HIGHLIGHT_COLOR, Color.WHITE));
		add(scrollPane, BorderLayout.CENTER);

		// Starts in the prompt state, so the panel is never blank before a selection is made.
		updateRepositoryLocation(null, null);
	}
	
	void showWaitText() {
		editor.setText("<html><h1>Information</h1><p>Retrieving meta data - please wait" + "...</p>" + "</html>");
	}
	
	void showNoMetaDataText() {
		editor.setText("<html><h1>Information</h1><p>No meta data available. " +
				"Please make sure to only use non-corrupted example sets.</p></html>");
	}
	
	/**
	 * With a null entry the metaData argument is ignored. With a non-null entry metaData must also
	 * be non-null, because getTextForEntry dereferences it unconditionally.
	 */
	void updateRepositoryLocation(IOObjectEntry entry, ExampleSetMetaData metaData) {
		if (entry == null) {
			editor.setText("<html><h1>Information</h1><p>Please select a data set from your " +
					"repositories.</p></html>");
		} else {
			editor.setText(getTextForEntry(entry,metaData));
		}
		// Replacing the text can leave the view scrolled down, so the caret is moved to the start
		// to show the top of the page.
		editor.setCaretPosition(0);
	}
	
	/**
	 * A row count of zero is read as unknown rather than empty. Warnings come first so they are
	 * visible without scrolling.
	 */
	private String getTextForEntry(IOObjectEntry entry, ExampleSetMetaData metaData) {
		StringBuilder builder = new StringBuilder();
		builder.append("<html><h1>Information</h1>");
		
		// special warnings
		int numberOfRows = (Integer)metaData.getNumberOfExamples().getNumber();
		// Counts regular and special attributes together, so the size warning below sees every
		// column.
		int numberOfAllColumns = metaData.getAllAttributes().size();
		
		// Grouped integer format in the default locale; with English grouping, 1500000 prints as
		// 1,500,000.
		NumberFormat format = NumberFormat.getIntegerInstance();
		format.setGroupingUsed(true);

		Product product = ProductConstraintManager.INSTANCE.getProduct();
		// A non-null violation means the row count exceeds the license constraint; its constraint
		// value is shown as the limit.
		final LicenseConstraintViolation<Integer, Integer> violation = LicenseManagerRegistry.INSTANCE.get()
				.checkConstraintViolation(product, LicenseConstants.DATA_ROW_CONSTRAINT, numberOfRows, false);
		if (violation != null) {
			Integer licenseLimit = (Integer)violation.getConstraintValue();
			builder.append("<div style=\"color: #554444; background:#ffecec; border:1px solid #f5aca6; font-weight:bold; " +
						"border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">" +
						"The row limit of your license is " + format.format(licenseLimit) + "! " +
						"This data set has " + format.format(numberOfRows) + " rows.</div>");	
			builder.append("<br />");
		}
		
		// Shown only as a warning: DataChooserStep still treats zero rows as acceptable, so the
		// Next button can be enabled here.
		if (numberOfRows == 0) { // we don't know the number of rows
			builder.append("<div style=\"color: #554433; background:#fff8c4; border:1px solid #f2c779; font-weight:bold; " +
					"border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">" +
					"The number of rows is unknown.  You need at least " + format.format(DataChooserStep.MIN_ROWS) + " rows.</div>");
			builder.append("<br />");
		} else if (numberOfRows < DataChooserStep.MIN_ROWS) {
			builder.append("<div style=\"color: #554444; background:#ffecec; border:1px solid #f5aca6; font-weight:bold; " +
				"border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">" +
				"You need at least " + format.format(50) + " rows! " +
				"This data set has only " + format.format(numberOfRows) + " rows.</div>");
			builder.append("<br />");
		}
		
		// Tiers trade columns against rows, and more columns means a lower row threshold. Example:
		// 150 columns falls in the above-100 tier and warns only above 400,000 rows, while 20
		// columns warns only above 2,000,000. All comparisons are strict.
		boolean showWarning = false;
		if (numberOfAllColumns > NUMBER_OF_COLUMNS_LARGE) {
			if (numberOfRows > NUMBER_OF_ROWS_SMALL) {
				showWarning = true;
			}
		} else if (numberOfAllColumns > NUMBER_OF_COLUMNS_MEDIUM) {
			if (numberOfRows > NUMBER_OF_ROWS_MEDIUM) {
				showWarning = true;
			}
		} else if (numberOfAllColumns > NUMBER_OF_COLUMNS_SMALL) {
			if (numberOfRows > NUMBER_OF_ROWS_LARGE) {
				showWarning = true;
			}
		} else if (numberOfAllColumns > NUMBER_OF_COLUMNS_TINY) {
			if (numberOfRows > NUMBER_OF_ROWS_HUGE) {
				showWarning = true;
			}
		} else {
			if (numberOfRows > NUMBER_OF_ROWS_MASSIVE) {
				showWarning = true;
			}
		}
		
		if (showWarning) {
			builder.append("<div style=\"color: #554433; background:#fff8c4; border:1px solid #f2c779; font-weight:bold; " +
					"border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">" +
					"This large data set will cause long run times.  Your hardware might not be sufficient to " +
					"successfully create models on this data.  We recommend using a smaller data sample instead.</div>");
			builder.append("<br />");
		}
		
		// other info
		builder.append("<p>");			
		builder.append("Name: <b>").append(entry.getName()).append("</b><br />");
		if (numberOfRows == 0) {
			builder.append("Number of rows: <b>?</b><br />");
		} else {
			builder.append("Number of rows: <b>").append(format.format(numberOfRows)).append("</b><br />");
		}
		// Only regular attributes count as columns here; specials are reported separately as all
		// attributes minus regular ones.
		builder.append("Number of columns: <b>").append(format.format(metaData.getNumberOfRegularAttributes())).append("</b><br />");
		int specialNo = metaData.getAllAttributes().size() - metaData.getNumberOfRegularAttributes();
		if (specialNo>0) {
			builder.append("Number of specials: <b>").append(format.format(specialNo)).append("</b><br />");
		}
		// Each annotation is printed as one key: value line inside the same paragraph.
		final Annotations annotations = metaData.getAnnotations();
		if (annotations != null && !annotations.isEmpty()) {
			for (String key : annotations.getKeys()) {
				builder.append(key);
				builder.append(": ");
				builder.append(annotations.get(key));
				builder.append("<br />");
			}
		}
		builder.append("</p>");
		
		// The label name is kept so the Other Specials list below can skip the label.
		String labelName = null;
		AttributeMetaData labelMetaData = metaData.getLabelMetaData();
		if (labelMetaData != null) {
			labelName = labelMetaData.getName();
			builder.append("<br /><h3>Label / Target</h3>");
			builder.append("<p>");
			builder.append("Name: ").append(labelName).append("<br />");
			builder.append("Type: ").append(labelMetaData.getValueTypeName()).append("<br />");
			int valueType = labelMetaData.getValueType();
			// Numerical labels show the mean and numeric range. Other labels show the mode, if
			// present, and the set of values.
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
				builder.append("Mean: ").append(Tools.formatIntegerIfPossible((((Double)labelMetaData.getMean().getNumber()).doubleValue()))).append("<br />");
				builder.append("Range: ").append(labelMetaData.getValueRange().toString()).append("<br />");
			} else {
				String modeValue = labelMetaData.getMode();
				if (modeValue != null) {
					builder.append("Mode: ").append(labelMetaData.getMode()).append("<br />");
				}
				builder.append("Range: ").append(labelMetaData.getValueSet().toString()).append("<br />");
			}
			// The missing-value count is formatted through the same helper as the mean.
			builder.append("Missing: ").append(Tools.formatIntegerIfPossible((((Integer)labelMetaData.getNumberOfMissingValues().getNumber()).intValue())));
			builder.append("</p>");			
		}
		
		// Needs a special besides the label.
		if (specialNo>(labelName != null ? 1 : 0) && metaData.getAllAttributes().size()>0) {
			// Reached only when at least one special attribute exists besides the label; for
			// example, a label as the only special gives specialNo 1 against a threshold of 1, so
			// the section is skipped.
			builder.append("<br /><h3>Other Specials</h3>");
			builder.append("<p>");
			// The first flag places a comma before every name except the first one written.
			boolean first = true;
			for (AttributeMetaData amd : metaData.getAllAttributes()) {
				if (!amd.isSpecial()) continue;
				if (labelName == null || !labelName.equals(amd.getName())) {
					if (first) {
						first = false;
					} else {
						builder.append(", ");
					}
					builder.append(amd.getName());
				}
			}
			builder.append("</p>");
		}
		
		if (metaData.getAllAttributes().size()>0) {
			builder.append("<br /><h3>Attributes / Columns</h3>");
			builder.append("<p>");
			// The counter counts only regular attributes. The limit is checked before each
			// attribute, so after 100 names an ellipsis is added as soon as any further attribute,
			// even a special one, is reached.
			int counter = 0;
			boolean first = true;
			for (AttributeMetaData amd : metaData.getAllAttributes()) {
				if (counter >= NUMBER_OF_COLUMNS_SMALL) {
					builder.append("...");
					break;
				}
				if (!amd.isSpecial()) {
					if (first) {
						first = false;
					} else {
						builder.append(", ");
					}
					builder.append(amd.getName());
					counter++;
				}
			}
			builder.append("</p>");
		}
		builder.append("</html>");
		return builder.toString();
	}
	
}
