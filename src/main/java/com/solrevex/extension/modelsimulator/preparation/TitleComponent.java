package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.UsageStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.IconAction;
import com.solrevex.extension.modelsimulator.ui.SimpleHelpDialog;
import com.solrevex.tools.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Bold title with an optional info line underneath. The info icon opens a help dialog only while a
 * help text name is set.
 */
public class TitleComponent extends JPanel {

	private static final long serialVersionUID = -4614061993447579795L;

	public static final float DEFAULT_SIZE = 28f;

	// Constants for icons used in views
	private static final String RESOURCE_PREFIX = "com/solrevex/extension/modelsimulator/resources/turbo_prep/";
	private static final Icon INFO_ICON;
	private static final Icon INFO_HIGHLIGHT_ICON;
	static {
		URL iconURL = Tools.getResource(IconAction.class.getClassLoader(), RESOURCE_PREFIX, "information_icon_16.png");
		INFO_ICON = new ImageIcon(iconURL);
		URL iconHighlightURL = Tools.getResource(IconAction.class.getClassLoader(), RESOURCE_PREFIX, "information_highlight_icon_16.png");
		INFO_HIGHLIGHT_ICON = new ImageIcon(iconHighlightURL);
	}

	private JLabel titleLabel;
	private JLabel infoLabel;
	private String helpTextName;

	/**
	 * Constructor. Creates an empty title column.
	 *
	 */
	public TitleComponent(final Color fontColor, final Color backgroundColor) {
		// No info line is built here, so setInfoLine has no effect and setHelpTextName only stores
		// the name.
		this(fontColor, backgroundColor, false);
	}

	/**
	 * Creates a title component, optionally with an info line.
	 *
	 */
	public TitleComponent(final Color fontColor, final Color backgroundColor, final boolean showInfoLine) {
		initGUI(fontColor, backgroundColor, showInfoLine);
	}

	/**
	 * Constructs the GUI components.
	 *
	 */
	private void initGUI(final Color fontColor, final Color backgroundColor, final boolean showInfoLine) {
		this.setLayout(new BorderLayout());
		this.setBackground(backgroundColor);

		// Title
		this.titleLabel = createTitleLabel(fontColor);
		this.titleLabel.setBackground(backgroundColor);
		this.titleLabel.setHorizontalAlignment(JLabel.LEFT);
		this.titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 9, 0));
		this.add(this.titleLabel, BorderLayout.NORTH);

		// Info line
		if (showInfoLine) {
			this.infoLabel = new JLabel();
			this.infoLabel.setForeground(ChartTools.NEUTRAL_COLOR);
			this.infoLabel.setHorizontalAlignment(SwingConstants.LEFT);
			// LEADING puts the text before the icon, so in a left-to-right layout the icon appears
			// after the text.
			this.infoLabel.setHorizontalTextPosition(SwingConstants.LEADING);
			this.infoLabel.setVerticalTextPosition(SwingConstants.CENTER);
			this.infoLabel.setIconTextGap(6);
			this.infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));
			this.infoLabel.setBackground(backgroundColor);
			this.infoLabel.setIcon(INFO_ICON);
			this.infoLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					// Hover and click do nothing while no help text name is set. setHelpTextName
					// removes the icon in that case.
					if (helpTextName != null) {
						infoLabel.setIcon(INFO_HIGHLIGHT_ICON);
					}
				}

				@Override
				public void mouseExited(MouseEvent e) {
					if (helpTextName != null) {
						infoLabel.setIcon(INFO_ICON);
					}
				}

				@Override
				public void mouseReleased(final MouseEvent e) {
					if (helpTextName != null) {
						UsageStatistics.logTurboPrepAction(UsageStatistics.TP_HELP_OPEN, helpTextName);
						JFrame mainApplicationFrame = PluginInitModelSimulator.getMainApplicationFrame();
						SimpleHelpDialog helpDialog = new SimpleHelpDialog(mainApplicationFrame, helpTextName);
						// The size is set before centering, so the dialog is centered at 1200x800.
						helpDialog.setSize(1200, 800);
						helpDialog.setLocationRelativeTo(mainApplicationFrame);
						helpDialog.setVisible(true);
						// The icon goes back to its unhighlighted form after the dialog is opened.
						infoLabel.setIcon(INFO_ICON);
					}
				}
			});
			this.add(this.infoLabel, BorderLayout.SOUTH);
		}
	}

	/**
	 * Sets the title text.
	 *
	 * @param title
	 * 		the title text
	 */
	public void setTitle(final String title) {
		this.titleLabel.setText(title);
	}

	/**
	 * Sets the name of the help text resource. If set, an info button will be available. May be {@code null} to remove
	 * the button.
	 *
	 * @param helpTextName
	 * 		the name of the help text resource
	 */
	public void setHelpTextName(String helpTextName) {
		this.helpTextName = helpTextName;
		// The label exists only when the info line was requested. The name is stored either way.
		if (infoLabel != null) {
			// A null name clears the icon but leaves the info text.
			infoLabel.setIcon(helpTextName == null ? null : INFO_ICON);
		}
	}

	/**
	 * Sets the info line text.
	 *
	 * @param info
	 * 		the info line text
	 */
	public void setInfoLine(final String info) {
		if (this.infoLabel != null) {
			this.infoLabel.setText(info);
			// Wrapping in html makes Swing render markup in the tooltip. A null info produces the
			// tooltip "<html>null</html>".
			this.infoLabel.setToolTipText("<html>" + info + "</html>");
		}
	}

	/**
	 * Sets the size of the title.
	 *
	 * @param size
	 * 		the size of the title
	 */
	public void setSize(final float size) {
		// This float overload changes only the font size. deriveFont(float) keeps the bold style.
		this.titleLabel.setFont(this.titleLabel.getFont().deriveFont(size));
	}

	/**
	 * Creates a label that may be used to build a title component. It will have basic bold font with a size of {@link
	 * #DEFAULT_SIZE}.
	 *
	 * @param foregroundColor
	 * 		the desired foreground color
	 * @return a label that may be used to build a title component
	 */
	public static JLabel createTitleLabel(final Color foregroundColor) {
		JLabel label = new JLabel();
		// deriveFont(int, float) sets bold and DEFAULT_SIZE together.
		label.setFont(label.getFont().deriveFont(Font.BOLD, DEFAULT_SIZE));
		label.setForeground(foregroundColor);
		return label;
	}
}
