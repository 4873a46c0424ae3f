/*
 * Renders each SelectedColumn of a list as a rounded tile with a dotted drag handle on the left
 * and the column name above its value type. One panel instance serves every cell.
 * getListCellRendererComponent overwrites the labels, tooltips and colors on each call and returns
 * the panel itself. paintComponent then fills the rounded background in the color that call chose.
 * The handle icon holds a mutable color that the renderer resets per cell before the icon label
 * paints it.
 */
package com.solrevex.extension.modelsimulator.preparation.columndrag;

import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.OntologyDisplayNames;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

@SuppressWarnings("squid:MaximumInheritanceDepth")
class ColumnNameListRenderer extends JPanel implements ListCellRenderer<SelectedColumn> {

	private static final long serialVersionUID = 8015464904600533580L;

	/**
	 * Gap in pixels around the tile. The border uses it at top, bottom and right but not on the
	 * left. paintComponent subtracts it again when sizing the rounded background.
	 */
	private static final int MARGIN = 6;
	/**
	 * Pixels the rounded background reaches past the margins on each axis. With the 100x46
	 * preferred size, the background is 100-6+2 = 96 wide and 46-12+4 = 38 high, and spans y 4 to
	 * 42.
	 */
	private static final int ADDITIONAL_COLOR_HEIGHT = 2;

	private DragHandleIcon dragHandleIcon;

	private JLabel dragIconLabel;
	private JLabel nameLabel;
	private JLabel typeLabel;

	/**
	 * Draws a 3x3 grid of 2x2-pixel dots at offsets 7, 11 and 15 on both axes. The grid spans
	 * pixels 7 to 17, so it sits centred in the 24-pixel square.
	 */
	private static class DragHandleIcon implements Icon {

		private static final int SIZE = 24;

		/**
		 * Kept mutable because the single icon instance is recolored for every cell the renderer
		 * paints.
		 */
		private Color color;

		DragHandleIcon(Color color) {
			this.color = color;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHints(ChartTools.RENDERING_HINTS);

			g2.setColor(color);
			g2.fillRect(x + 7, y + 7, 2, 2);
			g2.fillRect(x + 11, y + 7, 2, 2);
			g2.fillRect(x + 15, y + 7, 2, 2);

			g2.fillRect(x + 7, y + 11, 2, 2);
			g2.fillRect(x + 11, y + 11, 2, 2);
			g2.fillRect(x + 15, y + 11, 2, 2);

			g2.fillRect(x + 7, y + 15, 2, 2);
			g2.fillRect(x + 11, y + 15, 2, 2);
			g2.fillRect(x + 15, y + 15, 2, 2);
		}

		@Override
		public int getIconWidth() {
			return SIZE;
		}

		@Override
		public int getIconHeight() {
			return SIZE;
		}

		/**
		 * Only stores the color; the new value shows the next time the icon label is painted.
		 */
		private void setColor(Color color) {
			this.color = color;
		}
	}

	ColumnNameListRenderer() {
		initGUI();
	}

	private void initGUI() {
		setLayout(new BorderLayout());
		// No left inset, so the drag handle sits against the tile's left edge.
		setBorder(BorderFactory.createEmptyBorder(MARGIN, 0, MARGIN, MARGIN));
		// Non-opaque, so super.paintComponent does not fill the whole rectangle. Only the rounded
		// shape is drawn, and the list background shows at the corners.
		setOpaque(false);

		// Placeholder color; every call to getListCellRendererComponent replaces it.
		dragHandleIcon = new DragHandleIcon(Color.WHITE);
		dragIconLabel = new JLabel(dragHandleIcon, SwingConstants.LEFT);
		dragIconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
		add(dragIconLabel, BorderLayout.WEST);

		Box labelBox = new Box(BoxLayout.Y_AXIS);
		labelBox.setOpaque(false);

		// The cast selects the JLabel(Icon, int) constructor, since a bare null would be
		// ambiguous, and leaves the text empty until a cell sets it.
		nameLabel = new JLabel((Icon) null, SwingConstants.LEFT);
		nameLabel.setOpaque(false);
		nameLabel.setForeground(Color.WHITE);
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 13F));
		nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		labelBox.add(nameLabel);

		typeLabel = new JLabel((Icon) null, SwingConstants.LEFT);
		typeLabel.setOpaque(false);
		typeLabel.setForeground(Color.WHITE);
		typeLabel.setFont(typeLabel.getFont().deriveFont(Font.ITALIC, 10F));
		typeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		labelBox.add(typeLabel);

		add(labelBox, BorderLayout.CENTER);

		// The fixed 46-pixel height becomes the list row height, and the background geometry in
		// paintComponent is worked out against it.
		setPreferredSize(new Dimension(100, 46));
	}

	/**
	 * Paints the background shape
	 */
	@Override
	public void paintComponent(Graphics graphics) {
		Graphics2D g2 = (Graphics2D) graphics;
		g2.setRenderingHints(ChartTools.RENDERING_HINTS);

		// Starts at y=4 and uses arc width and height 16, leaving space between adjacent rows.
		RoundRectangle2D background = new RoundRectangle2D.Double(
				0, 4,
				getWidth() - MARGIN + ADDITIONAL_COLOR_HEIGHT, getHeight() - 2 * MARGIN + 2 * ADDITIONAL_COLOR_HEIGHT,
				16, 16);
		g2.setColor(getBackground());
		g2.fill(background);
		// Called after the fill; because the panel is non-opaque, this paints the children without
		// clearing the background.
		super.paintComponent(graphics);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends SelectedColumn> list, SelectedColumn value, int index,
												  boolean isSelected, boolean cellHasFocus) {

		// Built as HTML: the name in bold, then the localized type line, then an italic hint,
		// separated by line breaks. The same text is set on the panel and on each label, so every
		// part of the tile carries one tooltip.
		String toolTipText = HTMLStringUtils.encloseInHtml(
				HTMLStringUtils.bold(value.getAttributeName()) + HTMLStringUtils.brTag()
						+ I18N.getGUILabel("turbo_prep.data_import.type",
						OntologyDisplayNames.getDisplayName(value.getValueType()))
						+ HTMLStringUtils.brTag() + HTMLStringUtils.italic(
						I18N.getGUILabel("turbo_prep.column_name_renderer.tip")));

		setToolTipText(toolTipText);

		dragIconLabel.setToolTipText(toolTipText);

		nameLabel.setText(value.getAttributeName());
		nameLabel.setToolTipText(toolTipText);
		String valueTypeText = OntologyDisplayNames.getDisplayName(value.getValueType());
		typeLabel.setText(valueTypeText);
		typeLabel.setToolTipText(toolTipText);

		// The foregrounds are reset to white here because the shared labels may still hold the
		// gray from an earlier disabled render.
		if (list.isEnabled()) {
			nameLabel.setForeground(Color.WHITE);
			typeLabel.setForeground(Color.WHITE);

			if (isSelected) {
				setBackground(ChartTools.HIGHLIGHT_COLOR);
				dragHandleIcon.setColor(ChartTools.HIGHLIGHT_LIGHT_COLOR);
			} else {
				setBackground(ChartTools.TABLE_ALTERNATIVE1_COLOR);
				dragHandleIcon.setColor(ChartTools.TABLE_HEADER_DISTRIBUTION_COLOR);
			}
		} else {
			// if not enabled, gray out everything
			setBackground(ChartTools.NEUTRAL2_COLOR);
			dragHandleIcon.setColor(ChartTools.NEUTRAL_LIGHTEST_COLOR);
			nameLabel.setForeground(ChartTools.NEUTRAL_LIGHTEST_COLOR);
			typeLabel.setForeground(ChartTools.NEUTRAL_LIGHTEST_COLOR);
		}

		// Returns the shared panel; the list paints it at the current cell's bounds and
		// reconfigures it for the next cell.
		return this;
	}
}
