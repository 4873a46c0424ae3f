/*
 * Builds the white introduction screen: a left-hand column with an 80 px top spacer, then a row
 * holding an arrow icon beside two stacked clickable HTML labels, then glue that takes up the
 * leftover height. The header label logs a usage event and switches the main view to the import
 * view. The main text label logs a help event and opens a 1200 x 800 help dialog centred on the
 * main application frame. Both label texts are built once, when the class loads, from localized
 * labels and chart colours.
 */
package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.SimpleHelpDialog;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

class IntroPanel extends JPanel {

	private static final long serialVersionUID = -3946503588680137889L;

	private static final String INTRO_ARROWS = "intro_arrows.png";

	/**
	 * The header is a neutral-coloured 28 px title followed by a bold 28 px link in the button
	 * highlight colour. The whole HTML string becomes the name of the header button's action.
	 */
	private static final String INTRO_HEADER_TEXT = HTMLStringUtils.encloseInHtml(
			"<span style=\"color: " + ChartTools.toHex(ChartTools.NEUTRAL2_COLOR) + "; font-size: 28px\">" + I18N
					.getGUILabel("turbo_prep.intro_panel.intro_header_text.label") + "</span> " + HTMLStringUtils.encloseInSpan(
					"<a href=\"#\" style=\"color: " + ChartTools.toHex(WebButton.HIGHLIGHTED_BACKGROUND_COLOR) +
							"; text-decoration: none; font-size: 28px; font-weight: bold\">" +
							I18N.getGUILabel("turbo_prep.intro_panel.intro_header_text.label.link") + "</a>"));
	/**
	 * Builds two 13 px paragraphs. The link markup is passed as an argument to the second
	 * localized label, so the label text decides where the link appears inside the sentence.
	 */
	private static final String INTRO_MAIN_TEXT = HTMLStringUtils.encloseInHtml(
			"<p style=\"color: " + ChartTools.toHex(ChartTools.NEUTRAL2_COLOR) + "; font-size: 13px; font-weight: normal\">" +
					I18N.getGUILabel("turbo_prep.intro_panel.intro_main_text.label.p1") + "</p>" + "<p style=\"color: " +
					ChartTools.toHex(ChartTools.NEUTRAL2_COLOR) + "; font-size: 13px; font-weight: normal\">" + I18N
					.getGUILabel("turbo_prep.intro_panel.intro_main_text.label.p2", "<a href=\"#\" style=\"color: " +
							ChartTools.toHex(ChartTools.TABLE_ALTERNATIVE1_COLOR) +
							"; text-decoration: underline; font-weight: bold\">" +
							I18N.getGUILabel("turbo_prep.intro_panel.intro_main_text.label.p2.link") + "</a>") + "</p>");

	/**
	 * The same help resource name is logged as the usage detail and passed to the help dialog.
	 */
	private static final String INTRO_HELP =
			"introduction_video.html";

	/**
	 * Only constructor.
	 *
	 * @param mainView the main view
	 */
	IntroPanel(final MainView mainView) {
		initGUI(mainView);
	}

	/**
	 * Constructs the components: a top spacer, the arrow icon with the header and main text, and a filling glue.
	 *
	 * @param mainView the main view
	 */
	private void initGUI(final MainView mainView) {
		// Loads the arrow image through this class's class loader from the turbo_prep resource
		// folder.
		URL arrowsURL = com.solrevex.tools.Tools.getResource(getClass().getClassLoader(),
				"com/solrevex/extension/modelsimulator/resources/turbo_prep/", INTRO_ARROWS);
		ImageIcon arrowsIcon = new ImageIcon(arrowsURL);

		this.setLayout(new BorderLayout());
		this.setBackground(Color.WHITE);

		JPanel westPanel = new JPanel(new GridBagLayout());
		westPanel.setBackground(Color.WHITE);
		GridBagConstraints westC = new GridBagConstraints();
		westC.fill = GridBagConstraints.BOTH;
		westC.weightx = 1;
		westC.weighty = 0;
		westC.anchor = GridBagConstraints.NORTHWEST;
		westC.insets = new Insets(0, 0, 0, 0);
		// REMAINDER makes each add with these constraints start a new row. With weighty 0, the
		// spacer and the message row keep their natural heights.
		westC.gridwidth = GridBagConstraints.REMAINDER;
		westPanel.add(Box.createVerticalStrut(80), westC);

		JPanel messagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		messagePanel.setBackground(Color.WHITE);

		JLabel iconLabel = new JLabel(arrowsIcon);
		// The empty border adds 46 px below the icon and 4 px to its right, which offsets the icon
		// from the text column.
		iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 46, 4));
		messagePanel.add(iconLabel);

		JPanel headerMainPanel = new JPanel();
		headerMainPanel.setBackground(Color.WHITE);
		headerMainPanel.setLayout(new BoxLayout(headerMainPanel, BoxLayout.Y_AXIS));

		LinkLocalButton headerLabel = new LinkLocalButton(new AbstractAction(INTRO_HEADER_TEXT) {
			@Override
			public void actionPerformed(ActionEvent e) {
				UsageStatistics.logTurboPrepAction(UsageStatistics.TP_LOAD_DATA_OPEN, "description");
				// The second argument of changeView is null here.
				mainView.changeView(MainView.Views.IMPORT, null);
			}
		});
		headerLabel.setHighlighter(null);
		headerMainPanel.add(headerLabel);

		LinkLocalButton mainLabel = new LinkLocalButton(new AbstractAction(INTRO_MAIN_TEXT) {
			@Override
			public void actionPerformed(ActionEvent e) {

				UsageStatistics.logTurboPrepAction(UsageStatistics.TP_HELP_OPEN, INTRO_HELP);
				// The dialog is parented to the main application frame, so it is positioned
				// relative to that window rather than this panel.
				SimpleHelpDialog helpDialog = new SimpleHelpDialog(PluginInitModelSimulator.getMainApplicationFrame(), INTRO_HELP);
				helpDialog.setSize(1200, 800);
				helpDialog.setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
				helpDialog.setVisible(true);

			}
		});
		mainLabel.setHighlighter(null);
		headerMainPanel.add(mainLabel);

		messagePanel.add(headerMainPanel);
		westPanel.add(messagePanel, westC);

		// Only this last row gets vertical weight, so the glue absorbs all extra height and the
		// content stays pinned to the top. If every weight were 0, GridBagLayout would centre the
		// rows vertically.
		westC.weighty = 1;
		westPanel.add(Box.createVerticalGlue(), westC);

		// In WEST the column gets its preferred width and is not stretched across the panel.
		this.add(westPanel, BorderLayout.WEST);
	}
}
