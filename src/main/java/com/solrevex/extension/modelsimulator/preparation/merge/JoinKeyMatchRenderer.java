/*
 * Renders each list entry as one reused panel with a fixed-width match percentage, the key name
 * and, for rows after the first, an ID-ness bar along the bottom. getListCellRendererComponent
 * sets the label contents and the score and bar fields, and paintComponent later reads those
 * fields to draw the bar. Each element also carries its own enabled flag. A disabled element is
 * not highlighted when selected, its labels are greyed, and its tooltip gets a warning line.
 */
package com.solrevex.extension.modelsimulator.preparation.merge;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.FormatTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.container.Pair;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * A list cell renderer for {@link JoinKeyMatchElement}s.
 *
 */
public class JoinKeyMatchRenderer extends JPanel implements ListCellRenderer<JoinKeyMatchElement> {

	private static final long serialVersionUID = 7644684381209721593L;

	/**
	 * Fraction read by paintComponent for the bar's filled length; NaN draws only the grey track.
	 */
	private double idNess;
	private boolean showIDBar = false;
	/**
	 * Pinned to 36 px for preferred, minimum and maximum sizes, so the percentage column keeps one
	 * width and the names line up.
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

	private void setIdNess(double idNess) {
		this.idNess = idNess;
	}
	private void setShowIDBar(boolean showIDBar) {
		this.showIDBar = showIDBar;
	}

	/**
	 * Sets up a new renderer
	 */
	JoinKeyMatchRenderer() {
		setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 3));

		this.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 0);
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		this.add(matchLabel, c);
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		this.add(textLabel, c);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(150, super.getPreferredSize().height + 12);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		if (showIDBar) {
			// When the match label is shown, 50 px is removed (its 36 px plus the 14 px margin),
			// otherwise only 14 px. Example: width 150 with the label visible gives w 100; an
			// ID-ness of 0.3 fills round(30.0) = 30 px.
			int w = getWidth() - (matchLabel.isVisible() ? 50 : 14);
			int h = getHeight();
			g2.setPaint(ChartTools.NEUTRAL_LIGHTEST_COLOR);
			g2.fillRect(textLabel.getX(), h - 6, w, 2);
			if (!Double.isNaN(idNess)) {
				g2.setPaint(ChartTools.NORMAL_COLOR);
				g2.fillRect(textLabel.getX(), h - 6, (int) Math.round(idNess * w), 2);
			}
		}
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends JoinKeyMatchElement> list, JoinKeyMatchElement value,
												  int index, boolean isSelected, boolean cellHasFocus) {

		// Row 0 hides both the match label and the bar; later rows show both.
		if (index > 0) {
			matchLabel.setVisible(true);
			setShowIDBar(true);
			textLabel.setAlignmentY(0);
		} else {
			matchLabel.setVisible(false);
			setShowIDBar(false);
			textLabel.setAlignmentY(0.5f);
		}
		// For a null element the score is not updated, so the field keeps the previous row's
		// value.
		if (value != null) {
			setIdNess(value.getIdNess());
		}
		setComponentOrientation(list.getComponentOrientation());

		// Selection is highlighted only for a non-null, enabled element; otherwise the row keeps
		// the list background.
		if (isSelected) {
			if (value != null && value.isEnabled()) {
				setBackground(list.getSelectionBackground());
			} else {
				setBackground(list.getBackground());
			}
		} else {
			setBackground(list.getBackground());
		}

		// Kept outside the block so the tooltip below can reuse the same colored HTML match text;
		// it stays null when the element is null.
		String matchText = null;
		matchLabel.setText(null);
		if (value != null) {

			double match = value.getMatch();

			// Example: a match of 0.9 is shown in the positive color; 0.8 or NaN gets the
			// foreground color.
			String color = !Double.isNaN(match) && match > 0.8 ? ChartTools
					.toHex(ChartTools.POSITIVE_COLOR) : ChartTools.toHex(getForeground());

			matchText = HTMLStringUtils.encloseInHtml(HTMLStringUtils.bold
					(HTMLStringUtils.encloseInSpan(Double.isNaN(match) ? "?" : FormatTools.formatPercent(match),
							Pair.of("color", color))));

			matchLabel.setText(matchText);
		}

		if (value != null) {
			StringBuilder toolTipText = new StringBuilder();
			// The tooltip lists the key in bold, the bold match caption with the colored match
			// text, and the ID-ness as a percentage.
			toolTipText.append("<html>")
					.append(HTMLStringUtils.bold(value.getKey()))
					.append(HTMLStringUtils.brTag())
					.append(HTMLStringUtils.bold(I18N.getGUILabel("turbo_prep.merge.join_key_match_renderer.match") + ": "))
					.append(matchText)
					.append(HTMLStringUtils.brTag())
					.append(I18N.getGUILabel("turbo_prep.merge.join_key_match_renderer.id_ness", FormatTools.formatPercent(value.getIdNess())));
			// Incompatible (disabled) elements get an extra bold line in the warning color.
			if (!value.isEnabled()) {
				toolTipText.append(HTMLStringUtils.brTag())
						.append(HTMLStringUtils.encloseInSpan(HTMLStringUtils.bold(I18N.getGUILabel("turbo_prep.merge.join_key_match_renderer.not_compatible")),
								Pair.of("color", ChartTools.toHex(ChartTools.WARNING_COLOR))));
			}
			toolTipText.append("</html>");
			textLabel.setText(value.getKey());
			textLabel.setToolTipText(toolTipText.toString());
			matchLabel.setToolTipText(toolTipText.toString());
			setToolTipText(toolTipText.toString());
			// Labels are enabled only when both the renderer and the element are enabled.
			matchLabel.setEnabled(isEnabled() && value.isEnabled());
			textLabel.setEnabled(isEnabled() && value.isEnabled());
		}

		// Fonts are copied from the list on every call, including for null elements.
		matchLabel.setFont(list.getFont());
		textLabel.setFont(list.getFont());

		return this;
	}
}
