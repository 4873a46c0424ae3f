/*
 * Shows an HTML description of the chosen repository data entry in a read-only, white, scrollable
 * editor pane. The public update methods each build a complete HTML string into currentText and
 * then call updateEditorInEDT, which queues the text change on the Swing event thread. For a
 * selected entry, getTextForEntry builds the text from the table meta data. It shows the entry
 * name and counts, a size warning for tables with many rows and columns, details of the label
 * column, other role columns, and up to 100 regular column names. The constructor ends by showing
 * the "select data" message.
 */
package com.solrevex.extension.interactivity.gui.wizard.components;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.extension.interactivity.gui.wizard.tools.StylesheetProvider;
import com.solrevex.extension.interactivity.gui.wizard.tools.WizardTools;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.ports.metadata.table.ColumnInfo;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.tools.NumberTools;
import com.solrevex.tools.belt.BeltMetaDataTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalTime;
import java.util.Set;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * Panel showing information about the selected data entry and its table meta data.
 */
public class DataChooserInfoPanel extends JPanel {

	/** Default width of the info panel. */
	private static final int PREFERRED_WIDTH = 350;

	/** Default height of the info panel. */
	private static final int PREFERRED_HEIGHT = 500;

	/** Minimum width of the info panel. */
	private static final int MIN_WIDTH = 300;
	/** Minimum height of the info panel. */
	private static final int MIN_HEIGHT = 300;

	/** Column number limit for huge datasets. */
	private static final int NUMBER_OF_COLUMNS_LARGE = 1000;

	/** Column number limit for large datasets. */
	private static final int NUMBER_OF_COLUMNS_MEDIUM = 200;

	/** Column number limit for large datasets. */
	private static final int NUMBER_OF_COLUMNS_SMALL = 100;

	/** Column number limit for large datasets. */
	private static final int NUMBER_OF_COLUMNS_TINY = 25;

	/** Row number limit for massive datasets. */
	private static final int NUMBER_OF_ROWS_MASSIVE = 2_000_000;

	/** Row number limit for huge datasets. */
	private static final int NUMBER_OF_ROWS_HUGE = 1_500_000;

	/** Row number limit for large datasets. */
	private static final int NUMBER_OF_ROWS_LARGE = 400_000;

	/** Row number limit for large datasets. */
	private static final int NUMBER_OF_ROWS_MEDIUM = 200_000;

	/** Row number limit for large datasets. */
	private static final int NUMBER_OF_ROWS_SMALL = 30_000;

	/**
	 * The "-" placeholder is replaced before the panel is shown, because the constructor calls
	 * updateRepositoryLocation at its end.
	 */
	private final JEditorPane editor = new JEditorPane("text/html", "<html>-</html>");
	/**
	 * The HTML most recently built by any update method. The queued editor task reads this field
	 * when it runs, not when it is queued, so two updates queued close together both display the
	 * later text.
	 */
	private String currentText = "";

	/**
	 * Creates the info panel.
	 */
	public DataChooserInfoPanel() {
		super();
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);
		editor.setEditable(false);
		ExtendedHTMLEditorKit hed = new ExtendedHTMLEditorKit();
		// The kit's stylesheet is swapped for the lighter wizard variant before the kit is
		// installed, so the generated headings and paragraphs use that styling.
		hed.setStyleSheet(StylesheetProvider.updateLighterStyleSheet(hed.getStyleSheet()));
		editor.setEditorKit(hed);
		editor.setBackground(Color.WHITE);
		editor.setForeground(WizardTools.NEUTRAL2_COLOR);
		editor.setContentType("text/html");

		ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(editor);
		scrollPane.setBackground(Color.WHITE);
		// The size limits go on the scroll pane rather than the editor, so long text scrolls
		// within a pane of about 350 by 500 instead of growing the panel.
		scrollPane.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
		scrollPane.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
		scrollPane.setBorder(new RoundedCornerBorder(WizardTools.HIGHLIGHT_COLOR, Color.WHITE));

		add(scrollPane, BorderLayout.CENTER);
		// init missing selection message
		updateRepositoryLocation(null, null);

	}

	/**
	 * Sets and shows the "loading data" infotext.
	 */
	public void showWaitText() {
		// All label keys in this class are looked up for the "load_data" wizard step.
		currentText =
				"<html><h1>" + WizardTools.createGUILabelForStep("info_panel.loading.title", "load_data") +
						"</h1><p>" +
						WizardTools.createGUILabelForStep("info_panel.loading.message", "load_data") +
						"</p></html>";
		updateEditorInEDT();

	}

	/**
	 * Sets and shows the infotext for missing meta data.
	 */
	public void showNoMetaDataText() {
		currentText = "<html><h1>" +
				WizardTools.createGUILabelForStep("info_panel.no_md.title", "load_data") +
				"</h1><p>" +
				WizardTools.createGUILabelForStep("info_panel.no_md.message", "load_data") +
				"</p></html>";
		updateEditorInEDT();

	}

	/**
	 * Updates the selected repository location.
	 *
	 * @param entry
	 * 		The selected entry. Can be {@code null} to indicate no selection.
	 * @param metaData
	 * 		The table meta data, that can be used to generate the information text.
	 */
	public void updateRepositoryLocation(IOObjectEntry entry, TableMetaData metaData) {
		// A null entry means nothing is selected, and metaData is then ignored. For a non-null
		// entry, metaData must not be null, because getTextForEntry dereferences it directly.
		if (entry == null) {
			currentText = "<html><h1>" +
					WizardTools.createGUILabelForStep("info_panel.select_data.title", "load_data") +
					"</h1><p>" +
					WizardTools.createGUILabelForStep("info_panel.select_data.message", "load_data") +
					"</p></html>";
		} else {
			currentText = getTextForEntry(entry, metaData);
		}
		updateEditorInEDT();
	}

	/**
	 * Callers may run on any thread. The Swing editor is touched only inside the task handed to
	 * SwingTools.invokeLater.
	 */
	private void updateEditorInEDT() {
		// Ensure we have a handle on the Swing thread
		SwingTools.invokeLater(() -> {
			editor.setText(currentText);
			// Resetting the caret to the start scrolls the view back to the top of the new text.
			editor.setCaretPosition(0);
		});
	}

	/**
	 * Builds a text from the given repository entry and the table meta data.
	 *
	 * @param entry
	 * 		The selected entry.
	 * @param metaData
	 * 		The table meta data to extract characteristic information from.
	 * @return the HTML information text
	 */
	private String getTextForEntry(IOObjectEntry entry, TableMetaData metaData) {
		StringBuilder builder = new StringBuilder();
		builder.append("<html><h1>")
				.append(WizardTools.createGUILabelForStep("info_panel.details.title", "load_data"))
				.append("</h1>");

		int numberOfRows = metaData.height().getNumber().intValue();
		// This counts all columns, special ones included, unlike regularNo below, which counts
		// only regular columns. Only this total feeds the size warning.
		int numberOfAllColumns = metaData.labels().size();

		NumberFormat format = NumberFormat.getIntegerInstance();
		// Grouping is locale dependent; for example, 1234567 rows shows as "1,234,567" in an
		// English locale.
		format.setGroupingUsed(true);

		// The more columns a table has, the lower its row limit, and every comparison is strict.
		// For example, 300 columns falls in the over-200 band, so 250,000 rows (more than 200,000)
		// shows the warning. With 20 columns, exactly 2,000,000 rows does not show it.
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

		// The warning box uses inline styles and is placed above the detail paragraph.
		if (showWarning) {
			builder.append(
					"<div style=\"color: #554433; background:#fff8c4; border:1px solid #f2c779; font-weight:bold; " +
							"border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">");
			builder.append(WizardTools.createGUILabelForStep("info_panel.details.large_warning", "load_data"));
			builder.append("</div><br />");
		}

		// Splits the columns into regular ones and special (role) ones, which are counted and
		// listed separately below.
		TableMetaData tableRegularMD = BeltMetaDataTools.regularSubtable(metaData);
		TableMetaData tableSpecialMD = BeltMetaDataTools.specialSubtable(metaData);

		builder.append("<p>");
		builder.append(WizardTools.createGUILabelForStep("info_panel.details.name", "load_data")).append(": <b>")
				.append(entry.getName()).append("</b><br />");
		builder.append(WizardTools.createGUILabelForStep("info_panel.details.row_number", "load_data"))
				.append(": <b>")
				.append(format.format(numberOfRows)).append("</b><br />");
		int regularNo = tableRegularMD.labels().size();
		builder.append(WizardTools.createGUILabelForStep("info_panel.details.col_number", "load_data"))
				.append(": <b>")
				.append(format.format(regularNo)).append("</b><br />");
		int specialNo = tableSpecialMD.labels().size();
		// The special column count line is omitted when there are none.
		if (specialNo > 0) {
			builder.append(WizardTools.createGUILabelForStep("info_panel.details.specials_number", "load_data"))
					.append(": <b>")
					.append(format.format(specialNo)).append("</b><br />");
		}
		builder.append("</p>");

		String labelName = null;
		// If several columns have the LABEL role, only the first one returned by the set's
		// iterator is described.
		Set<String> targetColumns = tableSpecialMD.selectByColumnMetaData(ColumnRole.LABEL);
		boolean hasLabel = !targetColumns.isEmpty();
		if (hasLabel) {
			labelName = targetColumns.iterator().next();
			ColumnInfo targetColInfo = tableSpecialMD.column(labelName);
			builder.append("<br /><h3>")
					.append(WizardTools.createGUILabelForStep("info_panel.details.target", "load_data"))
					.append("</h3>");
			builder.append("<p>");
			builder.append(WizardTools.createGUILabelForStep("info_panel.details.name", "load_data")).append(": ")
					.append(labelName).append("<br />");

			// The type and range lines appear only when the type is known, but the missing value
			// count at the end is written either way.
			if (targetColInfo.getType().isPresent()) {
				ColumnType<?> colType = targetColInfo.getType().get();
				builder.append(WizardTools.createGUILabelForStep("info_panel.details.type", "load_data")).append(": ")
						.append(colType.id()).append("<br />");
				if (colType.category() == Column.Category.NUMERIC) {
					if (targetColInfo.getNumericRange().isPresent()) {
						builder.append(WizardTools.createGUILabelForStep("info_panel.details.range", "load_data"))
								.append(": ")
								.append(targetColInfo.getNumericRange().get()).append("<br />");
					}
				} else if (colType.category() == Column.Category.CATEGORICAL) {
					// Categorical targets list their values when there are at most 10; otherwise
					// only the count is shown. For example, 12 values shows "12".
					int dictSize = targetColInfo.getDictionary().getValueSet().size();
					if (dictSize <= 10) {
						builder.append(WizardTools.createGUILabelForStep("info_panel.details.range", "load_data"))
								.append(": ")
								.append(targetColInfo.getDictionary().getValueSet().toString()).append("<br />");
					} else {
						builder.append(WizardTools.createGUILabelForStep("info_panel.details.values", "load_data"))
								.append(": ")
								.append(targetColInfo.getDictionary().getValueSet().size()).append("<br />");
					}
				} else if (ColumnType.DATETIME.equals(colType) && targetColInfo.getObjectRange(Instant.class).isPresent()) {
					builder.append(WizardTools.createGUILabelForStep("info_panel.details.range", "load_data"))
							.append(": ")
							.append(targetColInfo.getObjectRange(Instant.class).get()).append("<br />");
				} else if (ColumnType.TIME.equals(colType) && targetColInfo.getObjectRange(LocalTime.class).isPresent()) {
					builder.append(WizardTools.createGUILabelForStep("info_panel.details.range", "load_data"))
							.append(": ")
							.append(targetColInfo.getObjectRange(LocalTime.class).get()).append("<br />");
				}
			}
			builder.append(WizardTools.createGUILabelForStep("info_panel.details.missing", "load_data"))
					.append(": ").append(
							NumberTools.formatIntegerIfPossible(targetColInfo.getMissingValues().getNumber().intValue()));
			builder.append("</p>");
		}

		// This section appears only when there are special columns besides the label. For example,
		// if specialNo is 1 and that column is the label, the section is skipped.
		if (specialNo > (hasLabel ? 1 : 0)) {
			// special columns besides the label
			builder.append("<br /><h3>")
					.append(WizardTools.createGUILabelForStep("info_panel.details.other_specials", "load_data"))
					.append("</h3>");
			builder.append("<p>");
			boolean first = true;
			for (String colName : tableSpecialMD.labels()) {
				if (colName.equals(labelName)) {
					continue; // skip label here
				}
				// Special columns without a ColumnRole are skipped. The first flag then places
				// separators only between entries that are actually written.
				ColumnRole colRole = tableSpecialMD.getFirstColumnMetaData(colName, ColumnRole.class);
				if (colRole == null) {
					continue;
				}
				if (first) {
					first = false;
				} else {
					builder.append("<br />");
				}
				builder.append(colRole.name()).append(": ").append(colName);
			}
			builder.append("</p>");
		}

		// now list the regular column names, limited to 100 columns
		if (regularNo > 0) {
			builder.append("<br /><h3>")
					.append(WizardTools.createGUILabelForStep("info_panel.details.columns", "load_data"))
					.append("</h3>");
			builder.append("<p>");
			int counter = 0;
			boolean first = true;
			for (String colName : tableRegularMD.labels()) {
				// With 150 regular columns, 100 names are written followed by "...". With exactly
				// 100 names, the loop ends without an ellipsis.
				if (counter >= 100) {
					builder.append("...");
					break;
				}
				if (first) {
					first = false;
				} else {
					builder.append(", ");
				}
				builder.append(colName);
				counter++;
			}
			builder.append("</p>");
		}

		builder.append("</html>");
		return builder.toString();
	}
}
