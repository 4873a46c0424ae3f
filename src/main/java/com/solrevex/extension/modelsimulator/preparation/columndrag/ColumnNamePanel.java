/*
 * Shows the columns of the current data as a filterable, sortable, draggable list, with a filter
 * field and a sort toggle above it. updateDataPath builds a fresh ColumnNamePanelModel from the
 * data path's current attributes and installs it. Typing, clearing and sort toggling each pass the
 * field text and toggle state to that model's applyFilter. Until updateDataPath first runs, the
 * model and statistics are null, and every listener checks the model first. A popup on a row opens
 * a column info dialog. Dragging goes through the transfer handler passed to the constructor.
 */
package com.solrevex.extension.modelsimulator.preparation.columndrag;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.columninfo.ColumnInfoDialog;
import com.solrevex.extension.modelsimulator.preparation.DataPath;
import com.solrevex.extension.modelsimulator.preparation.SelectedColumn;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.extension.modelsimulator.ui.ClearFieldAction;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.FilterTextField;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.TextFieldWithAction;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

/**
 * The panel with the data columns in the data preparation.
 *
 */
public class ColumnNamePanel extends JPanel {

	private static final long serialVersionUID = 114545270288966635L;

	/**
	 * Column count below which each key release refilters at once. At or above it, only Enter
	 * applies the filter. For example, 9,999 columns filter live while 10,000 wait for Enter.
	 */
	private static final int MAX_REAL_TIME_FILTERING = 10000;

	private static final String SORTING_ICON_NAME = "sorting_16.png";

	private JTextField filterField;
	private JToggleButton sortingButton;
	private JList<SelectedColumn> columnList;

	private ColumnNamePanelModel model;
	private PreparationStatistics statistics;

	public ColumnNamePanel(ColumnNameTransferHandler transferHandler) {
		initGUI(transferHandler);
	}

	private void initGUI(ColumnNameTransferHandler transferHandler) {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// With gridwidth REMAINDER every added component gets its own row. weighty starts at 0 for
		// the filter row and is raised later so only the list grows vertically.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		c.insets = new Insets(0, 0, 0, 0);
		c.gridwidth = GridBagConstraints.REMAINDER;

		Box filterPanel = new Box(BoxLayout.X_AXIS);
		filterPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 8, 4));

		// The icon is looked up on the classpath through this class's loader.
		URL sortingIconURL = Tools.getResource(getClass().getClassLoader(),
				"com/solrevex/extension/modelsimulator/resources/turbo_prep/", SORTING_ICON_NAME);
		ImageIcon sortingIcon = new ImageIcon(sortingIconURL);
		sortingButton = new JToggleButton(sortingIcon);
		sortingButton.setToolTipText(I18N.getGUILabel("turbo_prep.column_name_panel.sorting.tip"));

		filterField = new FilterTextField(12);
		filterField.setText("");
		filterField.setToolTipText(I18N.getGUILabel("turbo_prep.column_name_panel.search.tip"));
		SwingTools.setPrompt(I18N.getGUILabel("turbo_prep.column_name_panel.search"), filterField);
		filterField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				// The model is null before the first updateDataPath call, so keystrokes before
				// that do nothing.
				if (model != null) {
					if (model.getTotalNumberOfColumns() < MAX_REAL_TIME_FILTERING) {
						model.applyFilter(filterField.getText(), sortingButton.isSelected());
					} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						model.applyFilter(filterField.getText(), sortingButton.isSelected());
					}
				}
			}
		});
		// The clear action's callback reapplies the filter with the field's current text. Unlike
		// typing, it has no column-count threshold.
		TextFieldWithAction filterActionField = ClearFieldAction.generateClearActionField(filterField, () -> {
			if (model != null) {
				model.applyFilter(filterField.getText(), sortingButton.isSelected());
			}
		});
		// Toggling sorting refilters with the current text. The selection is then cleared so no
		// row stays selected after the order may have changed.
		sortingButton.addActionListener(e -> {
			if (model != null) {
				model.applyFilter(filterField.getText(), sortingButton.isSelected());
			}
			columnList.getSelectionModel().clearSelection();
		});

		filterPanel.add(filterActionField);
		filterPanel.add(Box.createHorizontalStrut(10));
		filterPanel.add(sortingButton);

		add(filterPanel, c);

		columnList = new JList<>();
		// Matches the panel background so the area around the rounded tiles blends in.
		columnList.setBackground(getBackground());

		// The transfer handler and the popup both work on exactly one column, taken from
		// getSelectedValue or the clicked row.
		columnList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		columnList.setCellRenderer(new ColumnNameListRenderer());
		ExtendedJScrollPane columnListPane = new ExtendedJScrollPane(columnList);
		columnListPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		columnListPane.setBackground(getBackground());
		columnListPane.getViewport().setBackground(getBackground());
		columnListPane.setBorder(null);
		// Only the list row takes extra vertical space.
		c.weighty = 1.0;
		add(columnListPane, c);

		columnList.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				// The check runs on both press and release, because isPopupTrigger is true on
				// press on some platforms and on release on others.
				potentiallyHandlePopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				potentiallyHandlePopup(e);
			}

			private void potentiallyHandlePopup(MouseEvent e) {
				if (e.isPopupTrigger() && !e.isConsumed()) {
					// locationToIndex gives -1 on an empty list and otherwise the nearest row. A
					// click below the last row therefore resolves to that last row, and the range
					// check rejects -1.
					int index = columnList.locationToIndex(e.getPoint());
					if (index >= 0 && index < columnList.getModel().getSize()) {
						// Selects the clicked row so the popup visibly refers to it.
						columnList.setSelectedIndex(index);

						JPopupMenu popupMenu = new JPopupMenu();
						popupMenu.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory.createLineBorder(ChartTools.NEUTRAL3_COLOR),
								BorderFactory.createEmptyBorder(2, 5, 2, 5)));
						popupMenu.setBackground(Color.WHITE);

						// The captured index is a position in the list as currently filtered and
						// sorted. It is handed to the dialog together with a provider built on the
						// same model and the current statistics.
						class ShowInfoAction extends AbstractAction {

							private static final long serialVersionUID = -7475385510523557301L;

							private ShowInfoAction() {
								super(I18N.getGUILabel("turbo_prep.column_name_panel.details"));
								putValue(SHORT_DESCRIPTION, I18N.getGUILabel("turbo_prep.column_name_panel.details.tip"));
							}

							@Override
							public void actionPerformed(ActionEvent e) {
								ColumnInfoDialog infoDialog = new ColumnInfoDialog(
										PluginInitModelSimulator.getMainApplicationFrame(), statistics,
										new ListModelAttributeNameProvider(model), index);
								infoDialog.setVisible(true);
							}
						}

						WebButton showInfoButton = new WebButton(new ShowInfoAction());
						// The popup is hidden explicitly once its button fires.
						showInfoButton.addActionListener(event -> popupMenu.setVisible(false));

						popupMenu.add(showInfoButton);

						Component invoker = (Component) e.getSource();
						popupMenu.show(invoker, e.getX(), e.getY());
						// Consuming the event makes the isConsumed check skip it if it is seen
						// again.
						e.consume();
					}
				}
			}
		});

		// A drag starts from the selected row, and the shared handler turns it into a column
		// transferable.
		columnList.setDragEnabled(true);
		columnList.setTransferHandler(transferHandler);
	}

	/**
	 * Disabling the list also makes the renderer paint every tile in gray.
	 */
	public void setAllEnabled(boolean enabled) {
		filterField.setEnabled(enabled);
		sortingButton.setEnabled(enabled);
		columnList.setEnabled(enabled);
	}

	/**
	 * Updates the underlying data.
	 *
	 * @param dataPath
	 * 		the updated data path
	 */
	public void updateDataPath(DataPath dataPath) {
		ExampleSet exampleSet = dataPath.getCurrentExampleSet();
		// Stored for the info dialog, which reads it when the popup action fires.
		statistics = dataPath.getStatistics();

		// allSize only sizes the list; one SelectedColumn is added for each attribute the
		// iteration yields.
		List<SelectedColumn> names = new ArrayList<>(exampleSet.getAttributes().allSize());
		for (Attribute attribute : exampleSet.getAttributes()) {
			names.add(new SelectedColumn(attribute.getName(), attribute.getValueType()));
		}
		// The new model replaces the old one, so any earlier filter or sort state is dropped.
		model = new ColumnNamePanelModel(names);

		columnList.setModel(model);

		// Setting the text from code fires no key event, so the emptied field matches the new
		// unfiltered model; only an active sorting is applied again.
		filterField.setText(null);
		if (sortingButton.isSelected()) {
			model.applyFilter(filterField.getText(), true);
		}
	}
}
