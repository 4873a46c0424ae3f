/*
 * A data table lets the user select several columns and act on them. The constructor finds a
 * remove transformation among the TRANSFORM-group panels. It then registers ctrl+A to select every
 * attribute, and Delete to open that removal for the current selection. A right click builds a
 * fresh popup with one submenu per transformation control panel, holding its pre-transformation
 * actions and its transformation entries. Entries are disabled when they do not apply to the
 * current selection. A details item and sort items follow. Transformations are never run here:
 * every choice is handed to the MainView singleton, which switches to the matching transformation
 * view.
 */
package com.solrevex.extension.modelsimulator.dataviewer;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.columninfo.ColumnInfoDialog;
import com.solrevex.extension.modelsimulator.columninfo.TableColumnModelAttributeNameProvider;
import com.solrevex.extension.modelsimulator.preparation.MainView;
import com.solrevex.extension.modelsimulator.preparation.statistics.PreparationStatistics;
import com.solrevex.extension.modelsimulator.preparation.transformation.AbstractTransformationControlPanel;
import com.solrevex.extension.modelsimulator.preparation.transformation.TransformationListEntry;
import com.solrevex.extension.modelsimulator.ui.WebButton;
import com.solrevex.tools.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableColumnModel;

/**
 * Provides a context menu for all column selections. Registers the keyboard shortcut ctrl + a for selecting all.
 */
public class ColumnSelectionDataTable extends SelectionDataTable {

    private static final long serialVersionUID = 5092445597488708061L;

    /**
     * The list reference is kept as given, and its order sets the order of the submenus in every
     * popup.
     */
    private final List<AbstractTransformationControlPanel> transformationControlPanels;

    public ColumnSelectionDataTable(List<AbstractTransformationControlPanel> transformationControlPanels,
                                    Color tableHeaderBackground) {
        super(tableHeaderBackground);
        this.transformationControlPanels = transformationControlPanels;

        // Only the first TRANSFORM-group panel with a non-null remove transformation is used. If
        // none exists the variable stays null, which turns off the Delete shortcut.
        TransformationListEntry removeTransformation = null;
        for (AbstractTransformationControlPanel trafoControlPanel : transformationControlPanels) {
            if (MainView.Views.TRANSFORM.equals(trafoControlPanel.getTransformationGroupView())
                    && trafoControlPanel.getRemoveTransformation() != null) {
                removeTransformation = trafoControlPanel.getRemoveTransformation();
                break;
            }
        }
        // The anonymous key listener can only capture an effectively final local, hence this copy.
        final TransformationListEntry finalRemoveTransformation = removeTransformation;

        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                //ctrl + A selects all columns
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_A) {
                    // The selection is cleared first so the result is exactly the attributes from
                    // allAttributes. The table is repainted before listeners are notified of the
                    // new selection.
                    getCurrentSelection().clear();
                    Iterator<Attribute> attributeIterator = getExampleSet().getAttributes().allAttributes();
                    while (attributeIterator.hasNext()) {
                        Attribute attribute = attributeIterator.next();
                        addToSelection(attribute);
                    }
                    repaintCompleteTable();
                    notifyColumnSelectionListeners();
                } else if (finalRemoveTransformation != null && e.getKeyCode() == KeyEvent.VK_DELETE && !getCurrentSelection().isEmpty()) {
                    //delete selected columns
                    MainView.getSingleton().changeToTransformationViewIfNeeded(MainView.Views.TRANSFORM, finalRemoveTransformation);
                }
            }
        });

        // Multi-column selection is enabled so the selection can hold several columns, as the
        // select-all shortcut produces.
        setMultiColumnSelection(true);

    }

    /**
     * Called per right click, so menu items and their enabled states always reflect the selection
     * at that moment. columnNumber, the clicked column, drives the sort actions and the details
     * dialog.
     */
    @Override
    protected void createPopupMenuForSelection(MouseEvent e,
                                               final ExampleSet exampleSet,
                                               final PreparationStatistics statistics,
                                               final TableColumnModel tableColumnModel,
                                               final int columnNumber) {
        // right mouse click actions
        final JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.setBackground(Color.WHITE);

        for (final AbstractTransformationControlPanel trafoControlPanel : transformationControlPanels) {
            JMenu submenu = new JMenu(trafoControlPanel.getTransformationGroupName());
            submenu.setFont(submenu.getFont().deriveFont(Font.BOLD));
            submenu.setIcon(trafoControlPanel.getTransformationGroupIcon());
            submenu.setForeground(WebButton.NORMAL_FONT_COLOR);
            popupMenu.add(submenu);

            // first is true only while the submenu is still empty. It keeps a group separator from
            // appearing at the very top of the submenu.
            boolean first = true;
            // go through all trafo shortcuts
            for (Action action : trafoControlPanel.getPreTransformationActions()) {

                JMenuItem transformationItem = new JMenuItem(action);
                transformationItem.setForeground(WebButton.NORMAL_FONT_COLOR);
                transformationItem.setFont(transformationItem.getFont().deriveFont(Font.BOLD));
                // The popup is hidden explicitly once an item has fired.
                transformationItem.addActionListener(actionEvent -> popupMenu.setVisible(false));
                submenu.add(transformationItem);
                first = false;
            }

            // go through all transformation entries
            for (final TransformationListEntry trafo : trafoControlPanel.getTransformationList()) {
                // Example: with one pre-transformation action, an entry flagged first in its group
                // gets a separator above it. With no actions, the first such entry gets none.
                if (!first && trafo.isFirstInGroup()) {
                    // insert a separator at the beginning of a transformation group
                    submenu.addSeparator();
                }

                // The local class captures this iteration's trafoControlPanel and trafo, so each
                // menu item opens its own transformation in its own group view.
                class TransformationAction extends AbstractAction {

                    private static final long serialVersionUID = 5832576756356077073L;

                    private TransformationAction(String name, String tooltip) {
                        super(name);
                        this.putValue(SHORT_DESCRIPTION, tooltip);
                    }

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        MainView.getSingleton().changeToTransformationViewIfNeeded(trafoControlPanel.getTransformationGroupView(), trafo);
                    }
                }
                Action transformationAction = new TransformationAction(trafo.getTransformation().getName(),
                        I18N.getGUILabel("model_explorer.dataviewer.applies_trafo.tip", trafo.getTransformation().getName()));
                JMenuItem transformationItem = new JMenuItem(transformationAction);
                transformationItem.setForeground(WebButton.NORMAL_FONT_COLOR);
                transformationItem.addActionListener(actionEvent -> popupMenu.setVisible(false));
                // Entries stay visible but are disabled when the transformation reports it cannot
                // apply to the selected columns, given this example set and these statistics.
                if (!trafo.getTransformation().checkIfApplicable(getCurrentSelection(), exampleSet, statistics)) {
                    transformationItem.setEnabled(false);
                }
                submenu.add(transformationItem);
                first = false;
            }
        }
        popupMenu.addSeparator();

        // The details item exists only when statistics are available, since the info dialog is
        // built from them.
        if (statistics != null) {
            // "details"-item in popup menu
            class ShowInfoAction extends AbstractAction {

                private static final long serialVersionUID = -7475385510523557301L;

                private ShowInfoAction() {
                    super(I18N.getGUILabel("model_explorer.dataviewer.show_details.label"));
                    this.putValue(SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.dataviewer.show_details.tip"));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog opens on the clicked column and gets attribute names through a
                    // provider wrapping the table's column model.
                    ColumnInfoDialog infoDialog = new ColumnInfoDialog(
                            PluginInitModelSimulator.getMainApplicationFrame(),
                            statistics, new TableColumnModelAttributeNameProvider(columnModel), columnNumber);
                    infoDialog.setVisible(true);
                }
            }

            ShowInfoAction showInfoAction = new ShowInfoAction();

            JMenuItem showInfoItem = new JMenuItem(showInfoAction);
            showInfoItem.setForeground(WebButton.NORMAL_FONT_COLOR);
            showInfoItem.addActionListener(actionEvent -> popupMenu.setVisible(false));
            // Details are offered only when exactly one column is selected.
            showInfoItem.setEnabled(getCurrentSelection().size() == 1);
            popupMenu.add(showInfoItem);
            popupMenu.addSeparator();
        }

        // Ascending and descending sort need a sortable table and exactly one selected column.
        // Cancelling sorting needs a sortable table and an active sort.
        boolean isSortable = checkIfSortable();
        addActionToPopupMenu(getSortViewAscAction(columnNumber), popupMenu, isSortable && getCurrentSelection().size() == 1);
        addActionToPopupMenu(getSortViewDescAction(columnNumber), popupMenu, isSortable && getCurrentSelection().size() == 1);
        addActionToPopupMenu(getCancelSortingAction(columnNumber), popupMenu, isSortable && getTableSorter().isSorting());

        // The popup appears at the click position, relative to the component that fired the mouse
        // event.
        Component invoker = (Component) e.getSource();
        popupMenu.show(invoker, e.getX(), e.getY());
    }
}
