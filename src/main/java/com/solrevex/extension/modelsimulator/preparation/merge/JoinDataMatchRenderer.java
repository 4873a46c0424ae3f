/*
 * Renders each list entry as one reused panel: a fixed-width match percentage label next to the
 * element's data name. getListCellRendererComponent rewrites the labels, background, tooltips and
 * fonts from the element on every call and returns the same panel for every row. The match
 * percentage shows only for rows after the first. It is drawn in the positive color when above
 * 0.8, otherwise in the panel's foreground color, and as "?" when the match is NaN.
 */
package com.solrevex.extension.modelsimulator.preparation.merge;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.FormatTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.container.Pair;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * A list cell renderer for {@link JoinDataMatchElement}s.
 *
 */
public class JoinDataMatchRenderer extends JPanel implements ListCellRenderer<JoinDataMatchElement> {

	private static final long serialVersionUID = 5657637159731394822L;

	/**
	 * Preferred, minimum and maximum sizes are all 36 px wide, so the GridBagLayout gives the
	 * percentage column the same width on every row and every name starts at the same x.
	 */
	private final JLabel matchLabel = new JLabel() {

		private static final long serialVersionUID = 29187714534594630L;

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(36, super.getPreferredSize().height);
		}

		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		@Override
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}
	};
	private final JLabel textLabel = new JLabel();

	/**
	 * Sets up a new renderer
	 */
	JoinDataMatchRenderer() {
		// 6 px padding on the left, 3 px on the right, none above or below.
		setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 3));

		this.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 0;
		// RELATIVE makes the match label next-to-last in its row, and weightx 0 gives it no share
		// of extra width.
		c.gridwidth = GridBagConstraints.RELATIVE;
		this.add(matchLabel, c);
		// The name label ends the row and takes all extra horizontal space.
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(textLabel, c);
	}

	@Override
	public Dimension getPreferredSize() {
		// Preferred width is fixed at 150; the height is the layout's height plus 12 px of
		// vertical room.
		return new Dimension(150, super.getPreferredSize().height + 12);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends JoinDataMatchElement> list,
												  JoinDataMatchElement value, int index, boolean isSelected, boolean cellHasFocus) {

		// Row 0 hides the match label, and GridBagLayout lays out only visible components, so that
		// row's name starts at the left edge.
		if (index > 0) {
			matchLabel.setVisible(true);
		} else {
			matchLabel.setVisible(false);
		}
		setComponentOrientation(list.getComponentOrientation());

		if (isSelected) {
			setBackground(list.getSelectionBackground());
		} else {
			setBackground(list.getBackground());
		}

		// Cleared before the null check, so a null value leaves no match text behind from an
		// earlier row.
		matchLabel.setText(null);
		if (value != null) {

			double match = value.getMatch();

			// Example: a match of 0.85 is shown in the positive color. Exactly 0.8 gets the
			// foreground color because the test is strictly greater. NaN also gets the foreground
			// color.
			String color = !Double.isNaN(match) && match > 0.8 ? ChartTools
					.toHex(ChartTools.POSITIVE_COLOR) : ChartTools.toHex(getForeground());

			String matchText = HTMLStringUtils.encloseInHtml(HTMLStringUtils.bold
					(HTMLStringUtils.encloseInSpan(Double.isNaN(match) ? "?" : FormatTools.formatPercent(match),
							Pair.of("color", color))));

			matchLabel.setText(matchText);
		}

		// The name goes on the text label and on the tooltip of both labels and the panel, so the
		// same tooltip appears wherever the pointer rests on the row.
		if (value != null) {
			textLabel.setText(value.getDataName());
			textLabel.setToolTipText(value.getDataName());
			matchLabel.setToolTipText(value.getDataName());
			setToolTipText(value.getDataName());

			matchLabel.setEnabled(isEnabled());
			textLabel.setEnabled(isEnabled());
		}

		// Fonts are copied from the list on each call so rows follow the list's current font.
		matchLabel.setFont(list.getFont());
		textLabel.setFont(list.getFont());

		return this;
	}
}
