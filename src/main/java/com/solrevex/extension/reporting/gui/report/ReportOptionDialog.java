/*
 * Shows a dialog with three tabs, Page, Font and Table, whose controls are filled from the report
 * parameters held by the ConfigurationListener and written back to them when OK is pressed. The
 * constructor builds the whole component tree at once, reading each parameter through getParameter
 * and keeping a default or a null field when a read fails with UndefinedParameterError.
 * actionPerformed is the single handler for every button and checkbox. Font checkboxes and the
 * directory button rebuild the font lists of all six font selectors through the iText FontFactory,
 * and colour buttons open a colour chooser. OK calls ok() to store the values, while Cancel closes
 * the dialog without storing anything. The preview panel is shared with the page size and template
 * panels so that edits made in them can be shown there.
 */
package com.solrevex.extension.reporting.gui.report;

import com.lowagie.text.FontFactory;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.parameter.ParameterTypeColor;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * Acts as its own ActionListener, so every control registered with addActionListener(this) ends up
 * in actionPerformed, which tells the controls apart by comparing the event source with the
 * fields.
 */
public class ReportOptionDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1868183867079138876L;

	/**
	 * Source of all initial values through getParameters().getParameter, and target of ok(), which
	 * writes each value back with setParameter. It is already read inside the constructor, so it
	 * must be non-null when the dialog is created.
	 */
	private ConfigurationListener listener;

	/* font selectors */
	private ReportOptionsGUIComponents.FontSelector sectionOneFontSelector;
	private ReportOptionsGUIComponents.FontSelector sectionTwoFontSelector;
	private ReportOptionsGUIComponents.FontSelector sectionThreeFontSelector;
	private ReportOptionsGUIComponents.FontSelector sectionFourFontSelector;
	private ReportOptionsGUIComponents.FontSelector sectionFiveFontSelector;
	private ReportOptionsGUIComponents.FontSelector textContentFontSelector;

	/* Strings resulting from the indexes of selected comboboxes */
	private String[] availablePageSizes = new String[] { "A4", "Letter", "A6",
			"A5", "A3", "Legal", "B7", "B6", "B5", "B4", "B3", "custom" };
	/**
	 * Maps a numeric page_format parameter to the orientation name handed to the page size panel,
	 * so "1" becomes "landscape". The position of each entry is what a stored index means, just as
	 * with availablePageSizes above.
	 */
	private String[] availablePageFormats = new String[] { "portrait",
			"landscape" };
	/**
	 * Index lookup for template_type: a stored "2" is turned into "image" before the template
	 * panel is built, while a value that is not a number is passed on unchanged.
	 */
	private String[] supportedTemplateFormats = new String[] { "none",
			"pdf", "image" };
	/**
	 * Index lookup for image_alignment, used the same way: "0" becomes "aspect_ratio" and "1"
	 * becomes "fit_to_page".
	 */
	private String[] supportedImageAlignments = new String[] { "aspect_ratio",
			"fit_to_page" };

	/* determines whether the template options are shown and stored */
	private boolean useTemplate;

	/* font properties */
	private JCheckBox useSystemFonts;
	/**
	 * Its state decides whether fontDirectory is passed on to getAvailableFonts, and whether the
	 * path field and the select button are enabled.
	 */
	private JCheckBox useDirectoryFonts;
	/**
	 * Set from the font_drectory parameter during construction, and replaced only when the user
	 * picks an existing directory. ok() writes it back only when it is non-null.
	 */
	private File fontDirectory;     // the selected font directory
	/**
	 * Shows the absolute path of fontDirectory, or the prompt text when none is known. ok() reads
	 * fontDirectory, not this field's text, so typing here changes nothing that is stored.
	 */
	private JTextField fontDirectoryPath;
	private JButton selectFontDirectory; // select a directory to collect font files

	/**
	 * Filled once, on the first call of getAvailableFonts, with every family FontFactory has
	 * registered at that moment. It is reused whenever neither system nor directory fonts are
	 * requested.
	 */
	private String[] standardFonts;     // standard fonts support by iText
	/**
	 * Snapshot taken right after FontFactory.registerDirectories(). Because registrations add up,
	 * it also holds the standard fonts and any directory fonts registered before.
	 */
	private String[] systemFonts;       // fonts found on the system
	/**
	 * Snapshot taken right after the chosen directory is registered, so it lists that directory's
	 * fonts together with everything registered earlier.
	 */
	private String[] directoryFonts;    // fonts found in the selected font directory

	/* ok/cancel buttons */
	private JButton btOK;
	private JButton btCancel;

	/* preferably, the previewArea should be the only shared item which can be accessed in the panels */
	private ReportOptionsGUIComponents.PageSizePanel pageSizePanel;        // a component to configure the page size
	/**
	 * Built only when useTemplate is true and otherwise left null, which is why ok() reads it only
	 * inside its useTemplate branch.
	 */
	private ReportOptionsGUIComponents.TemplatePanel templatePanel;        // a component to configure templates, backgrounds and watermarks
	/**
	 * Backed by a SpinnerNumberModel ranging from 1 to 500 in steps of 1. ok() stores its current
	 * value as text.
	 */
	private JSpinner tableColumnNumber; // the number of columns displayed in a result table

	/* table color choosers */
	private JButton selectTableRowColorOne;
	private JButton selectTableRowColorTwo;
	private JButton selectTableHeaderColor;

	/**
	 * Table colours currently chosen. Each starts from its parameter through string2Color and
	 * stays null if reading that parameter fails. It is replaced only when the colour chooser
	 * returns a colour.
	 */
	private Color tableRowColorOne;
	private Color tableRowColorTwo;
	private Color tableHeaderColor;

	/**
	 * Created first in the build so that the same instance can be handed to both the page size
	 * panel and the template panel.
	 */
	private ReportOptionsPreviewPanel previewArea; // a preview area which is used by other dialog panels


	/**
	 * Uses the application's main frame as owner and builds the complete dialog before returning.
	 * Nothing here calls setVisible, so the caller has to show the dialog.
	 */
	public ReportOptionDialog(String name, ConfigurationListener listener,
							  boolean useTemplate) {
		super(SolreVexGUI.getMainFrame(), name);
		this.listener = listener;
		this.useTemplate = useTemplate;
		buildReportOptionsDialog();
	}

	/**
	 * Lays out the dialog in a vertical GridBag, where the tabbed pane takes all extra space and
	 * the button row below keeps its preferred size. Each parameter read sits in its own try
	 * block. An undefined parameter therefore only leaves that block's component or value at its
	 * default and does not abort the whole build.
	 */
	private void buildReportOptionsDialog() {

		// set a general layout of type GridBag
		GridBagLayout reportOptionsDialogLayout = new GridBagLayout();
		setLayout(reportOptionsDialogLayout);

		// a constraint which is used in the layout
		GridBagConstraints optionsConstraints = new GridBagConstraints();
		optionsConstraints.insets = new Insets(4, 4, 4, 4);
		optionsConstraints.weightx = 1;
		optionsConstraints.weighty = 1;
		optionsConstraints.fill = GridBagConstraints.BOTH;
		// REMAINDER ends the grid row after each component, so the tabbed pane and the button
		// panel are stacked one above the other.
		optionsConstraints.gridwidth = GridBagConstraints.REMAINDER;

		// a tabbed pane where page options, font options and table options can be edited
		JTabbedPane mainOptionsPane = new JTabbedPane();

		// the panel where the page options can be edited
		JSplitPane pagePane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		pagePane.setDividerLocation(0.6);
		// A resize weight of 0.6 hands 60 percent of any extra width to the property side on the
		// left and 40 percent to the preview.
		pagePane.setResizeWeight(0.6);


		// a preview area on the right for the currently configured page settings
		previewArea = new ReportOptionsPreviewPanel();
		// The preview gets a titled border around an etched border, which marks it as a read-only
		// view next to the editable panels.
		javax.swing.border.Border border = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Preview"), BorderFactory.createEtchedBorder());
		previewArea.setBorder(border);
		previewArea.useBackgroundImage(false);

		// a panel on the left which has 'templatePanel' and 'pageSizePanel' underneath each other
		JPanel propertyPanel = new JPanel(new BorderLayout());

		GridBagLayout propertyPanelLayout = new GridBagLayout();
		propertyPanel.setLayout(propertyPanelLayout);

		GridBagConstraints propertyPanelConstraints = new GridBagConstraints();
		propertyPanelConstraints.insets = new Insets(4, 4, 4, 4);
		// With REMAINDER and fill NONE, the template panel and the page size panel each take a
		// full row at their preferred size, stacked one under the other.
		propertyPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		propertyPanelConstraints.weightx = 1;
		propertyPanelConstraints.weighty = 1;
		propertyPanelConstraints.fill = GridBagConstraints.NONE;

		// a panel to configure the size of a page
		try {
			// page_size may hold either an index into availablePageSizes or a size name. "1"
			// parses to index 1 and yields "Letter", while "A4" throws NumberFormatException and
			// is used as it stands. A null value also throws NumberFormatException in
			// Integer.valueOf, so pageSize becomes null. The same pattern follows for page_format.
			String pageSizeParameter = listener.getParameters().getParameter("page_size");
			String pageSize = null;
			try {
				int pageSizeIndex = Integer.valueOf(pageSizeParameter);
				pageSize = availablePageSizes[pageSizeIndex];
			} catch (NumberFormatException e) {
				pageSize = pageSizeParameter;
			}
			String orientationParameter = listener.getParameters().getParameter("page_format");
			String orientation = null;
			try {
				int orientationIndex = Integer.valueOf(orientationParameter);
				orientation = availablePageFormats[orientationIndex];
			} catch (NumberFormatException e) {
				orientation = orientationParameter;
			}

			// Width, height and the four margins are parsed with Integer.valueOf, so they must be
			// whole numbers. The margins are passed in top, right, bottom, left order.
			pageSizePanel = new ReportOptionsGUIComponents.PageSizePanel(previewArea, pageSize, orientation,
					Integer.valueOf(listener.getParameters().getParameter("page_width")),
					Integer.valueOf(listener.getParameters().getParameter("page_height")),
					Integer.valueOf(listener.getParameters().getParameter("top_page_margin")),
					Integer.valueOf(listener.getParameters().getParameter("right_page_margin")),
					Integer.valueOf(listener.getParameters().getParameter("bottom_page_margin")),
					Integer.valueOf(listener.getParameters().getParameter("left_page_margin")));
		} catch (UndefinedParameterError e) {}

		// Template options exist only when the dialog was created with useTemplate set. ok()
		// relies on the same flag before touching templatePanel.
		if (useTemplate) {
			// a panel to configure the template properties
			try {
				String pdfTemplateFileName = listener.getParameters().getParameter("pdf_template_file");
				File pdfTemplateFile = null;
				// A null file name leaves the File null instead of building one from it, so the
				// template panel receives null for each template that is not set.
				if (pdfTemplateFileName != null) {
					pdfTemplateFile = new File(pdfTemplateFileName);
				}
				String imageTemplateFileName = listener.getParameters().getParameter("image_template_file");
				File imageTemplateFile = null;
				if (imageTemplateFileName != null) {
					imageTemplateFile = new File(imageTemplateFileName);
				}
				// Converted from index to name like page_size, but in place. On
				// NumberFormatException the raw text stays in templateIndexString, and likewise
				// for alignmentString below.
				String templateIndexString = listener.getParameters().getParameter("template_type");
				try {
					int index = Integer.valueOf(templateIndexString);
					templateIndexString = supportedTemplateFormats[index];
				} catch (NumberFormatException e){}

				String alignmentString = listener.getParameters().getParameter("image_alignment");
				try {
					int index = Integer.valueOf(alignmentString);
					alignmentString = supportedImageAlignments[index];
				} catch (NumberFormatException e){}

				// The template panel receives the page size panel as well as the preview.
				// set_background_color is read through Tools.booleanValue, with false passed as
				// the fallback.
				templatePanel = new ReportOptionsGUIComponents.TemplatePanel(
						pageSizePanel, previewArea,
						templateIndexString,
						pdfTemplateFile,
						imageTemplateFile,
						alignmentString,
						Tools.booleanValue(listener.getParameters().getParameter("set_background_color"), false),
						ParameterTypeColor.string2Color(listener.getParameters().getParameter("background_color")));
			} catch (UndefinedParameterError e){}
			// Added before pageSizePanel, so the template options appear above the page size
			// options.
			propertyPanelLayout.setConstraints(templatePanel, propertyPanelConstraints);
			propertyPanel.add(templatePanel);
		}
		propertyPanelLayout.setConstraints(pageSizePanel, propertyPanelConstraints);
		propertyPanel.add(pageSizePanel);

		JScrollPane propertyScrollPane = new JScrollPane(propertyPanel);
		pagePane.add(propertyScrollPane);
		pagePane.add(previewArea);
		// The left side sits in a scroll pane, so a tall property column stays reachable while the
		// preview keeps its place on the right.
		mainOptionsPane.addTab("Page", null, pagePane, "Configure Page Properties");

		// the panel where the font options can be edited
		JPanel fontOptionsPanel = new JPanel();
		GridBagLayout fontOptionsPanelLayout = new GridBagLayout();
		fontOptionsPanel.setLayout(fontOptionsPanelLayout);

		GridBagConstraints fontOptionsPanelConstraints = new GridBagConstraints();
		fontOptionsPanelConstraints.insets = new Insets(4, 4, 4, 4);
		fontOptionsPanelConstraints.weightx = 0;
		fontOptionsPanelConstraints.weighty = 0;
		fontOptionsPanelConstraints.fill = GridBagConstraints.HORIZONTAL;

		// A one-element array holding an empty string, which is what the selectors receive if
		// reading the font parameters fails.
		String[] availableFonts = new String[]{""};
		try {
			// This local variable shadows the fontDirectory field. The field is filled later, from
			// the same font_drectory parameter, when the path field is built.
			File fontDirectory = null;
			// The directory is considered only when directory_fonts parses as true.
			// Boolean.valueOf treats anything other than a case-insensitive "true", including
			// null, as false.
			if (Boolean.valueOf(listener.getParameters().getParameter("directory_fonts"))) {
				fontDirectory = new File(listener.getParameters().getParameter("font_drectory"));
			}
			// system_fonts decides whether the system font folders are searched as well.
			// getAvailableFonts decides which list is returned for each combination.
			availableFonts = getAvailableFonts(Boolean.valueOf(listener.getParameters().getParameter("system_fonts")), fontDirectory);
		} catch (UndefinedParameterError e){}

		// From here on every label and selector ends its grid row, so labels and selectors
		// alternate down a single column.
		fontOptionsPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;

		fontOptionsPanel.add(new JLabel("Section 1"), fontOptionsPanelConstraints);
		try {
			// Each selector is built from the shared font list and seven parameters for its
			// section: the font name, the size parsed as a double, four style flags, and a colour
			// string converted by string2Color.
			sectionOneFontSelector = new ReportOptionsGUIComponents.FontSelector("Page Title Font",
					availableFonts,
					listener.getParameters().getParameter("section_one_font"),
					Double.valueOf(listener.getParameters().getParameter("section_one_font_size")),
					Boolean.valueOf(listener.getParameters().getParameter("section_one_font_style_bold")),
					Boolean.valueOf(listener.getParameters().getParameter("section_one_font_style_italic")),
					Boolean.valueOf(listener.getParameters().getParameter("section_one_font_style_underline")),
					Boolean.valueOf(listener.getParameters().getParameter("section_one_font_style_strikethrough")),
					ParameterTypeColor.string2Color(listener.getParameters().getParameter("section_one_font_color")));
		} catch (UndefinedParameterError e){}
		fontOptionsPanelLayout.setConstraints(sectionOneFontSelector, fontOptionsPanelConstraints);
		fontOptionsPanel.add(sectionOneFontSelector);

		// The remaining sections repeat the same pattern, each with its own parameter prefix,
		// caption and selector field.
		fontOptionsPanel.add(new JLabel("Section 2"), fontOptionsPanelConstraints);
		try {
			sectionTwoFontSelector = new ReportOptionsGUIComponents.FontSelector("Section 2 Title Font",
					availableFonts,
					listener.getParameters().getParameter("section_two_font"),
					Double.valueOf(listener.getParameters().getParameter("section_two_font_size")),
					Boolean.valueOf(listener.getParameters().getParameter("section_two_font_style_bold")),
					Boolean.valueOf(listener.getParameters().getParameter("section_two_font_style_italic")),
					Boolean.valueOf(listener.getParameters().getParameter("section_two_font_style_underline")),
					Boolean.valueOf(listener.getParameters().getParameter("section_two_font_style_strikethrough")),
					ParameterTypeColor.string2Color(listener.getParameters().getParameter("section_two_font_color")));
		} catch (UndefinedParameterError e){}
		fontOptionsPanelLayout.setConstraints(sectionTwoFontSelector, fontOptionsPanelConstraints);
		fontOptionsPanel.add(sectionTwoFontSelector);

		fontOptionsPanel.add(new JLabel("Section 3"), fontOptionsPanelConstraints);
		try {
			sectionThreeFontSelector = new ReportOptionsGUIComponents.FontSelector("Section 3 Title Font",
					availableFonts,
					listener.getParameters().getParameter("section_three_font"),
					Double.valueOf(listener.getParameters().getParameter("section_three_font_size")),
					Boolean.valueOf(listener.getParameters().getParameter("section_three_font_style_bold")),
					Boolean.valueOf(listener.getParameters().getParameter("section_three_font_style_italic")),
					Boolean.valueOf(listener.getParameters().getParameter("section_three_font_style_underline")),
					Boolean.valueOf(listener.getParameters().getParameter("section_three_font_style_strikethrough")),
					ParameterTypeColor.string2Color(listener.getParameters().getParameter("section_three_font_color")));
		} catch (UndefinedParameterError e){}
		fontOptionsPanelLayout.setConstraints(sectionThreeFontSelector, fontOptionsPanelConstraints);
		fontOptionsPanel.add(sectionThreeFontSelector);

		fontOptionsPanel.add(new JLabel("Section 4"), fontOptionsPanelConstraints);
		try {
			sectionFourFontSelector = new ReportOptionsGUIComponents.FontSelector("Section 4 Title Font",
					availableFonts,
					listener.getParameters().getParameter("section_four_font"),
					Double.valueOf(listener.getParameters().getParameter("section_four_font_size")),
					Boolean.valueOf(listener.getParameters().getParameter("section_four_font_style_bold")),
					Boolean.valueOf(listener.getParameters().getParameter("section_four_font_style_italic")),
					Boolean.valueOf(listener.getParameters().getParameter("section_four_font_style_underline")),
					Boolean.valueOf(listener.getParameters().getParameter("section_four_font_style_strikethrough")),
					ParameterTypeColor.string2Color(listener.getParameters().getParameter("section_four_font_color")));
		} catch (UndefinedParameterError e){}
		fontOptionsPanelLayout.setConstraints(sectionFourFontSelector, fontOptionsPanelConstraints);
		fontOptionsPanel.add(sectionFourFontSelector);

		fontOptionsPanel.add(new JLabel("Section 5"), fontOptionsPanelConstraints);
		try {
			sectionFiveFontSelector = new ReportOptionsGUIComponents.FontSelector("Section 5 Title Font",
					availableFonts,
					listener.getParameters().getParameter("section_five_font"),
					Double.valueOf(listener.getParameters().getParameter("section_five_font_size")),
					Boolean.valueOf(listener.getParameters().getParameter("section_five_font_style_bold")),
					Boolean.valueOf(listener.getParameters().getParameter("section_five_font_style_italic")),
					Boolean.valueOf(listener.getParameters().getParameter("section_five_font_style_underline")),
					Boolean.valueOf(listener.getParameters().getParameter("section_five_font_style_strikethrough")),
					ParameterTypeColor.string2Color(listener.getParameters().getParameter("section_five_font_color")));
		} catch (UndefinedParameterError e){}
		fontOptionsPanelLayout.setConstraints(sectionFiveFontSelector, fontOptionsPanelConstraints);
		fontOptionsPanel.add(sectionFiveFontSelector);

		fontOptionsPanel.add(new JLabel("Text Content"), fontOptionsPanelConstraints);
		try {
			textContentFontSelector = new ReportOptionsGUIComponents.FontSelector("Text Content Font",
					availableFonts,
					listener.getParameters().getParameter("text_content_font"),
					Double.valueOf(listener.getParameters().getParameter("text_content_font_size")),
					Boolean.valueOf(listener.getParameters().getParameter("text_content_font_style_bold")),
					Boolean.valueOf(listener.getParameters().getParameter("text_content_font_style_italic")),
					Boolean.valueOf(listener.getParameters().getParameter("text_content_font_style_underline")),
					Boolean.valueOf(listener.getParameters().getParameter("text_content_font_style_strikethrough")),
					ParameterTypeColor.string2Color(listener.getParameters().getParameter("text_content_font_color")));
		}  catch (UndefinedParameterError e){}
		fontOptionsPanelLayout.setConstraints(textContentFontSelector, fontOptionsPanelConstraints);
		fontOptionsPanel.add(textContentFontSelector);

		// the panel below which deals with selecting font directories and system fonts
		JPanel fontOptionsSupportPanel = new JPanel();
		GridBagLayout fontOptionsSupportPanelLayout = new GridBagLayout();
		fontOptionsSupportPanel.setLayout(fontOptionsSupportPanelLayout);

		GridBagConstraints fontOptionsSupportPanelConstraints = new GridBagConstraints();
		fontOptionsSupportPanelConstraints.insets = new Insets(4, 4, 4, 4);
		fontOptionsSupportPanelConstraints.weightx = 0;
		fontOptionsSupportPanelConstraints.weighty = 0;
		fontOptionsSupportPanelConstraints.fill = GridBagConstraints.HORIZONTAL;

		// The checkbox states come from the same system_fonts and directory_fonts parameters that
		// chose the initial font list, so checkboxes and list agree when the dialog opens.
		useSystemFonts = new JCheckBox("Use System Fonts");
		try {
			useSystemFonts.setSelected(Boolean.valueOf(listener.getParameters().getParameter("system_fonts")));
		} catch (UndefinedParameterError e){}
		// Toggling either checkbox goes through actionPerformed, which recomputes the font list
		// for all six selectors.
		useSystemFonts.addActionListener(this);
		fontOptionsSupportPanel.add(useSystemFonts, fontOptionsSupportPanelConstraints);
		useDirectoryFonts = new JCheckBox("Font Directory");
		try {
			useDirectoryFonts.setSelected(Boolean.valueOf(listener.getParameters().getParameter("directory_fonts")));
		} catch (UndefinedParameterError e){}
		useDirectoryFonts.addActionListener(this);
		fontOptionsSupportPanel.add(useDirectoryFonts, fontOptionsSupportPanelConstraints);

		// font directory path and selection button
		fontOptionsSupportPanelConstraints.gridwidth = GridBagConstraints.RELATIVE;
		fontDirectoryPath = new JTextField("select a directory");
		try {
			// A null name leaves the field null, and the path field then keeps its prompt text.
			String fontDirName = listener.getParameters().getParameter("font_drectory");
			if (fontDirName != null) {
				fontDirectory = new File(fontDirName);
			}
		} catch (UndefinedParameterError e){}
		if (fontDirectory != null) {
			fontDirectoryPath.setText(fontDirectory.getAbsolutePath());
		}
		// The path field and the select button are enabled only while Font Directory is ticked.
		// actionPerformed keeps both in step when that checkbox changes.
		fontDirectoryPath.setEnabled(useDirectoryFonts.isSelected());
		// RELATIVE followed by REMAINDER places the path field and the select button on one row,
		// and the weight of 0.8 gives the field most of the extra width.
		fontOptionsSupportPanelConstraints.weightx = 0.8;
		fontOptionsSupportPanel.add(fontDirectoryPath, fontOptionsSupportPanelConstraints);
		fontOptionsSupportPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		selectFontDirectory = new JButton("select");
		selectFontDirectory.setEnabled(useDirectoryFonts.isSelected());
		selectFontDirectory.addActionListener(this);
		fontOptionsSupportPanelConstraints.weightx = 0;
		fontOptionsSupportPanel.add(selectFontDirectory, fontOptionsSupportPanelConstraints);

		// join the two font panels into a split pane
		JSplitPane fontOptionsPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		fontOptionsPane.add(new JScrollPane(fontOptionsPanel));
		fontOptionsPane.add(fontOptionsSupportPanel);
		fontOptionsPane.setDividerLocation(0.8);
		// A resize weight of 1.0 gives all extra height to the scrolling font selectors, leaving
		// the support panel at the bottom at its own height.
		fontOptionsPane.setResizeWeight(1.0);
		mainOptionsPane.addTab("Font", null, fontOptionsPane, "Configure Font Properties");

		// table options
		JPanel miscOptionsPanel = new JPanel();
		GridBagLayout miscOptionsPanelLayout = new GridBagLayout();
		miscOptionsPanel.setLayout(miscOptionsPanelLayout);
		GridBagConstraints miscOptionsPanelConstraints = new GridBagConstraints();
		miscOptionsPanelConstraints.insets = new Insets(4, 4, 4, 4);
		miscOptionsPanelConstraints.weightx = 0;
		miscOptionsPanelConstraints.weighty = 0;
		miscOptionsPanelConstraints.fill = GridBagConstraints.HORIZONTAL;

		JLabel tableColumns = new JLabel("Number Of Columns:");
		// RELATIVE followed by REMAINDER puts the label and the spinner side by side in one row.
		miscOptionsPanelConstraints.gridwidth = GridBagConstraints.RELATIVE;
		miscOptionsPanelLayout.setConstraints(tableColumns, miscOptionsPanelConstraints);
		miscOptionsPanel.add(tableColumns);
		// Default of 8 columns, kept when table_column_number is undefined.
		int initialNumberOfColumns = 8;
		try {
			initialNumberOfColumns = Integer.valueOf(listener.getParameters().getParameter("table_column_number"));
		} catch (UndefinedParameterError e){}
		SpinnerNumberModel tableColumnNumberModel = new SpinnerNumberModel(initialNumberOfColumns, 1, 500, 1);
		tableColumnNumber = new JSpinner(tableColumnNumberModel);
		miscOptionsPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		miscOptionsPanelLayout.setConstraints(tableColumnNumber, miscOptionsPanelConstraints);
		miscOptionsPanel.add(tableColumnNumber);

		try {
			tableHeaderColor = ParameterTypeColor.string2Color(listener.getParameters().getParameter("table_header_color"));
		} catch (UndefinedParameterError e){}
		selectTableHeaderColor = new JButton("Choose Header Row Color...");
		selectTableHeaderColor.setIconTextGap(6);
		selectTableHeaderColor.setHorizontalAlignment(SwingConstants.LEFT);
		// The icon carries the current colour. actionPerformed casts the icon back to ColorIcon to
		// get the chooser's starting colour, so the icon must always be a ColorIcon.
		selectTableHeaderColor.setIcon(new ReportOptionsGUIComponents.ColorIcon(tableHeaderColor));
		selectTableHeaderColor.addActionListener(this);
		miscOptionsPanelConstraints.gridwidth = GridBagConstraints.RELATIVE;
		miscOptionsPanel.add(selectTableHeaderColor, miscOptionsPanelConstraints);
		miscOptionsPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// An empty panel fills the rest of the row, so each colour button sits in its own row next
		// to blank space.
		miscOptionsPanel.add(new JPanel(), miscOptionsPanelConstraints);

		try {
			tableRowColorOne = ParameterTypeColor.string2Color(listener.getParameters().getParameter("table_row_color_one"));
		} catch (UndefinedParameterError e){}
		selectTableRowColorOne = new JButton("Choose 1st Row Color...");
		selectTableRowColorOne.setIconTextGap(6);
		selectTableRowColorOne.setHorizontalAlignment(SwingConstants.LEFT);
		selectTableRowColorOne.setIcon(new ReportOptionsGUIComponents.ColorIcon(tableRowColorOne));
		selectTableRowColorOne.addActionListener(this);
		miscOptionsPanelConstraints.gridwidth = GridBagConstraints.RELATIVE;
		miscOptionsPanel.add(selectTableRowColorOne, miscOptionsPanelConstraints);
		miscOptionsPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		miscOptionsPanel.add(new JPanel(), miscOptionsPanelConstraints);

		try {
			tableRowColorTwo = ParameterTypeColor.string2Color(listener.getParameters().getParameter("table_row_color_two"));
		} catch (UndefinedParameterError e) {}
		selectTableRowColorTwo = new JButton("Choose 2nd Row Color...");
		selectTableRowColorTwo.setIconTextGap(6);
		selectTableRowColorTwo.setHorizontalAlignment(SwingConstants.LEFT);
		selectTableRowColorTwo.setIcon(new ReportOptionsGUIComponents.ColorIcon(tableRowColorTwo));
		selectTableRowColorTwo.addActionListener(this);
		miscOptionsPanelConstraints.gridwidth = GridBagConstraints.RELATIVE;
		miscOptionsPanel.add(selectTableRowColorTwo, miscOptionsPanelConstraints);
		miscOptionsPanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		miscOptionsPanel.add(new JPanel(), miscOptionsPanelConstraints);

		// A final filler with weight 1 and fill BOTH takes all spare space, which keeps the rows
		// above pressed against the top of the tab.
		miscOptionsPanelConstraints.weightx = 1;
		miscOptionsPanelConstraints.weighty = 1;
		miscOptionsPanelConstraints.fill = GridBagConstraints.BOTH;
		miscOptionsPanel.add(new JPanel(), miscOptionsPanelConstraints);
		mainOptionsPane.addTab("Table", null, miscOptionsPanel, "Configure Table Properties");

		add(mainOptionsPane, optionsConstraints);

		// ok and cancel button panel
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		btOK = new JButton("OK");
		btOK.addActionListener(this);
		buttonPanel.add(btOK);
		btCancel = new JButton("Cancel");
		btCancel.addActionListener(this);
		buttonPanel.add(btCancel);
		// Weights are reset to 0 and fill to NONE, so the button row keeps its preferred height
		// and the tabbed pane receives all extra space.
		optionsConstraints.weightx = 0;
		optionsConstraints.weighty = 0;
		optionsConstraints.fill = GridBagConstraints.NONE;
		add(buttonPanel, optionsConstraints);

		// pack it
		pack();
		// Centres the dialog over the main frame, after pack() has fixed its size.
		setLocationRelativeTo(SolreVexGUI.getMainFrame());
	}

	/**
	 * Returns the font family names to offer, using iText's FontFactory, whose registrations are
	 * global and only grow. With both inputs off it returns standardFonts. With a directory and no
	 * system search it registers that directory and returns directoryFonts. With system search it
	 * registers the system folders, after the directory when one is given, and returns
	 * systemFonts. Nothing is ever unregistered, so standardFonts is captured once, on the first
	 * call, before any further registration.
	 */
	private String[] getAvailableFonts(boolean searchSystem, File directory) {
		if (standardFonts == null) {
			standardFonts = getFontFactoryFonts();

			// remove possible non-standard fonts
			if ((searchSystem) || (directory != null)) {
				// Runs only on the first call, and only when system or directory fonts are
				// requested at that point.
				removePossibleNonStandardFonts();
			}
		}
		if (directory != null) {
			// process font directory
			FontFactory.registerDirectory(directory.getAbsolutePath(), true);
			directoryFonts = getFontFactoryFonts();
			// Without system search the directory list is the result. With system search, control
			// falls through so the system folders are registered on top.
			if (!searchSystem) {
				return directoryFonts;
			}
		}

		if (searchSystem) {
			// search system for font files
			FontFactory.registerDirectories();
			systemFonts = getFontFactoryFonts();
			return systemFonts;
		} else {
			return standardFonts;
		}
	}

	/**
	 * Copies the names of the families currently registered in FontFactory into a new array, so
	 * each call reflects every registration made up to that moment.
	 */
	private String[] getFontFactoryFonts() {
		return (String[]) FontFactory.getRegisteredFamilies().toArray(new String[0]);
	}


	/**
	 * Narrows standardFonts by dropping each name that also appears in systemFonts or
	 * directoryFonts, whichever of those are filled. The result is stored back as a new array.
	 */
	private void removePossibleNonStandardFonts() {
		if (standardFonts != null) {
			List<String> standardFontList = java.util.Arrays.asList(standardFonts);

			if (systemFonts != null) {
				List<String> systemFontList = java.util.Arrays.asList(systemFonts);
				standardFontList.removeAll(systemFontList);
			}

			if (directoryFonts != null) {
				List<String> directoryFontList = java.util.Arrays.asList(directoryFonts);
				standardFontList.removeAll(directoryFontList);
			}

			standardFonts = standardFontList.toArray(new String[0]);
		}
	}

	/**
	 * Calls setFontList on each of the six selectors with the same array, so all of them offer
	 * identical choices. Each selector must therefore have been created.
	 */
	private void updateFontSelectors(String[] availableFonts) {
		sectionOneFontSelector.setFontList(availableFonts);
		sectionTwoFontSelector.setFontList(availableFonts);
		sectionThreeFontSelector.setFontList(availableFonts);
		sectionFourFontSelector.setFontList(availableFonts);
		sectionFiveFontSelector.setFontList(availableFonts);
		textContentFontSelector.setFontList(availableFonts);
	}

	public void actionPerformed(ActionEvent e) {
		Object actionEventSource = e.getSource();
		if (actionEventSource == useSystemFonts) {
			// System fonts toggled. The directory is passed only while Font Directory is ticked,
			// so ticking system fonts alone returns systemFonts and unticking both returns the
			// cached standardFonts.
			updateFontSelectors(getAvailableFonts(useSystemFonts.isSelected(), useDirectoryFonts.isSelected() ? fontDirectory : null));
		}
		if (actionEventSource == useDirectoryFonts) {
			// Enables or disables the path field and the select button before recomputing the
			// list. While fontDirectory is null, the directory branch of getAvailableFonts is
			// skipped.
			fontDirectoryPath.setEnabled(useDirectoryFonts.isSelected());
			selectFontDirectory.setEnabled(useDirectoryFonts.isSelected());
			updateFontSelectors(getAvailableFonts(useSystemFonts.isSelected(), useDirectoryFonts.isSelected() ? fontDirectory : null));
		}
		if (actionEventSource == selectFontDirectory) {
			// The chooser starts at the current fontDirectory. A null result is ignored and leaves
			// everything as it was.
			File file = SwingTools.chooseFile(null, fontDirectory, true, true,
					null, "Font Directory");
			if (file != null) {
				// Only an existing directory is accepted. Anything else shows an error and keeps
				// the previous fontDirectory and path text.
				if (file.isDirectory()) {
					fontDirectory = file;
					fontDirectoryPath.setText(fontDirectory.getAbsolutePath());
					// The new directory is passed directly, without the checkbox test, because the
					// select button is enabled only while Font Directory is ticked.
					updateFontSelectors(getAvailableFonts(useSystemFonts.isSelected(), fontDirectory));
				} else {
					SwingTools.showVerySimpleErrorMessage("Error: The selected Path does not point to a valid directory.");
				}
			}
		}

		if (actionEventSource == selectTableRowColorOne) {
			// The chooser starts from the colour kept in the button's icon. JColorChooser returns
			// null when the dialog is cancelled, which leaves the icon and the field unchanged.
			// Otherwise both are replaced together so they stay in step.
			Color newColor = JColorChooser.showDialog(SolreVexGUI.getMainFrame(), "Choose Background Color", ((ReportOptionsGUIComponents.ColorIcon) selectTableRowColorOne.getIcon()).getColor());
			if (newColor != null) {
				selectTableRowColorOne.setIcon(new ReportOptionsGUIComponents.ColorIcon(newColor));
				tableRowColorOne = newColor;
			}
		}
		if (actionEventSource == selectTableRowColorTwo) {
			// Same handling for the second row colour.
			Color newColor = JColorChooser.showDialog(SolreVexGUI.getMainFrame(), "Choose Background Color", ((ReportOptionsGUIComponents.ColorIcon) selectTableRowColorTwo.getIcon()).getColor());
			if (newColor != null) {
				selectTableRowColorTwo.setIcon(new ReportOptionsGUIComponents.ColorIcon(newColor));
				tableRowColorTwo = newColor;
			}
		}
		if (actionEventSource == selectTableHeaderColor) {
			// Same handling for the header row colour.
			Color newColor = JColorChooser.showDialog(SolreVexGUI.getMainFrame(), "Choose Background Color", ((ReportOptionsGUIComponents.ColorIcon) selectTableHeaderColor.getIcon()).getColor());
			if (newColor != null) {
				selectTableHeaderColor.setIcon(new ReportOptionsGUIComponents.ColorIcon(newColor));
				tableHeaderColor = newColor;
			}
		}

		if (actionEventSource == btOK) {
			ok();
		}
		// Cancel only disposes the dialog, so no parameter is changed by anything done in it.
		if (actionEventSource == btCancel) {
			this.dispose();
		}
	}

	/**
	 * Writes each control's value back through setParameter and then closes the dialog. Numbers
	 * and booleans are turned into text by concatenation with "", and colours by color2String. A
	 * numeric value written for page size, orientation, template type or alignment is mapped back
	 * to a name by the lookups in the build the next time the dialog opens.
	 */
	private void ok() {
		if (useTemplate) {
			listener.getParameters().setParameter("template_type", "" + templatePanel.getTemplateTypeIndex());
			listener.getParameters().setParameter("pdf_template_file", templatePanel.getPdfTemplateFileString());
			listener.getParameters().setParameter("image_template_file", templatePanel.getImageTemplateFileString());
			listener.getParameters().setParameter("image_alignment", "" + templatePanel.getImageAlignmentIndex());
			listener.getParameters().setParameter("set_background_color", "" + templatePanel.useBackground());
			listener.getParameters().setParameter("background_color", ParameterTypeColor.color2String(templatePanel.getBackgroundColor()));
		}
		// Custom width and height are written whatever page size is chosen, so the last custom
		// values survive switching to a named size and back.
		listener.getParameters().setParameter("page_size", "" + pageSizePanel.getPageSizeIndex());
		listener.getParameters().setParameter("page_width", "" + pageSizePanel.getCustomPageWidth());
		listener.getParameters().setParameter("page_height", "" + pageSizePanel.getCustomPageHeight());
		listener.getParameters().setParameter("top_page_margin", "" + pageSizePanel.getUpperMarginValue());
		listener.getParameters().setParameter("bottom_page_margin", "" + pageSizePanel.getLowerMarginValue());
		listener.getParameters().setParameter("left_page_margin", "" + pageSizePanel.getLeftMarginValue());
		listener.getParameters().setParameter("right_page_margin", "" + pageSizePanel.getRightMarginValue());
		listener.getParameters().setParameter("page_format", "" + pageSizePanel.getPageTypeIndex());

		// Each font selector contributes seven parameters under its own prefix, matching the names
		// read when it was built.
		listener.getParameters().setParameter("section_one_font", sectionOneFontSelector.getSelectedFont());
		listener.getParameters().setParameter("section_one_font_size", "" + sectionOneFontSelector.getFontSize());
		listener.getParameters().setParameter("section_one_font_style_bold", "" + sectionOneFontSelector.isFontStyleBold());
		listener.getParameters().setParameter("section_one_font_style_italic", "" + sectionOneFontSelector.isFontStyleItalic());
		listener.getParameters().setParameter("section_one_font_style_underline", "" + sectionOneFontSelector.isFontStyleUnderline());
		listener.getParameters().setParameter("section_one_font_style_strikethrough", "" + sectionOneFontSelector.isFontStyleStrikethrough());
		listener.getParameters().setParameter("section_one_font_color", ParameterTypeColor.color2String(sectionOneFontSelector.getFontColor()));

		listener.getParameters().setParameter("section_two_font", sectionTwoFontSelector.getSelectedFont());
		listener.getParameters().setParameter("section_two_font_size", "" + sectionTwoFontSelector.getFontSize());
		listener.getParameters().setParameter("section_two_font_style_bold", "" + sectionTwoFontSelector.isFontStyleBold());
		listener.getParameters().setParameter("section_two_font_style_italic", "" + sectionTwoFontSelector.isFontStyleItalic());
		listener.getParameters().setParameter("section_two_font_style_underline", "" + sectionTwoFontSelector.isFontStyleUnderline());
		listener.getParameters().setParameter("section_two_font_style_strikethrough", "" + sectionTwoFontSelector.isFontStyleStrikethrough());
		listener.getParameters().setParameter("section_two_font_color", ParameterTypeColor.color2String(sectionTwoFontSelector.getFontColor()));

		listener.getParameters().setParameter("section_three_font", sectionThreeFontSelector.getSelectedFont());
		listener.getParameters().setParameter("section_three_font_size", "" + sectionThreeFontSelector.getFontSize());
		listener.getParameters().setParameter("section_three_font_style_bold", "" + sectionThreeFontSelector.isFontStyleBold());
		listener.getParameters().setParameter("section_three_font_style_italic", "" + sectionThreeFontSelector.isFontStyleItalic());
		listener.getParameters().setParameter("section_three_font_style_underline", "" + sectionThreeFontSelector.isFontStyleUnderline());
		listener.getParameters().setParameter("section_three_font_style_strikethrough", "" + sectionThreeFontSelector.isFontStyleStrikethrough());
		listener.getParameters().setParameter("section_three_font_color", ParameterTypeColor.color2String(sectionThreeFontSelector.getFontColor()));

		listener.getParameters().setParameter("section_four_font", sectionFourFontSelector.getSelectedFont());
		listener.getParameters().setParameter("section_four_font_size", "" + sectionFourFontSelector.getFontSize());
		listener.getParameters().setParameter("section_four_font_style_bold", "" + sectionFourFontSelector.isFontStyleBold());
		listener.getParameters().setParameter("section_four_font_style_italic", "" + sectionFourFontSelector.isFontStyleItalic());
		listener.getParameters().setParameter("section_four_font_style_underline", "" + sectionFourFontSelector.isFontStyleUnderline());
		listener.getParameters().setParameter("section_four_font_style_strikethrough", "" + sectionFourFontSelector.isFontStyleStrikethrough());
		listener.getParameters().setParameter("section_four_font_color", ParameterTypeColor.color2String(sectionFourFontSelector.getFontColor()));

		listener.getParameters().setParameter("section_five_font", sectionFiveFontSelector.getSelectedFont());
		listener.getParameters().setParameter("section_five_font_size", "" + sectionFiveFontSelector.getFontSize());
		listener.getParameters().setParameter("section_five_font_style_bold", "" + sectionFiveFontSelector.isFontStyleBold());
		listener.getParameters().setParameter("section_five_font_style_italic", "" + sectionFiveFontSelector.isFontStyleItalic());
		listener.getParameters().setParameter("section_five_font_style_underline", "" + sectionFiveFontSelector.isFontStyleUnderline());
		listener.getParameters().setParameter("section_five_font_style_strikethrough", "" + sectionFiveFontSelector.isFontStyleStrikethrough());
		listener.getParameters().setParameter("section_five_font_color", ParameterTypeColor.color2String(sectionFiveFontSelector.getFontColor()));

		listener.getParameters().setParameter("text_content_font", textContentFontSelector.getSelectedFont());
		listener.getParameters().setParameter("text_content_font_size", "" + textContentFontSelector.getFontSize());
		listener.getParameters().setParameter("text_content_font_style_bold", "" + textContentFontSelector.isFontStyleBold());
		listener.getParameters().setParameter("text_content_font_style_italic", "" + textContentFontSelector.isFontStyleItalic());
		listener.getParameters().setParameter("text_content_font_style_underline", "" + textContentFontSelector.isFontStyleUnderline());
		listener.getParameters().setParameter("text_content_font_style_strikethrough", "" + textContentFontSelector.isFontStyleStrikethrough());
		listener.getParameters().setParameter("text_content_font_color", ParameterTypeColor.color2String(textContentFontSelector.getFontColor()));

		// The checkbox states are stored as "true" or "false", which Boolean.valueOf reads back on
		// the next opening.
		listener.getParameters().setParameter("system_fonts", "" + useSystemFonts.isSelected());
		listener.getParameters().setParameter("directory_fonts", "" + useDirectoryFonts.isSelected());
		// A null fontDirectory leaves any existing font_drectory value untouched.
		if (fontDirectory != null) {
			listener.getParameters().setParameter("font_drectory", fontDirectory.getAbsolutePath());
		}

		// getValue returns the spinner's current number, so a value of 12 is written as "12", the
		// form Integer.valueOf parses on the next opening.
		listener.getParameters().setParameter("table_column_number", "" + tableColumnNumber.getModel().getValue());
		// The colour fields are written even if no colour was picked in this session, so they then
		// carry the values loaded at construction.
		listener.getParameters().setParameter("table_header_color", ParameterTypeColor.color2String(tableHeaderColor));
		listener.getParameters().setParameter("table_row_color_one", ParameterTypeColor.color2String(tableRowColorOne));
		listener.getParameters().setParameter("table_row_color_two", ParameterTypeColor.color2String(tableRowColorTwo));
		// Disposal comes only after every parameter has been written, so the listener holds the
		// full set by the time the dialog closes.
		this.dispose();
	}

}
