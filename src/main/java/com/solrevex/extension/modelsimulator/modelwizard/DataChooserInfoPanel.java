package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.extension.interactivity.gui.wizard.components.RoundedCornerBorder;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.license.LicenseConstants;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.product.Product;
import com.solrevex.license.violation.LicenseConstraintViolation;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDNumber;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.text.NumberFormat;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * Panel to display a description of the currently selected data set (Example Set).
 *
 */
class DataChooserInfoPanel extends JPanel {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 4731063619169948799L;

    /**
     * Preferred width.
     **/
    private static final int PREFERRED_WIDTH = 350;


    /**
     * Preferred height.
     **/
    private static final int PREFERRED_HEIGHT = 500;

    /**
     * Minimum width.
     **/
    private static final int MIN_WIDTH = 300;


    /**
     * Minimum height.
     **/
    private static final int MIN_HEIGHT = 300;

    /**
     * When the given data set contains more than this threshold columns, warnings for too much columns are shown.
     **/
    private static final int NUMBER_OF_COLUMNS_LARGE = 1000;

    /**
     * When the given data set contains more than this threshold columns, warnings for too much columns are shown.
     **/
    private static final int NUMBER_OF_COLUMNS_MEDIUM = 200;

    /**
     * When the given data set contains more than this threshold columns, warnings for too much columns are shown.
     **/
    private static final int NUMBER_OF_COLUMNS_SMALL = 100;

    /**
     * When the given data set contains more than this threshold columns, warnings for too much columns are shown.
     **/
    private static final int NUMBER_OF_COLUMNS_TINY = 25;

    /**
     * When the given data set contains more than these amounts of columns and more than these rows, the big-data-warning is shown.
     **/
    private static final int NUMBER_OF_ROWS_MASSIVE = 2_000_000;

    /**
     * When the given data set contains more than these amounts of columns and more than these rows, the big-data-warning is shown.
     **/
    private static final int NUMBER_OF_ROWS_HUGE = 1_500_000;

    /**
     * When the given data set contains more than these amounts of columns and more than these rows, the big-data-warning is shown.
     **/
    private static final int NUMBER_OF_ROWS_LARGE = 400_000;

    /**
     * When the given data set contains more than these amounts of columns and more than these rows, the big-data-warning is shown.
     **/
    private static final int NUMBER_OF_ROWS_MEDIUM = 200_000;

    /**
     * When the given data set contains more than these amounts of columns and more than these rows, the big-data-warning is shown.
     **/
    private static final int NUMBER_OF_ROWS_SMALL = 30_000;

    /**
     * The editor to show the meta data on.
     **/
    private final JEditorPane editor;


    /**
     * Constructor. Initializes the panel.
     */
    DataChooserInfoPanel() {
        super();

        // This placeholder is replaced at the end of the constructor by the default guidance text.
        editor = new JEditorPane("text/html", "<html>-</html>");
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        editor.setEditable(false);
        ExtendedHTMLEditorKit hed = new ExtendedHTMLEditorKit();
        hed.setStyleSheet(StylesheetProvider
                .updateLighterStyleSheet(hed.getStyleSheet()));
        editor.setEditorKit(hed);
        editor.setBackground(Color.WHITE);
        editor.setForeground(ChartTools.NEUTRAL2_COLOR);
        editor.setContentType("text/html");
        ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(editor);
        scrollPane.setBackground(Color.WHITE);
        scrollPane.setPreferredSize(new Dimension(PREFERRED_WIDTH,
                PREFERRED_HEIGHT));
        scrollPane.setMinimumSize(new Dimension(MIN_WIDTH, MIN_HEIGHT));
        scrollPane.setBorder(new RoundedCornerBorder(ChartTools.HIGHLIGHT_COLOR, Color.WHITE));

        add(scrollPane, BorderLayout.CENTER);

        // default text
        updateRepositoryLocation(null, null);
    }

    /**
     * Update display to "wait for calculation" state.
     */
    void showWaitText() {
        String text = HTMLStringUtils.encloseInHtml(HTMLStringUtils.encloseInTag("h1", I18N.getGUILabel("model_explorer.data_chooser.information.label")) +
                HTMLStringUtils.paragraph(I18N.getGUILabel("model_explorer.data_chooser.wait_text.label")));
        editor.setText(text);
    }

    /**
     * Show a message that there is no meta data for this data.
     */
    void showNoMetaDataText() {
        String text = HTMLStringUtils.encloseInHtml(HTMLStringUtils.encloseInTag("h1", I18N.getGUILabel("model_explorer.data_chooser.information.label")) +
                HTMLStringUtils.paragraph(I18N.getGUILabel("model_explorer.data_chooser.no_metadata.label")));
        editor.setText(text);
    }

    /**
     * Display the given entry in the information panel.
     *
     * @param entry
     *         the entry to show; by convention, can be {@code null} if the repository location in the data chooser
     *         could not be clearly retrieved. In this case, information on how to proceed will be shown.
     */
    void updateRepositoryLocation(IOObjectEntry entry, ExampleSetMetaData metaData) {

        // With a null entry the meta data is ignored. A non-null entry needs non-null meta data,
        // because getTextForEntry reads it without a check.
        if (entry == null) {
            String text = HTMLStringUtils.encloseInHtml(HTMLStringUtils.encloseInTag("h1", I18N.getGUILabel("model_explorer.data_chooser.information.label")) +
                    HTMLStringUtils.paragraph(I18N.getGUILabel("model_explorer.data_chooser.update_location.label")));
            editor.setText(text);
        } else {
            editor.setText(getTextForEntry(entry, metaData));
        }

        // Moving the caret to the start makes the scroll pane show the top of the new text instead
        // of keeping the previous scroll position.
        editor.setCaretPosition(0);
    }

    /**
     * Composes the text for the selected entry.
     *
     * @param entry
     *         the entry which has been selected in the Data Chooser. Never {@code null}.
     * @param metaData
     *         the entry's meta data.
     * @return the created text, ready to be added to the information editor.
     */
    private String getTextForEntry( IOObjectEntry entry, ExampleSetMetaData metaData ) {
        // The sections come in this order: license row-limit warning, row-count warning,
        // large-data warning, name and counts with annotations, label details, other special
        // attributes, and up to 100 regular attribute names.
        StringBuilder builder = new StringBuilder();
        builder.append(HTMLStringUtils.encloseInTag("h1", I18N.getGUILabel("model_explorer.data_chooser.information.label")));

        // A count of 0 is treated as an unknown number of rows below. It gets its own warning and
        // is shown as "?" instead of a number.
        int numberOfRows = (int) metaData.getNumberOfExamples().getNumber();
        // This counts both regular and special attributes, and only this total drives the
        // large-data tiers.
        int numberOfAllColumns = metaData.getAllAttributes().size();

        // show row limit violation
        NumberFormat format = NumberFormat.getIntegerInstance();
        // Grouping separators follow the default locale, so 1500000 prints as 1,500,000 in
        // English.
        format.setGroupingUsed(true);
        Product product = ProductConstraintManager.INSTANCE.getProduct();
        // A non-null violation means the row count exceeds the data-row constraint of the current
        // product's license. The message shows both the limit and the actual count.
        LicenseConstraintViolation<Integer, Integer> violation = LicenseManagerRegistry.INSTANCE.get().checkConstraintViolation(product, LicenseConstants.DATA_ROW_CONSTRAINT, numberOfRows, false);
        if (violation != null) {
            Integer licenseLimit = violation.getConstraintValue();
            builder.append("<div style=\"color: #554444; background:#ffecec; border:1px solid #f5aca6; font-weight:bold; border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">")
                    .append(I18N.getGUILabel("model_explorer.data_chooser.row_limit.label", format.format(licenseLimit), format.format(numberOfRows)))
                    .append("</div>");
            builder.append(HTMLStringUtils.brTag());
        }

        // too few examples warning
        if (numberOfRows == 0) {
            builder.append("<div style=\"color: #554433; background:#fff8c4; border:1px solid #f2c779; font-weight:bold; border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">")
                    .append(I18N.getGUILabel("model_explorer.data_chooser.unknown_rows.label", format.format(100)))
                    .append("</div>");
            builder.append(HTMLStringUtils.brTag());
        } else if (numberOfRows < 100) {
            builder.append("<div style=\"color: #554444; background:#ffecec; border:1px solid #f5aca6; font-weight:bold; border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">")
                    .append(I18N.getGUILabel("model_explorer.data_chooser.less_rows.label", format.format(100), format.format(numberOfRows)))
                    .append("</div>");
            builder.append(HTMLStringUtils.brTag());
        }

        // large data warning
        boolean showWarning = false;
        // The first matching column tier decides, and the more columns there are, the lower the
        // row threshold. For example, 1,001 columns warn above 30,000 rows, 150 columns above
        // 400,000, and 20 columns above 2,000,000. All bounds are exclusive, so exactly 1,000
        // columns falls into the tier for more than 200 columns.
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
            builder.append("<div style=\"color: #554433; background:#fff8c4; border:1px solid #f2c779; font-weight:bold; border-radius:10px; padding:10px 10px 10px 10px; margin:10px\">")
                    .append(I18N.getGUILabel("model_explorer.data_chooser.large_data.label"))
                    .append("</div>");
            builder.append(HTMLStringUtils.brTag());
        }

        builder.append("<p>");
        builder.append("Name: <b>").append(entry.getName()).append("</b><br />");

        // show available meta data information
        if (numberOfRows == 0) {
            builder.append(I18N.getGUILabel("model_explorer.data_chooser.number_rows.label"))
                    .append(": <b>?</b><br />");
        } else {
            builder.append(I18N.getGUILabel("model_explorer.data_chooser.number_rows.label"))
                    .append(": <b>").append(format.format(numberOfRows)).append("</b><br />");
        }
        // Only regular attributes are shown here, unlike the total used for the tiers above.
        builder.append(I18N.getGUILabel("model_explorer.data_chooser.number_columns.label"))
                .append(": <b>").append(format.format(metaData.getNumberOfRegularAttributes())).append("</b><br />");
        // The special count includes the label, if there is one.
        int specialNo = metaData.getAllAttributes().size() - metaData.getNumberOfRegularAttributes();
        if (specialNo > 0) {
            builder.append(I18N.getGUILabel("model_explorer.data_chooser.number_specials.label"))
                    .append(": <b>").append(format.format(specialNo)).append("</b><br />");
        }

        // copy annotations
        Annotations annotations = metaData.getAnnotations();
        if (annotations != null && !annotations.isEmpty()) {
            for (String key : annotations.getKeys()) {
                builder.append(key).append(": ").append(annotations.get(key)).append(HTMLStringUtils.brTag());
            }
        }
        builder.append("</p>");

        // copy label if present
        String labelName = null;
        AttributeMetaData labelMetaData = metaData.getLabelMetaData();
        if (labelMetaData != null) {
            labelName = labelMetaData.getName();
            builder.append("<br /><h3>")
                    .append(I18N.getGUILabel("model_explorer.data_chooser.target.label"))
                    .append("</h3>");

            builder.append("<p>");
            builder.append(I18N.getGUILabel("model_explorer.data_chooser.name.label"))
                    .append(": ").append(labelName).append(HTMLStringUtils.brTag());
            builder.append(I18N.getGUILabel("model_explorer.data_chooser.type.label"))
                    .append(": ").append(labelMetaData.getValueTypeName()).append(HTMLStringUtils.brTag());
            int valueType = labelMetaData.getValueType();
            // Numeric labels show the mean, only when it is known, and the value range. All other
            // labels show the mode, only when it is set, and the value set.
            if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL)) {
                if (labelMetaData.getMean().getRelation() != MDNumber.Relation.UNKNOWN) {
                    builder.append(I18N.getGUILabel("model_explorer.data_chooser.mean.label"))
                            .append(": ").append(Tools.formatIntegerIfPossible(labelMetaData.getMean().getNumber())).append(HTMLStringUtils.brTag());
                }
                builder.append(I18N.getGUILabel("model_explorer.data_chooser.range.label"))
                        .append(": ").append(labelMetaData.getValueRange().toString()).append(HTMLStringUtils.brTag());
            } else {
                String modeValue = labelMetaData.getMode();
                if (modeValue != null) {
                    builder.append(I18N.getGUILabel("model_explorer.data_chooser.mode.label"))
                            .append(": ").append(labelMetaData.getMode()).append(HTMLStringUtils.brTag());
                }
                builder.append(I18N.getGUILabel("model_explorer.data_chooser.range.label"))
                        .append(": ").append(labelMetaData.getValueSet().toString()).append(HTMLStringUtils.brTag());
            }
            builder.append(I18N.getGUILabel("model_explorer.data_chooser.missing.label"))
                    .append(": ").append(Tools.formatIntegerIfPossible(labelMetaData.getNumberOfMissingValues().getNumber()));
            builder.append("</p>");
        }

        // copy meta data information about special attributes except for the label
        if (specialNo > (labelName != null ? 1 : 0) && metaData.getAllAttributes().size() > 0) {
            builder.append("<br /><h3>")
                    .append(I18N.getGUILabel("model_explorer.data_chooser.other_specials.label"))
                    .append("</h3>");

            builder.append("<p>");

            boolean first = true;
            for (AttributeMetaData amd : metaData.getAllAttributes()) {
                if (amd.isSpecial()) {
                    // except for label
                    if (labelName == null || !labelName.equals(amd.getName())) {
                        if (first) {
                            first = false;
                        } else {
                            builder.append(", ");
                        }
                        builder.append(amd.getName());
                    }
                }
            }

            builder.append("</p>");
        }

        // copy first attributes, if available, except for special attributes
        if (metaData.getAllAttributes().size() > 0) {
            builder.append("<br /><h3>")
                    .append(I18N.getGUILabel("model_explorer.data_chooser.attributes.label"))
                    .append("</h3>");

            builder.append("<p>");
            int counter = 0;
            boolean first = true;
            for (AttributeMetaData amd : metaData.getAllAttributes()) {
                // At most 100 regular names are listed. Once 100 are listed, the next attribute of
                // any kind, special or not, ends the list with "...".
                if (counter >= 100) {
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

        return HTMLStringUtils.encloseInHtml(builder.toString());
    }
}
