/*
 * Renders each list entry as one reused panel with the key name and, for rows after the first, a
 * thin bar along the bottom whose filled length shows the key's ID-ness.
 * getListCellRendererComponent stores the score and the bar flag in fields, and paintComponent
 * reads them when the panel is painted. Because one instance serves all rows, these fields must be
 * set for a row before that row is painted. A null element clears the text and tooltips and hides
 * the bar.
 */
package com.solrevex.extension.modelsimulator.preparation.merge;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.tools.FormatTools;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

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
 * A list cell renderer for {@link JoinKeyIDElement}s.
 *
 */
public class JoinKeyIDRenderer extends JPanel implements ListCellRenderer<JoinKeyIDElement> {

	private static final long serialVersionUID = 7644684381209721593L;

	/**
	 * Fraction read by paintComponent for the filled part of the bar; NaN draws only the grey
	 * track.
	 */
	private double idNess;
	private boolean showIDBar = false;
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
	JoinKeyIDRenderer() {
		setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 3));

		this.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 0, 0);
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
			// The track spans the panel width less 14 px. It is 2 px high, sits 6 px above the
			// bottom edge and starts at the label's x. Example: width 150 gives w 136; an ID-ness
			// of 0.5 fills round(68.0) = 68 px.
			int w = getWidth() - 14;
			int h = getHeight();
			g2.setPaint(ChartTools.NEUTRAL_LIGHTEST_COLOR);
			g2.fillRect(textLabel.getX(), h - 6, w, 2);
			if (!Double.isNaN(idNess)) {
				g2.setPaint(ChartTools.NORMAL_COLOR);
				// The filled length scales linearly with the score, so 1.0 fills the whole track.
				g2.fillRect(textLabel.getX(), h - 6, (int) Math.round(idNess * w), 2);
			}
		}
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends JoinKeyIDElement> list, JoinKeyIDElement value,
												  int index, boolean isSelected, boolean cellHasFocus) {

		// Rows after index 0 get the bar and an alignmentY of 0; row 0 gets no bar and 0.5.
		if (index > 0) {
			setShowIDBar(true);
			textLabel.setAlignmentY(0);
		} else {
			setShowIDBar(false);
			textLabel.setAlignmentY(0.5f);
		}
		// A null element returns early with empty text, no tooltips, no bar and the plain list
		// background, even if selected.
		if (value == null) {
			setShowIDBar(false);
			textLabel.setText("");
			textLabel.setToolTipText(null);
			setToolTipText(null);
			setBackground(list.getBackground());
			return this;
		}
		setIdNess(value.getIdNess());
		setComponentOrientation(list.getComponentOrientation());

		if (isSelected) {
			setBackground(list.getSelectionBackground());
		} else {
			setBackground(list.getBackground());
		}

		// The tooltip shows the key in bold, then a line with the ID-ness as a percentage.
		StringBuilder toolTipText = new StringBuilder();
		toolTipText.append("<html>");
		toolTipText.append(HTMLStringUtils.bold(value.getKey()));
		toolTipText.append(HTMLStringUtils.brTag());
		// A score equal to -1 is shown as "?" rather than a formatted percentage.
		toolTipText.append(I18N.getGUILabel("turbo_prep.merge.join_key_match_renderer.id_ness", Tools.isEqual(value.getIdNess(), -1) ? "?" : FormatTools.formatPercent(value.getIdNess())));
		toolTipText.append("</html>");

		textLabel.setText(value.getKey());
		textLabel.setToolTipText(toolTipText.toString());
		setToolTipText(toolTipText.toString());
		textLabel.setEnabled(isEnabled());
		textLabel.setFont(list.getFont());
		return this;
	}
}
