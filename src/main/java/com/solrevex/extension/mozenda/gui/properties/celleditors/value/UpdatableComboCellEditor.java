/*
 * Table cell editor and renderer for updatable-combo parameters whose drop-down entries come from
 * the parameter type's suggestion provider. Opening the popup, or editing a value not yet in the
 * list, calls UpdatableComboBoxModel.updateModel. That method shows placeholder rows while a
 * background ProgressThread refreshes suggestions, then rebuilds the list on the event dispatch
 * thread. An action listener keeps placeholder rows from becoming the selection, and the renderer
 * maps raw values to display labels. The combo box is wrapped in a panel that is returned for both
 * editing and rendering.
 */
package com.solrevex.extension.mozenda.gui.properties.celleditors.value;

import com.solrevex.extension.mozenda.parameter.ParameterTypeUpdatableCombo;
import com.solrevex.gui.properties.DefaultRMCellEditor;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.operator.Operator;
import com.solrevex.tools.I18N;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

public class UpdatableComboCellEditor extends DefaultRMCellEditor implements PropertyValueCellEditor {

    private static final long serialVersionUID = 8489059797336299486L;

    /**
     * placeholder object to represent the state of an UpdatableComboBox that is currently loading
     */
    private static final Object LOADING = new Object();

    /**
     * placeholder object used to represent the state of an UpdatableComboBox that is loaded and has no elements to present.
     */
    private static final Object EMPTY = new Object();

    /**
     * Localized labels the renderer shows in place of the LOADING and EMPTY placeholders.
     */
    private static final String LOADING_STRING = I18N.getGUILabel("parameters.loading");
    private static final String EMPTY_STRING = I18N.getGUILabel("parameters.empty");


    /**
     * Panel that wraps the <code>JComboBox</code> and is returned as the editor component.
     */
    private JPanel container;

    /**
     * Combo box of this editor.
     */
    @SuppressWarnings("unchecked")
    private JComboBox<Object> comboBox = (JComboBox<Object>) editorComponent;

    /**
     * Set through setOperator; when null, getValue falls back to the text in the combo box editor.
     */
    private Operator operator;

    private ParameterTypeUpdatableCombo type;

    public UpdatableComboCellEditor(final ParameterTypeUpdatableCombo type) {
        super(new JComboBox<>());
        UpdatableComboBoxModel comboBoxModel = new UpdatableComboBoxModel();
        comboBox.setModel(comboBoxModel);
        // Remembers the last real selection; when a placeholder gets selected, the selection is
        // put back to that item, or to an empty string if nothing real was selected yet. Example:
        // pick "a", then click the loading row, and "a" is selected again.
        comboBox.addActionListener(new ActionListener() {
            private Object currentItem = null;

            @Override
            public void actionPerformed(final ActionEvent e) {
                Object selectedItem = comboBox.getSelectedItem();
                if (!EMPTY.equals(selectedItem) && !LOADING.equals(selectedItem)) {
                    currentItem = selectedItem;
                } else {
                    if (currentItem == null) {
                        comboBox.setSelectedItem("");
                    } else {
                        comboBox.setSelectedItem(currentItem);
                    }

                }
            }
        });
        // add popup menu listener to update drop down contents when the popup opens

        Object child = comboBox.getAccessibleContext().getAccessibleChild(0);
        // The popup is taken as the combo box's first accessible child, cast to BasicComboPopup;
        // suggestions are refreshed each time it is about to open.
        BasicComboPopup popup = (BasicComboPopup) child;
        popup.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                comboBoxModel.updateModel();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        comboBox.setRenderer(new DefaultListCellRenderer() {

            private static final long serialVersionUID = 8057798531194007047L;

            // Maps a raw value to the last label the provider returned, so the value keeps its
            // earlier label in calls where the provider returns null.
            private final Map<String, String> lastDisplayValues = new HashMap<>();

            @Override
            public Component getListCellRendererComponent(final JList<?> list, Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                JLabel listCellRendererComponent = null;
                listCellRendererComponent = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
                        cellHasFocus);

                // Placeholders render greyed and disabled with the localized text; LOADING is
                // matched by reference to pick the loading label, and anything else here is EMPTY.
                if (LOADING.equals(value) || EMPTY.equals(value)) {
                    listCellRendererComponent.setBackground(list.getBackground());
                    listCellRendererComponent.setForeground(UIManager.getColor("Label.disabledForeground"));
                    listCellRendererComponent.setEnabled(false);

                    super.setText(LOADING == value ? LOADING_STRING : EMPTY_STRING);
                } else {
                    // Only String values are mapped; other values keep the default renderer text.
                    if (value instanceof String) {
                        String display = type.getSuggestionProvider().getDisplayValue((String) value);
                        if (display != null) {
                            lastDisplayValues.put(value.toString(), display);
                            value = display;
                        } else if (lastDisplayValues.containsKey(value.toString())) {
                            value = lastDisplayValues.get(value.toString());
                        }
                        super.setText(value.toString());
                    }
                }
                return listCellRendererComponent;
            }
        });
        this.comboBox = (JComboBox<Object>) super.getComponent();
        this.type = type;
        // Wraps the combo in a panel whose GridBag constraints (fill BOTH, weights 1) stretch it
        // over the whole cell; the panel carries the parameter description as its tooltip.
        container = new JPanel(new GridBagLayout());
        container.setToolTipText(type.getDescription());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1;
        c.weightx = 1;
        container.add(comboBox, c);

    }


    /**
     * Value to keep selected across a reload: the operator's stored parameter for the type key
     * when an operator is set, which can be null, otherwise the combo editor's current text as a
     * string.
     */
    private String getValue() {
        if (operator == null) {
            return String.valueOf(comboBox.getEditor().getItem());
        }

        return operator.getParameters().getParameterOrNull(type.getKey());
    }

    /**
     * A value not yet in the model is added so it can be selected, then the combo is disabled and
     * a reload is started; the background thread re-enables it when done. The panel, not the
     * combo, is returned.
     */
    @Override
    public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
        // make sure edited value is present in combo box
        if (value != null) {
            UpdatableComboBoxModel model = (UpdatableComboBoxModel) comboBox.getModel();
            if (model.getIndexOf(value) == -1) {
                model.addElement(value);
                comboBox.setEnabled(false);
                model.updateModel();
            }

        }
        comboBox.setSelectedItem(value);

        return container;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // Rendering goes through the same path, so rendering a cell whose value is missing from
        // the list also starts a reload.
        return getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    @Override
    public void setOperator(final Operator operator) {
        this.operator = operator;
    }

    @Override
    public boolean useEditorAsRenderer() {
        return true;
    }

    @Override
    public boolean rendersLabel() {
        return false;
    }

    /**
     * Model that fills itself from the parameter type's suggestion provider; the lock lets only
     * one fetch at a time refresh and rebuild the list.
     */
    class UpdatableComboBoxModel extends DefaultComboBoxModel<Object> {

        private static final long serialVersionUID = -2984664300141879731L;

        private Object lock = new Object();

        public void updateModel() {
            // Captured once on the calling thread, then reused by the worker to restore the
            // selection after the rebuild.
            final Object selected = getValue();

            // While the provider is not loaded, the list shows only the current value followed by
            // LOADING, or LOADING alone; if it is loaded, the old entries stay until the rebuild.
            if (!type.getSuggestionProvider().isLoaded()) {
                removeAllElements();
                // if a value is set, add this to the model and a placeholder element to notify it's currently loading
                if (selected != null) {
                    insertElementAt(selected, 0);
                    insertElementAt(LOADING, 1);
                } else {
                    insertElementAt(LOADING, 0);
                }
                fixSize();
            }
            comboBox.getEditor().setItem(selected);

            ProgressThread t = new ProgressThread("fetching_suggestions") {

                @Override
                public void run() {
                    try {
                        getProgressListener().setTotal(100);
                        getProgressListener().setCompleted(0);
                        // A second concurrent fetch waits here, then refreshes only if the
                        // provider still reports not loaded.
                        synchronized (lock) {
                            if (!type.getSuggestionProvider().isLoaded()) {
                                type.getSuggestionProvider().refresh(getProgressListener());
                            }
                            final List<String> suggestions = type.getSuggestionProvider().getSuggestedItems();

                            try {
                                // enqueue update
                                SwingUtilities.invokeAndWait(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeAllElements();
                                        int index = 0;
                                        for (String suggestion : suggestions) {
                                            insertElementAt(suggestion, index);
                                            index++;

                                        }
                                        // if nothing has been loaded, we will add an entry to reflect that
                                        if (suggestions.size() == 0) {
                                            if (selected != null) {
                                                insertElementAt(selected, 0);
                                                insertElementAt(EMPTY, 1);
                                            } else {
                                                insertElementAt(EMPTY, 0);
                                            }
                                        }
                                        // reset selection
                                        comboBox.setSelectedItem(selected);

                                        comboBox.getEditor().setItem(selected);

                                        fixSize();
                                    }

                                });

                            } catch (InvocationTargetException e) {
                            } catch (InterruptedException e) {
                            }

                        }
                        getProgressListener().setCompleted(100);
                    } finally {
                        // Runs even if the refresh throws, so the progress is completed and a
                        // combo disabled by getTableCellEditorComponent is re-enabled.
                        getProgressListener().complete();
                        comboBox.setEnabled(true);
                    }
                }
            };

            t.addDependency("fetching_suggestions");
            t.start();
        }

        /**
         * Adjusts the size of the popup to the width of the editor, limiting its height to the maximum row count of
         * the combo box
         */
        private void fixSize() {

            Object child = comboBox.getAccessibleContext().getAccessibleChild(0);
            BasicComboPopup popup = (BasicComboPopup) child;

            JList list = popup.getList();
            Dimension preferred = list.getPreferredSize();
            // Popup width follows the wrapping panel, 3 pixels narrower.
            preferred.width = container.getWidth() - 3;

            // Row height is estimated as list height divided by item count, or 10 when the list is
            // empty. Example: 30 items at preferred height 480 give 16 per row; with 8 maximum
            // rows the height is capped at 128, and the popup's parent is sized to 133.
            int itemCount = comboBox.getItemCount();
            int rowHeight = 10;
            if (itemCount > 0) {
                rowHeight = preferred.height / itemCount;
            }
            int maxHeight = comboBox.getMaximumRowCount() * rowHeight;
            preferred.height = Math.min(preferred.height, maxHeight);

            Container c = SwingUtilities.getAncestorOfClass(JScrollPane.class, list);
            JScrollPane scrollPane = (JScrollPane) c;
            scrollPane.setPreferredSize(preferred);
            scrollPane.setMaximumSize(preferred);

            Dimension popupSize = popup.getSize();
            popupSize.width = preferred.width;
            popupSize.height = preferred.height + 5;
            // Without a parent, only the scroll pane sizes are set.
            Component parent = popup.getParent();
            if (parent != null) {
                parent.setSize(popupSize);
                parent.validate();
                parent.repaint();
            }
        }

    }

}
