/*
 * Shows the available plot types as a wrapping grid of fixed-size tiles, each with an icon and a
 * name, and writes the picked type into the given plot configuration. The constructor checks its
 * arguments, copies the type list and looks up the plot's position in the provider's configuration
 * before initGUI builds the list and its listeners. Releasing the left button or pressing Enter or
 * Space while a tile is selected runs selectPlot. That stores the type, fires a
 * configuration-changed event for the plot index and runs the root pane's CANCEL action if one is
 * registered. The renderer reads hoveredIndex, which the mouse listeners update, to outline the
 * tile under the pointer.
 */
package com.solrevex.extension.html5charts.gui.chart.configuration;

import com.solrevex.extension.html5charts.charts.configuration.ChartPlotConfiguration;
import com.solrevex.extension.html5charts.gui.ChartConfigurationEventDistributor;
import com.solrevex.extension.html5charts.gui.ChartConfigurationProvider;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Panel offering a selection for the {@link ChartPlotConfiguration#getPlotType() plot
 * type} of a {@link ChartPlotConfiguration}.
 */
public class PlotTypeSelectionPanel extends JPanel {

	/**
	 * Width and height in pixels of every tile.
	 */
	private static final int SIZE = 135;
	/**
	 * Divisor for the visible row count; a double so the division in initGUI is not truncated
	 * before rounding up.
	 */
	private static final double ITEMS_PER_ROW = 7d;

	private int plotIndex;
	private Vector<String> availablePlotTypes;
	private ChartPlotConfiguration plotConfig;
	private ChartConfigurationProvider provider;
	private ChartConfigurationEventDistributor eventDistributor;

	private JList<String> plotSelection;

	private int hoveredIndex;

	/**
	 * Creates a new panel for selecting the plot type of the plot.
	 *
	 * @param plotConfig
	 * 		the plot configuration to select the plot type of
	 * @param provider
	 * 		the chart configuration provider
	 * @param eventDistributor
	 * 		the event distributor
	 * @param availablePlotTypes
	 * 		all available plot types, must not be empty
	 */
	public PlotTypeSelectionPanel(ChartPlotConfiguration plotConfig, ChartConfigurationProvider provider,
								  ChartConfigurationEventDistributor eventDistributor, List<String> availablePlotTypes) {
		if (availablePlotTypes == null) {
			throw new IllegalArgumentException("availablePlotTypes must not be null!");
		}
		if (availablePlotTypes.isEmpty()) {
			throw new IllegalArgumentException("availablePlotTypes must not be empty!");
		}
		if (plotConfig == null) {
			throw new IllegalArgumentException("plotConfig must not be null!");
		}
		if (provider == null) {
			throw new IllegalArgumentException("provider must not be null!");
		}
		if (eventDistributor == null) {
			throw new IllegalArgumentException("eventDistributor must not be null!");
		}
		this.availablePlotTypes = new Vector<>(availablePlotTypes);
		// indexOf gives -1 when plotConfig is not in the provider's list, and that index is then
		// passed to the change event.
		this.plotIndex = provider.getConfiguration().getPlotConfigurations().indexOf(plotConfig);
		this.plotConfig = plotConfig;
		this.provider = provider;
		this.eventDistributor = eventDistributor;
		initGUI();
	}

	@Override
	public boolean requestFocusInWindow() {
		// plotSelection is null until initGUI has run, so the panel's own focus request is used
		// until then.
		return plotSelection != null ? plotSelection.requestFocusInWindow() : super.requestFocusInWindow();
	}

	private void initGUI() {
		setLayout(new GridBagLayout());

		setBackground(Colors.WHITE);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1d;
		gbc.weighty = 1d;
		gbc.fill = GridBagConstraints.BOTH;

		plotSelection = new JList<>(availablePlotTypes);
		plotSelection.setBorder(BorderFactory.createEmptyBorder());
		plotSelection.setBackground(Colors.WHITE);
		plotSelection.setFixedCellHeight(SIZE);
		plotSelection.setFixedCellWidth(SIZE);
		plotSelection.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// Rounds up so a partial last row still counts; for example 10 types give 10 / 7 = 1.43,
		// so 2 rows.
		plotSelection.setVisibleRowCount((int) Math.ceil(availablePlotTypes.size() / ITEMS_PER_ROW));
		plotSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The true argument scrolls to the selection; if the current type is not in the list, no
		// tile starts selected.
		plotSelection.setSelectedValue(plotConfig.getPlotType(), true);
		plotSelection.setCellRenderer(createRenderer());

		plotSelection.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				// JList changes its selection on press, so by release the clicked tile is already
				// the selected value.
				if (SwingUtilities.isLeftMouseButton(e) && plotSelection.getSelectedValue() != null) {
					selectPlot();
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// Clears the hover outline once the pointer leaves the list.
				hoveredIndex = -1;
				plotSelection.repaint();
			}
		});

		plotSelection.addMouseMotionListener(new MouseAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				Point point = new Point(e.getX(), e.getY());
				// locationToIndex returns the nearest cell even for points outside every cell,
				// such as empty space after the last tile in a row.
				int index = plotSelection.locationToIndex(point);
				if (index > -1) {
					Rectangle cellBounds = plotSelection.getCellBounds(index, index);
					// The bounds check keeps those outside points from outlining the nearest tile.
					if (cellBounds != null && cellBounds.contains(point)) {
						hoveredIndex = index;
					} else {
						hoveredIndex = -1;
					}
					plotSelection.repaint();
				}
			}
		});

		plotSelection.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
					if (plotSelection.getSelectedValue() != null) {
						selectPlot();
					}
				}
			}
		});

		add(plotSelection, gbc);

		// Set after the list is built; the field's default of 0 would otherwise outline the first
		// tile as hovered.
		hoveredIndex = -1;
	}

	private void selectPlot() {
		// The type is stored before the event fires, so listeners see the new value.
		plotConfig.setPlotType(plotSelection.getSelectedValue());
		eventDistributor.fireConfigurationChangedEvent(plotIndex);
		Action cancel = getRootPane().getActionMap().get("CANCEL");
		if (cancel != null) {
			// The action gets a synthetic event with id -1 and this panel as its source.
			cancel.actionPerformed(new ActionEvent(this, -1, "cancel"));
		}
	}

	private DefaultListCellRenderer createRenderer() {
		// One panel is reused for every cell, so each call must reset its border, background and
		// font style.
		return new DefaultListCellRenderer() {

			private JPanel panel;
			private JLabel labelText = new JLabel();
			private JLabel labelIcon;

			{
				labelText.setHorizontalAlignment(SwingConstants.CENTER);
				labelText.setFont(labelText.getFont().deriveFont(13f));
				labelIcon = new JLabel();
				labelIcon.setHorizontalAlignment(SwingConstants.CENTER);
				panel = new JPanel();
				panel.setLayout(new GridBagLayout());
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.weightx = 1d;
				gbc.weighty = 1d;
				gbc.fill = GridBagConstraints.BOTH;
				// The icon takes all spare height, and the name sits below it at its natural
				// height with a 5-pixel bottom gap.
				panel.add(labelIcon, gbc);
				gbc.gridy++;
				gbc.weighty = 0d;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = new Insets(0, 0, 5, 0);
				panel.add(labelText, gbc);
			}

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
														  boolean isSelected, boolean cellHasFocus) {
				int fontStyle;
				// Selection takes precedence over hover. The empty border is 2 pixels wide like
				// the line borders, so tile content does not shift between states.
				if (isSelected) {
					panel.setBackground(Colors.PANEL_BACKGROUND);
					panel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));
					fontStyle = Font.BOLD;
				} else if (index == hoveredIndex) {
					panel.setBackground(Colors.WHITE);
					panel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 2));
					fontStyle = Font.PLAIN;
				} else {
					panel.setBackground(Colors.WHITE);
					panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
					fontStyle = Font.PLAIN;
				}
				// The icon path is "96/" followed by a localized label, and both keys use the
				// lower-cased plot type.
				labelIcon.setIcon(SwingTools.createIcon("96/" + I18N.getGUILabel("persistent_charts.configuration.plot.icon." + String.valueOf(value).toLowerCase() ) ));
				labelText.setText(I18N.getGUILabel("persistent_charts.configuration.plot.name." + String.valueOf(value).toLowerCase() ));
				// deriveFont with an int changes only the style, so the 13-point size set above is
				// kept.
				labelText.setFont(labelText.getFont().deriveFont(fontStyle));
				return panel;
			}
		};
	}
}
