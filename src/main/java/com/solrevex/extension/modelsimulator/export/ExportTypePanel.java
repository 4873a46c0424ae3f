/*
 * Shows one export option as a clickable rounded card: an icon above a bold localized title,
 * followed by a description line that gets the file extension appended when the option has one.
 * The nested enum holds each option's localized texts, extension and icon file name, and the panel
 * reads them once while it builds its labels. A mouse release anywhere on the card passes the
 * panel's export type and the event to the listener given at construction. setSelected switches
 * the border stroke, its thickness and the title color between the highlighted and the neutral
 * look.
 */
package com.solrevex.extension.modelsimulator.export;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.interactivity.gui.wizard.components.RoundedCornerBorder;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Represents an export type as {@link JPanel}.
 *
 */
public class ExportTypePanel extends JPanel {

	/**
	 * Represents the available export types and contains all necessary data for their representation.
	 */
	public enum ExportTypes {

		/**
		 * These first two options pass a null extension, so their description line gets no
		 * parenthesized suffix.
		 */
		TURBO_PREP("turbo_prep", null, "turbo_prep.png"),
		REPOSITORY("repository", null, "solrevex_studio.png"),
		QLIK("qlik", ".qvx", "qlik.png"),
		EXCEL("excel", ".xlsx", "excel.png"),
		CSV("csv", ".csv", "csv.png");

		private final String name;
		private final String description;
		private final String extension;
		private final String iconName;

		ExportTypes(String name, String extension, String iconName) {
			// The first constructor argument is only a key fragment, expanded into a title key and
			// a description key; the name field therefore holds the localized title, not the
			// fragment.
			this.name = I18N.getGUIMessage("gui.dialog.model_explorer.export.type." + name + ".title");
			this.description = I18N.getGUIMessage("gui.dialog.model_explorer.export.type." + name + ".description");
			this.extension = extension;
			this.iconName = iconName;
		}

		/**
		 * Generates an icon as preview for this target type
		 *
		 * @return the {@link Icon}
		 */
		Icon generateIcon() {
			// Resolves the icon file name against RESOURCE_PREFIX through this class's loader;
			// each call builds a new ImageIcon.
			URL imageURL = Tools.getResource(ExportTypePanel.class.getClassLoader(), RESOURCE_PREFIX, iconName);
			return new ImageIcon(imageURL);
		}

		String getName() {
			return name;
		}

		String getDescription() {
			return description;
		}

		String getExtension() {
			return extension;
		}

		@Override
		public String toString() {
			// Returning the localized title means any component that shows the enum value directly
			// displays the title.
			return name;
		}
	}

	private static final long serialVersionUID = -8565784980068957727L;

	/**
	 * Classpath folder that holds the icon files named by the enum constants.
	 */
	private static final String RESOURCE_PREFIX = "com/solrevex/extension/modelsimulator/resources/turbo_prep/export/";

	// callback values
	private final ExportTypes exportType;

	// graphical components
	private JLabel headerLabel;
	/**
	 * Kept as a field so setSelected can restyle the same border instance that initGUI installs.
	 */
	private RoundedCornerBorder roundedCornerBorder;
	private ExportTypeListener typeListener;

	/**
	 * Constructs a targetTypePanel with the given data.
	 */
	ExportTypePanel(ExportTypeListener listener, ExportTypes callbackValue) {
		this.exportType = callbackValue;
		initGUI(listener);
	}

	private void initGUI(ExportTypeListener listener) {
		this.typeListener = listener;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// The thickness of 1 here is the same one setSelected(false) restores.
		roundedCornerBorder = new RoundedCornerBorder(ChartTools.NEUTRAL_LIGHT_COLOR,
				ChartTools.EXPORT_BACKGROUND_COLOR, 1, 30);
		setBorder(roundedCornerBorder);

		// This glue and the one added after the labels share the spare height, so the labels stay
		// vertically centered in the card.
		add(Box.createVerticalGlue());

		// header label
		headerLabel = new JLabel(exportType.getName());
		headerLabel.setIcon(exportType.generateIcon());
		// Puts the title text under the icon, with both centered horizontally.
		headerLabel.setVerticalTextPosition(JLabel.BOTTOM);
		headerLabel.setHorizontalTextPosition(JLabel.CENTER);
		headerLabel.setForeground(ChartTools.NEUTRAL_COLOR);
		headerLabel.setFont(getFont().deriveFont(Font.BOLD, 18));
		headerLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		headerLabel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
		add(headerLabel);

		// target description
		String completeDescription = exportType.getDescription() +
				(exportType.getExtension() != null ? " (" + exportType.getExtension() + ")" : "");
		// The extension is wrapped in parentheses, so the Excel option reads as its description
		// followed by " (.xlsx)".
		JLabel introLabel = new JLabel(completeDescription);
		introLabel.setFont(getFont().deriveFont(Font.PLAIN, 12));
		introLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		introLabel.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
		add(introLabel);

		add(Box.createVerticalGlue());

		// add mouselistener
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				// Reads the listener field when the event fires and hands over this panel's own
				// export type.
				typeListener.handleTargetSelection(exportType, e);
			}

		});

	}

	ExportTypes getType() {
		return exportType;
	}

	/**
	 * Highlights or de-highlights this panel.
	 *
	 * @param selected
	 * 		{@code true} if this element should be highlighted, {@code false otherwise}
	 */
	public void setSelected(boolean selected) {
		// Both branches finish with repaint so the changed stroke and title color are drawn.
		if (selected) {
			roundedCornerBorder.setStrokeColor(ChartTools.HIGHLIGHT_COLOR);
			roundedCornerBorder.setThickness(2);
			headerLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
			repaint();
		} else {
			roundedCornerBorder.setStrokeColor(ChartTools.NEUTRAL_LIGHT_COLOR);
			roundedCornerBorder.setThickness(1);
			headerLabel.setForeground(ChartTools.NEUTRAL_COLOR);
			repaint();
		}
	}
}
