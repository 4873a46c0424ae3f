/*
 * Provides a table cell editor, also used as the renderer, for choosing a connection by name from
 * a combo box. The combo box lists the JDBC connection entries first and then every Google
 * BigQuery configurable, each kind with its own icon. The inner Model builds this list lazily into
 * a volatile cache guarded by LOCK. It drops the cache when the configuration manager reports a
 * change or when the set of JDBC connection names differs between reads. Two buttons beside the
 * combo box open the JDBC connection manager or the configurable dialog, and their OK handlers
 * write the chosen name into the model. Selection changes fire contentsChanged, which switches
 * which buttons are visible, and ComboBoxRenderer reads the same cached list to draw each icon and
 * name.
 */
package com.solrevex.extension.indatabase.gui;

import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryConnection;
import com.solrevex.extension.jdbc.gui.tools.dialogs.ManageDatabaseConnectionsDialog;
import com.solrevex.extension.jdbc.tools.jdbc.connection.ConnectionEntry;
import com.solrevex.extension.jdbc.tools.jdbc.connection.DatabaseConnectionService;
import com.solrevex.extension.jdbc.tools.jdbc.connection.FieldConnectionEntry;
import com.solrevex.gui.look.ui.ComboBoxUI;
import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ProgressThreadStateListener;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceActionAdapter;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;
import com.solrevex.tools.config.Configurable;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.gui.ConfigurableDialog;
import com.solrevex.tools.config.gui.event.ConfigurableEvent;
import com.solrevex.tools.container.Pair;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractCellEditor;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

public class DbConnectionValueCellEditor extends AbstractCellEditor implements PropertyValueCellEditor {

    private static final long serialVersionUID = -771727412083431607L;


    /**
     * Only its pixel width in the combo box font is used: it sets the combo box's preferred width
     * and, through the custom popup, the popup's minimum width.
     */
    private static final String PREFERRED_DROPDOWN_LIST_SAMPLE_TEXT = "ico my-very-very-very-long-connection-name";

    /**
     * Created at field initialization so the constructor can hand it to the combo box; the model,
     * not the combo box, holds the selection that getCellEditorValue returns.
     */
    private Model model = new Model();
    private JPanel panel = new JPanel();
    private JComboBox<String> comboBox;
    private JButton dbConnnectionButton;
    private JButton googleConnectionButton;

    /**
     * Resolves the selected name to a JDBC entry by exact name match, taking the first match;
     * returns null for no selection, an empty name, or a name that no JDBC entry has, such as that
     * of a BigQuery configurable.
     */
    private ConnectionEntry getSelectedDbConnectionEntry() {
        String connectionName = model.getSelectedConnectionName();
        if (connectionName == null || "".equals(connectionName)) {
            return null;
        }

        for (FieldConnectionEntry listEntry : DatabaseConnectionService.getConnectionEntries()) {
            if(listEntry.getName().equals(connectionName)) {
                return listEntry;
            }
        }
        return null;
    }


    /**
     * Public entry point limited to ParameterTypeDbConnection; it widens the type and delegates,
     * and the protected constructor uses only the type's description.
     */
    public DbConnectionValueCellEditor(ParameterTypeDbConnection type) {
        this((ParameterType) type);
    }

    /**
     * Builds the panel left to right: the combo box stretches to fill, then the JDBC button and
     * the BigQuery button take no extra width and each sit 5 pixels after the previous component.
     */
    protected DbConnectionValueCellEditor(ParameterType type) {
        comboBox = new JComboBox<>(model);

        panel.setLayout(new GridBagLayout());
        panel.setToolTipText(type.getDescription());

        comboBox.setToolTipText(type.getDescription());
        // Every action event, including one caused by picking an item, ends editing so the table
        // reads the new value at once.
        comboBox.addActionListener(e -> DbConnectionValueCellEditor.this.fireEditingStopped());
        comboBox.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent e) {
                // Temporary focus loss, such as while the popup is open, must not end editing;
                // only a permanent loss commits the current selection.
                if (!e.isTemporary()) {
                    DbConnectionValueCellEditor.this.fireEditingStopped();
                }
            }

            @Override
            public void focusGained(FocusEvent e) {}
        });
        comboBox.setRenderer(new ComboBoxRenderer());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.weightx = 1.0;
        // Measured in the combo box's current font, so the width follows the font size instead of
        // being a fixed pixel count.
        int preferredWidth = comboBox.getFontMetrics(comboBox.getFont()).stringWidth(PREFERRED_DROPDOWN_LIST_SAMPLE_TEXT);
        comboBox.setBackground(Color.WHITE);
        comboBox.setForeground(Color.BLACK);
        // Keeps the default preferred height and replaces only the width.
        comboBox.setPreferredSize(new Dimension(preferredWidth, comboBox.getPreferredSize().height));
        // The custom UI swaps in a popup whose width never drops below the combo box's preferred
        // width; for a cell 120 pixels wide and a preferred width of 250, the popup opens 250
        // pixels wide.
        comboBox.setUI(new ComboBoxUI() {
            protected ComboPopup createPopup() {
                BasicComboPopup popup = new BasicComboPopup(comboBox) {
                    private static final long serialVersionUID = 4465613686524585921L;

                    @Override
                    protected Rectangle computePopupBounds(int px, int py, int pw, int ph) {
                        // Adjust the popup bounds to fulfill PREFERRED_DROPDOWN_LIST_SAMPLE_TEXT minimum width
                        return super.computePopupBounds(px, py, Math.max(comboBox.getPreferredSize().width, pw), ph);
                    }
                };
                // Registers the combo box as the popup's accessible parent for assistive
                // technologies.
                popup.getAccessibleContext().setAccessibleParent(comboBox);
                return popup;
            }
        });
        comboBox.setRenderer(new ComboBoxRenderer());
        panel.add(comboBox, c);

        // Opens the JDBC connection manager; confirming it both sets this editor's value and ends
        // editing.
        dbConnnectionButton = new JButton(new ResourceAction(true, "manage_db_connections") {

            private static final long serialVersionUID = 3989811306286704326L;

            {
                // dynamic filler button text
                putValue(Action.NAME, "");
            }

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                // Local subclass so the dialog can preselect the current JDBC connection and write
                // the confirmed entry back into this editor's model.
                class SetDatabaseConnectionDialog extends ManageDatabaseConnectionsDialog {

                    private static final long serialVersionUID = 2306881477330192804L;

                    SetDatabaseConnectionDialog() {
                        super();

                        // Only a selection that resolves to a JDBC entry is preselected; with no
                        // selection or a BigQuery name the dialog keeps the selection its
                        // superclass set up.
                        ConnectionEntry dbEntry = getSelectedDbConnectionEntry();
                        if (dbEntry != null) {
                            setSelectedEntry(dbEntry);
                        }
                    }

                    @Override
                    protected void ok() {
                        // checkFields(true) returns null when the entered fields are not accepted;
                        // then nothing is selected, editing goes on and super.ok is not reached.
                        FieldConnectionEntry entry = checkFields(true);
                        if (entry != null) {
                            // The model is updated before fireEditingStopped so listeners of the
                            // stop event, such as a JTable, read the new name from
                            // getCellEditorValue.
                            DbConnectionValueCellEditor.this.model.setSelectedItem(entry.getName());
                            // should close Dialog and complete cell editing
                            DbConnectionValueCellEditor.this.fireEditingStopped();
                            super.ok();
                        }
                    }
                }

                SetDatabaseConnectionDialog dialog = new SetDatabaseConnectionDialog();
                dialog.setVisible(true);
            }
        });
        dbConnnectionButton.setMargin(new Insets(0, 0, 0, 0));
        c.weightx = 0;
        c.insets = new Insets(0, 5, 0, 0);
        panel.add(dbConnnectionButton, c);

        // Opens the configurable dialog on the BigQuery category and hooks its OK button so the
        // configurable selected there becomes this editor's value once storing finishes.
        googleConnectionButton = new JButton(new ResourceActionAdapter(true, "configurable_editor") {
            private static final long serialVersionUID = 1L;

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                ConfigurableDialog dialog = new ConfigurableDialog();
                try {
                    // The OK button is reached reflectively through the dialog's declared field;
                    // if that fails, a warning is logged and the dialog still opens, only without
                    // updating this editor.
                    Field okButtonField = dialog.getClass().getDeclaredField("okButton");
                    okButtonField.setAccessible(true);
                    JButton okButton = (JButton) okButtonField.get(dialog);
                    // Kept so the replacement action can delegate to the dialog's own OK behaviour
                    // after registering its listener.
                    Action oldAction = okButton.getAction();

                    okButton.setAction(new ResourceAction("configurable_dialog.save_all") {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public void loggedActionPerformed(ActionEvent e) {
                            // Registered before delegating, so the listener is in place before the
                            // store_configurables progress thread can finish.
                            ProgressThread.addProgressThreadStateListener(new ProgressThreadStateListener() {
                                @Override
                                public void progressThreadStarted(ProgressThread pg) {
                                }

                                @Override
                                public void progressThreadQueued(ProgressThread pg) {
                                }

                                @Override
                                public void progressThreadCancelled(ProgressThread pg) {
                                }

                                @Override
                                public void progressThreadFinished(ProgressThread pg) {
                                    // Only the progress thread with ID store_configurables
                                    // triggers the update; other threads that finish leave the
                                    // listener registered.
                                    if ("store_configurables".equals(pg.getID())) {
                                        try {
                                            // getSelectedValue is looked up on the dialog's
                                            // runtime class and invoked reflectively to learn
                                            // which configurable was selected at save time.
                                            Method getSelectedValueMethod = dialog.getClass().getDeclaredMethod("getSelectedValue");
                                            getSelectedValueMethod.setAccessible(true);
                                            Configurable configurable = (Configurable)getSelectedValueMethod.invoke(dialog);
                                            // Passing the name as a String makes the model look it
                                            // up in its list; if no element has that name, the
                                            // selection stays unchanged.
                                            DbConnectionValueCellEditor.this.model.setSelectedItem(configurable.getName());
                                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e1) {
                                            // Reflection failures are logged, and the listener is
                                            // still removed below.
                                            LogService.getRoot().warning("Manage connections dialog may not have updated the connection parameter upon closing.");
                                            e1.printStackTrace();
                                        }
                                        // This is a one-shot listener: it removes itself after the
                                        // "store_configurables" progress thread finishes.
                                        ProgressThread.removeProgressThreadStateListener(this);
                                    }
                                }
                            });
                            // Delegates to the dialog's original OK action with the same event.
                            oldAction.actionPerformed(e);
                        }
                    });
                } catch (NoSuchFieldException | IllegalAccessException e1) {
                    LogService.getRoot().warning(I18N.getErrorMessage("Manage connections dialog may not update the connection parameter upon closing."));
                    e1.printStackTrace();
                }
                // Preselects the configurable named by the current value in the BigQuery category;
                // with no selection, String.valueOf turns null into the text null.
                dialog.selectConfigurable(String.valueOf(getCellEditorValue()), "google-cloud-bigquery");
                dialog.setVisible(true);
            }
        });
        googleConnectionButton.setIcon(SwingTools.createIcon("16/" + ConfigurationManager.getInstance().getAbstractConfigurator("google-cloud-bigquery").getIconName()));
        googleConnectionButton.setMargin(new Insets(0, 0, 0, 0));
        c.weightx = 0;
        c.insets = new Insets(0, 5, 0, 0);
        panel.add(googleConnectionButton, c);

        //toggle visibility of filler and Google buttons based on type of connection
        model.addListDataListener(new ListDataListener() {
            @Override
            public void intervalRemoved(ListDataEvent e) {}

            @Override
            public void intervalAdded(ListDataEvent e) {}

            @Override
            public void contentsChanged(ListDataEvent e) {
                // Three cases: a name matching a JDBC entry shows only the JDBC button; no or
                // empty selection shows both; any other name shows only the BigQuery button.
                // Example: selecting a BigQuery element named warehouse, with no JDBC entry of
                // that name, hides the JDBC button.
                ConnectionEntry dbEntry = getSelectedDbConnectionEntry();
                String connectionName = model.getSelectedConnectionName();
                if (dbEntry != null) {
                    dbConnnectionButton.setVisible(true);
                    googleConnectionButton.setVisible(false);
                } else if (connectionName == null || "".equals(connectionName)) {
                    dbConnnectionButton.setVisible(true);
                    googleConnectionButton.setVisible(true);
                } else {
                    dbConnnectionButton.setVisible(false);
                    googleConnectionButton.setVisible(true);
                }
            }
        });
    }


    @Override
    public boolean rendersLabel() {
        return false;
    }

    @Override
    public boolean useEditorAsRenderer() {
        return true;
    }

    /**
     * The value goes through the combo box to Model.setSelectedItem; null clears the selection,
     * and a String that names no list element leaves the previous selection in place.
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        comboBox.setSelectedItem(value);
        return panel;
    }

    /**
     * Null when nothing is selected, including after the selected connection was cleared because
     * it left the list.
     */
    @Override
    public Object getCellEditorValue() {
        return model.getSelectedConnectionName();
    }

    /**
     * Shares the editor's panel and model, so drawing a cell replaces the current selection with
     * that cell's value.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        comboBox.setSelectedItem(value);
        return panel;
    }

    @Override
    public void setOperator(Operator operator) {
        // ignore
    }

    /**
     * Pairs a connection name with the icon that marks its kind; the icon is what tells JDBC
     * elements (ICON_DB) from BigQuery ones (ICON_BIGQUERY), and toString yields just the name.
     */
    protected static class ModelElement {
        public final String connectionName;
        public final Icon icon;

        public ModelElement(String connectionName, Icon icon) {
            this.connectionName = connectionName;
            this.icon = icon;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DbConnectionValueCellEditor.ModelElement) {
                DbConnectionValueCellEditor.ModelElement m = (DbConnectionValueCellEditor.ModelElement) o;
                // The other element must have a non-null name and icon, or it equals nothing; both
                // must match, so a JDBC and a BigQuery connection with the same name stay
                // distinct.
                return (m.connectionName != null && m.icon != null) && m.connectionName.equals(this.connectionName)
                        && m.icon.equals(this.icon);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(connectionName, icon);
        }

        @Override
        public String toString() {
            return connectionName;
        }
    }

    /**
     * Shared with the renderer, which reads it through getList.
     */
    protected volatile List<ModelElement> listCache = null;

    /**
     * The icon resource name comes from the GUI message bundle; every JDBC element holds this same
     * instance, and checkDbConnectionsAndFireUpdate compares against it to tell whether the
     * selection is a JDBC connection.
     */
    private static final Icon ICON_DB = SwingTools
            .createIcon("16/" + I18N.getMessage(I18N.getGUIBundle(), "gui.dialog.manage_db_connections.connection_entry.icon"));
    /**
     * Loaded from the class path; every BigQuery element holds this same instance.
     */
    private static final Icon ICON_BIGQUERY = new ImageIcon(
            DbConnectionValueCellEditor.class.getClassLoader()
                    .getResource("com/solrevex/resources/icons/16/google_bigquery.png"));


    /**
     * Guards rebuilding and clearing listCache for this editor instance; being transient, it is
     * left out of serialized state.
     */
    private final transient Object LOCK = new Object();
    /**
     * Combo box model over the cached ModelElement list: getSize and getElementAt expose only
     * names, while getSelectedItem returns the whole ModelElement.
     */
    protected class Model extends AbstractListModel<String> implements ComboBoxModel<String> {

        private static final long serialVersionUID = 5358838374857978178L;
        /**
         * Null means nothing is selected; otherwise it is a ModelElement handed to setSelectedItem
         * or one found in the list by name.
         */
        private DbConnectionValueCellEditor.ModelElement selectedConnection;

        /**
         * Subscribes to configurable changes so that, for example, new BigQuery connections reach
         * the list; every event invalidates the cache, whatever its type.
         */
        public Model() {
            ConfigurationManager.getInstance().addObserver(new Observer<Pair<ConfigurableEvent.EventType, Configurable>>() {

                @Override
                public void update(Observable<Pair<ConfigurableEvent.EventType, Configurable>> observable,
                        Pair<ConfigurableEvent.EventType, Configurable> arg) {
                    // Under LOCK the cache is dropped and rebuilt, then a change event makes the
                    // combo box requery; a selection missing from the fresh list is cleared, which
                    // fires contentsChanged and updates the buttons.
                    synchronized (LOCK) {
                        listCache = null;
                        List<DbConnectionValueCellEditor.ModelElement> list = getList();
                        fireIntervalAdded(this, 0, 0);
                        // Uses ModelElement.equals, so name and icon must both match; with no
                        // selection nothing matches and setSelectedItem(null) does nothing.
                        if (list.stream().noneMatch(i -> i.equals(getSelectedItem()))) {
                            // mark as being unset
                            setSelectedItem(null);
                        }
                    }
                }

            }, false);

        }

        /**
         * JDBC connection names seen at the last check; null means the next check only records the
         * current names and reports no change.
         */
        private Set<String> dbConnectionCache = null;
        /**
         * Detects JDBC connections added or removed elsewhere; since getList calls it, every size
         * or element query from Swing polls the connection service.
         */
        private void checkDbConnectionsAndFireUpdate() {
            if (dbConnectionCache == null) {
                dbConnectionCache = DatabaseConnectionService.getConnectionEntries().stream().map(ConnectionEntry::getName).collect(Collectors.toSet());
                return;
            }
            Set<String> newDbConnectionList = DatabaseConnectionService.getConnectionEntries().stream().map(ConnectionEntry::getName).collect(Collectors.toSet());
            // Two set differences by scanning: for cached {A, B} and current {A, C}, B is gone so
            // removedSome is true and C is new so addedSome is true; a rename shows up as both.
            boolean removedSome = dbConnectionCache.stream().anyMatch(p -> newDbConnectionList.stream().noneMatch(p::equals));
            boolean addedSome = newDbConnectionList.stream().anyMatch(p -> dbConnectionCache.stream().noneMatch(p::equals));
            if (removedSome || addedSome) {
                synchronized (LOCK) {
                    listCache = null;
                    // Reset to null so the next call records a fresh baseline instead of
                    // comparing, reporting this change only once.
                    dbConnectionCache = null;
                    fireIntervalAdded(this, 0, 0);
                    // Only a JDBC selection, recognised by ICON_DB, is cleared when its name is
                    // gone; a BigQuery selection is not checked here.
                    if (getSelectedItem() != null && ((ModelElement) getSelectedItem()).icon.equals(ICON_DB) && newDbConnectionList.stream().noneMatch(c -> c.equals(getSelectedConnectionName()))) {
                        // mark as being unset
                        setSelectedItem(null);
                    }
                }
            }
        }

        /**
         * Double-checked locking: the volatile field is read once without the lock, and only a
         * null value enters LOCK, where it is checked again so concurrent callers build the list
         * once.
         */
        private List<ModelElement> getList() {
            checkDbConnectionsAndFireUpdate();
            List<ModelElement> list = listCache;
            if (list == null) {
                synchronized (LOCK) {
                    if (listCache == null) {
                        // JDBC entries come first in the service's order, then BigQuery
                        // configurables; the renderer's popup indexes rely on this order.
                        List<ModelElement> result = new ArrayList<>();
                        for (ConnectionEntry entry : DatabaseConnectionService.getConnectionEntries()) {
                            result.add(new ModelElement(entry.getName(), ICON_DB));
                        }

                        for (Configurable entry : ConfigurationManager.getInstance().getAllConfigurables()) {
                            if (entry instanceof GoogleBigQueryConnection) {
                                result.add(new ModelElement(entry.getName(), ICON_BIGQUERY));
                            }
                        }
                        // Published only when complete, so readers outside the lock never see a
                        // partial list.
                        listCache = result;
                    }
                    list = listCache;
                }
            }
            return list;
        }

        /**
         * Accepts null, a ModelElement or a connection name and ignores anything else;
         * contentsChanged fires only when the selection really changes, so repeats do not rerun
         * the button listener.
         */
        @Override
        public void setSelectedItem(Object anItem) {
            if (anItem == null && selectedConnection != null) {
                selectedConnection = null;
                fireContentsChanged(this, -1, -1);
            } else if (anItem instanceof DbConnectionValueCellEditor.ModelElement) {
                if ((selectedConnection != null && !selectedConnection.equals(anItem)) || selectedConnection == null) {
                    selectedConnection = (DbConnectionValueCellEditor.ModelElement) anItem;
                    fireContentsChanged(this, -1, -1);
                }
            } else if (anItem instanceof String){
                // A name is resolved against the current list; an unknown name leaves the old
                // selection and fires nothing. If a JDBC and a BigQuery element share the name,
                // findAny may return either.
                if (selectedConnection != null && !selectedConnection.connectionName.equals(anItem) || selectedConnection == null) {
                    Optional<DbConnectionValueCellEditor.ModelElement> optional = getList().stream()
                            .filter(p -> p.connectionName.equals(anItem)).findAny();
                    if (optional.isPresent()) {
                        selectedConnection = optional.get();
                        fireContentsChanged(this, -1, -1);
                    }
                }
            }
        }

        @Override
        public Object getSelectedItem() {
            return selectedConnection;
        }

        public String getSelectedConnectionName() {
            if (selectedConnection == null) {
                return null;
            }
            return selectedConnection.connectionName;
        }

        /**
         * Goes through getList, so even a size query can rebuild the cache and fire change events.
         */
        @Override
        public int getSize() {
            return getList().size();
        }

        @Override
        public String getElementAt(int index) {
            // Out-of-range indexes such as -1 give null instead of throwing.
            return index >= 0 && index < getList().size() ? getList().get(index).connectionName : null;
        }

    }

    /**
     * Draws each entry with its kind icon and name, resolving the element from the model's list
     * because the list model itself exposes only names.
     */
    protected class ComboBoxRenderer extends JLabel implements ListCellRenderer<Object> {


        private static final long serialVersionUID = -2430945085128762261L;


        public ComboBoxRenderer() {
            super();

            // Opaque so the background colors set below are painted.
            setOpaque(true);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                                                      int index, boolean isSelected,
                                                      boolean cellHasFocus) {

            // Without a display value, fall back to the stored selection;
            // clear the renderer if there is nothing to represent
            if (value == null) {
                if (DbConnectionValueCellEditor.this.model.selectedConnection == null) {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                    setIcon(null);
                    setText("");
                    return this;
                } else {
                    value = DbConnectionValueCellEditor.this.model.selectedConnection;
                }
            }

            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            ModelElement element;
            // Popup rows take the element at their index directly; index -1, the closed combo box
            // display, looks up the value, the selected ModelElement, by equality.
            if (index >= 0) {
                element = DbConnectionValueCellEditor.this.model.getList().get(index);
            } else {
                Object aValue = value;
                Optional<ModelElement> optional = DbConnectionValueCellEditor.this.model.getList()
                        .stream().filter(m -> m.equals(aValue)).findFirst();
                if (optional.isPresent()) {
                    element = optional.get();
                } else {
                    // A value not found in the list, such as a selection whose connection has just
                    // been removed, is drawn blank.
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                    setIcon(null);
                    setText("");
                    return this;
                }
            }

            setIcon(element.icon);
            setText(element.connectionName);

            return this;
        }
    }
}
