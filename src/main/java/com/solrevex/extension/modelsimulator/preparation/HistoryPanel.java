package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionListener;

/**
 * This panel represents the "History" of transformations.
 *
 */
public class HistoryPanel extends JPanel {

	private static final long serialVersionUID = 6795612492389394571L;

	/**
	 * Stays null when the panel is built with no transformations. getSelectedIndex and
	 * getNumberOfEntries require a non-empty history.
	 */
	private JList<DataPathOperator> transformationList;
	private int hoveredIndex = -1;

	public HistoryPanel(String title, List<DataPathOperator> allTransformations) {
		initGUI(title, allTransformations);
	}

	/**
	 * sets up the UI of the HistoryPanel
	 */
	private void initGUI(String title, List<DataPathOperator> allTransformations) {
		setLayout(new BorderLayout());
		setBackground(Color.WHITE);

		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 20f));
		titleLabel.setForeground(ChartTools.HIGHLIGHT_COLOR);
		titleLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ChartTools.NEUTRAL_LIGHT_COLOR),
				BorderFactory.createEmptyBorder(10, 10, 6, 10)));
		add(titleLabel, BorderLayout.NORTH);

		// An empty history shows a message instead of a list, and no list is created.
		if (allTransformations.isEmpty()) {
			JLabel emptyLabel = new JLabel(I18N.getGUILabel("turbo_prep.history_panel.empty.label"));
			emptyLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
			add(emptyLabel, BorderLayout.CENTER);
		} else {
			DefaultListModel<DataPathOperator> transformationListModel = new DefaultListModel<>();
			// Entries keep the order of the given list.
			for (DataPathOperator dataPathOperator : allTransformations) {
				transformationListModel.addElement(dataPathOperator);
			}
			transformationList = new JList<>(transformationListModel);
			transformationList.setBackground(Color.WHITE);
			transformationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// The renderer reads hoveredIndex from this panel through getHoveredIndex.
			transformationList.setCellRenderer(new HistoryListRenderer(this));
			transformationList.addMouseMotionListener(new MouseAdapter() {

				@Override
				public void mouseMoved(MouseEvent me) {
					Point p = new Point(me.getX(), me.getY());
					int index = transformationList.locationToIndex(p);
					// Repaints only when the hovered row changes.
					if (index != hoveredIndex) {
						hoveredIndex = index;
						transformationList.repaint();
					}
				}
			});

			ExtendedJScrollPane transformationListPane = new ExtendedJScrollPane(transformationList);
			transformationListPane.setBackground(Color.WHITE);
			// The viewport is also set to white, so the area below the last row matches the list.
			transformationListPane.getViewport().setBackground(Color.WHITE);
			transformationListPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
			transformationListPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			add(transformationListPane, BorderLayout.CENTER);
		}
	}

	/**
	 * adds a selection listener to react on selections of the entries
	 *
	 * @param listener
	 *            the listener for the selection
	 */
	public void addSelectionListener(ListSelectionListener listener) {
		// Does nothing when the history is empty, because there is no list to listen to.
		if (transformationList != null) {
			transformationList.addListSelectionListener(listener);
		}
	}

	/**
	 * returns the index of the selected element
	 *
	 * @return the index of the selected element
	 */
	public int getSelectedIndex() {
		return transformationList.getSelectedIndex();
	}

	/**
	 * get the number of the entries in the list
	 *
	 * @return the number of the entries in the list
	 */
	public int getNumberOfEntries() {
		return transformationList.getModel().getSize();
	}

	/**
	 * get the index of the currently hovered element
	 *
	 * @return the hovering index
	 */
	int getHoveredIndex() {
		return hoveredIndex;
	}
}
