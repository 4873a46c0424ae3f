/*
 * A modeless developer dialog that submits free-text queries to the KS engine bridge and shows the
 * outcome. Results appear as text, and as a table in the main results view when the result
 * converts to one. Query history lives in a static list shared by every dialog instance, holding
 * at most ten distinct queries with the newest last. Bridge listeners enable and disable the
 * submit action, and a lifecycle listener records the engine status for a painted status column.
 * While a query runs, the query area stays disabled until the background result thread re-enables
 * it on the event thread. Buttons change the host and port settings, restart the bridge and cycle
 * the debug mode setting.
 */
package com.solrevex.extension.ksprovider.gui;

import com.altair.ks_engine.bridge.EngineStatus;
import com.altair.ks_engine.bridge.KSDebugMode;
import com.altair.ks_engine.bridge.KSEngineBridge;
import com.altair.ks_engine.bridge.exception.KSEngineNotReadyException;
import com.altair.ks_engine.bridge.exception.KSEngineQueryProcessingException;
import com.altair.ks_engine.bridge.exception.KSEngineQueryQueueFullException;
import com.altair.ks_engine.bridge.exception.KSEngineQueryResultException;
import com.altair.ks_engine.bridge.listener.KSEngineBridgeListener;
import com.altair.ks_engine.bridge.listener.KSEngineLifecycleAdapter;
import com.altair.ks_engine.query.KSCustomQuery;
import com.altair.ks_engine.query.KSError;
import com.altair.ks_engine.query.KSResult;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.flow.processrendering.draw.ProcessDrawer;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.settings.Settings;
import com.solrevex.tools.FontTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Dialog which allows for sending queries to the KS engine at the current settings as long as the
 * KS engine is not busy. The query is submitted in the background thread and the result (even if the
 * result is a simple {@code String}) is a {@link KSResult}.
 * If the result can be put into a {@link Table}, it is shown in a separate results tab and can be
 * further investigated using the SolreVex Studio results view.
 *
 *
 */
public final class KSQueryDebugDialog extends ButtonDialog {

    /**
     * Preset text placed in the query area when the dialog opens.
     */
    private static final String EXAMPLE_QUERY = "SELECT sqrt(1764)";
    private static final int ELEMENT_HEIGHT = 20;
    private static final int ELEMENT_WIDTH = 125;
    /**
     * One 20-pixel row per EngineStatus constant. With four constants, for example, the panel is
     * 125 by 80 pixels.
     */
    private static final Dimension STATUS_DIMENSION = new Dimension(ELEMENT_WIDTH,
            ELEMENT_HEIGHT * EngineStatus.values().length);
    private static final Font OPEN_SANS = FontTools.getFont("Open Sans", Font.PLAIN, 14);
    private static final int MAX_HISTORY = 10;
    /**
     * Static, so the history outlives any single dialog and is seen by every later one. It is read
     * and changed only from action handlers in this class.
     */
    private static final List<String> QUERY_HISTORY = new LinkedList<>();
    private static final String TOGGLE_ACTION_I18N_KEY = "ks_query_debug.toggle_debug_mode";


    private final JTextArea queryArea, resultArea;
    private final JLabel infoLabel;
    private final JPopupMenu historyMenu = new JPopupMenu();
    private final LinkLocalButton historyPopupButton;
    /**
     * Volatile because the lifecycle listener writes it while the paint code reads it, possibly on
     * different threads. It stays null until the first status event, so no row is highlighted
     * before then.
     */
    private volatile EngineStatus engineStatus;

    /**
     * The constructor sets up the GUI
     */
    private KSQueryDebugDialog() {
        super(ApplicationFrame.getApplicationFrame(), "ks_query_debug_dialog", Dialog.ModalityType.MODELESS);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(5, 5, 5, 5);

        // query panel elements
        JPanel mainPanel = new JPanel(new GridBagLayout());
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        queryArea = new JTextArea(5, 10);
        queryArea.setText(EXAMPLE_QUERY);
        JScrollPane scrollPane = new ExtendedJScrollPane(queryArea);
        scrollPane.setBorder(null);
        mainPanel.add(scrollPane, gbc);

        JPanel submitPanel = new JPanel(new BorderLayout());
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        ResourceAction submitAction = new ResourceAction("ks_query_debug.submit") {

            @Override
            public void loggedActionPerformed(final ActionEvent e) {
                // The area is disabled before the text is read. It is re-enabled on an empty
                // query, on a synchronous submit failure, or in awaitResult's finally block.
                queryArea.setEnabled(false);
                String query = queryArea.getText().trim();
                if (query.isEmpty()) {
                    queryArea.setEnabled(true);
                    return;
                }
                // Output from the previous query is cleared; a single space keeps the label's
                // height.
                infoLabel.setText(" ");
                resultArea.setText("");
                // History is updated before submission, so a query the bridge rejects is still
                // recorded and the history button becomes usable.
                addToQueryHistory(query);
                historyPopupButton.setEnabled(true);
                try {
                    // Not-ready and queue-full are thrown synchronously by the submission.
                    // Failures during execution arrive later through the future in awaitResult.
                    Future<KSResult> result = submitQuery(query);
                    // Returns at once; waiting happens on a separate thread so the event thread is
                    // not blocked.
                    awaitResult(result);
                } catch (KSEngineNotReadyException | KSEngineQueryQueueFullException ex) {
                    ex.printStackTrace();
                    infoLabel.setText(ex.getMessage());
                    queryArea.setEnabled(true);
                }
            }

        };
        JButton submitButton = new JButton(submitAction);

        // MAX_HISTORY is passed as an argument to the resource action.
        historyPopupButton = new LinkLocalButton(new ResourceAction("ks_query_debug.show_history", MAX_HISTORY) {

            @Override
            public void loggedActionPerformed(ActionEvent e) {
                // The menu is rebuilt on every click from the current history, oldest entry first.
                historyMenu.removeAll();
                QUERY_HISTORY.forEach(query -> {
                    JMenuItem histItem = new JMenuItem(query);
                    // Picking an entry only copies its text into the query area; it does not
                    // submit it.
                    histItem.addActionListener(event -> queryArea.setText(query));
                    historyMenu.add(histItem);
                });
                if (!historyMenu.isVisible() && !QUERY_HISTORY.isEmpty()) {
                    // The menu opens just below the button; the height minus one overlaps its
                    // bottom edge by a pixel.
                    historyMenu.show(historyPopupButton, 0, historyPopupButton.getHeight() - 1);
                    historyMenu.requestFocusInWindow();
                }
            }

        });
        // A new dialog starts with the button enabled if earlier dialogs left history behind.
        historyPopupButton.setEnabled(!QUERY_HISTORY.isEmpty());
        submitPanel.add(historyPopupButton, BorderLayout.WEST);


        submitPanel.add(submitButton, BorderLayout.CENTER);
        mainPanel.add(submitPanel, gbc);

        // spacer
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        mainPanel.add(Box.createVerticalStrut(15), gbc);

        // info label to return query ID or potential error messages
        gbc.gridy++;
        infoLabel = new JLabel(" ");
        mainPanel.add(infoLabel, gbc);

        // result elements
        resultArea = new JTextArea(1, 10);
        resultArea.setEditable(false);
        scrollPane = new ExtendedJScrollPane(resultArea);
        scrollPane.setBorder(null);
        gbc.gridy++;
        // The result area is the only row with vertical weight, so it takes the extra height when
        // the dialog grows.
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        mainPanel.add(scrollPane, gbc);

        JPanel statusPanel = new JPanel(new GridBagLayout());
        GridBagConstraints sGbc = new GridBagConstraints();
        sGbc.gridy = 0;
        sGbc.gridx = 0;
        sGbc.insets = new Insets(5, 5, 5, 5);
        JLabel statusLabel = new JLabel("KS Engine Status:");
        sGbc.anchor = GridBagConstraints.WEST;
        statusPanel.add(statusLabel, sGbc);
        JPanel paintPanel = new JPanel() {

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Painting uses a copy of the Graphics so the rendering hints do not leak to other
                // painting; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHints(ProcessDrawer.HI_QUALITY_HINTS);
                int counter = 0;
                // Rows follow the enum's declaration order. For example, the third constant
                // (counter 2) fills y 40 to 60 when current and draws its name at baseline 55.
                for (EngineStatus status : EngineStatus.values()) {
                    if (status == engineStatus) {
                        Paint prevPaint = g2.getPaint();
                        g2.setPaint(getStatusPaint(status));
                        g2.fillRect(0, counter * ELEMENT_HEIGHT, ELEMENT_WIDTH, ELEMENT_HEIGHT);
                        g2.setPaint(prevPaint);
                    }
                    g2.setFont(OPEN_SANS);
                    g2.drawString(status.name(), 2, 15 + counter * ELEMENT_HEIGHT);
                    counter++;
                }
                g2.dispose();
            }

        };
        // All three sizes are fixed so the layout keeps the column exactly as tall as the number
        // of status rows.
        paintPanel.setSize(STATUS_DIMENSION);
        paintPanel.setMinimumSize(STATUS_DIMENSION);
        paintPanel.setPreferredSize(STATUS_DIMENSION);
        sGbc.gridy++;
        sGbc.weighty = 1;
        sGbc.fill = GridBagConstraints.VERTICAL;
        statusPanel.add(paintPanel, sGbc);


        JPanel parentPanel = new JPanel(new BorderLayout());
        parentPanel.add(statusPanel, BorderLayout.WEST);
        parentPanel.add(mainPanel, BorderLayout.CENTER);


        // Settings
        JButton settingsButton = new JButton(new ResourceAction("ks_query_debug.settings") {
            @Override
            protected void loggedActionPerformed(ActionEvent e) {
                // Cancelling (null) skips the host but still asks for the port. A blank host
                // returns early, so the port prompt is not shown.
                String newHost = SwingTools.showInputDialog("ks_query_debug.host", "localhost");
                if (newHost != null) {
                    if (newHost.trim().isEmpty()) {
                        LogService.getRoot().log(Level.INFO, String.format("KS engine setting invalid: '%s': %s", "ks-engine-host", newHost));
                        return;
                    }
                    LogService.getRoot().log(Level.INFO, String.format("Setting KS engine settings: '%s'", "ks-engine-host"));
                    Settings.setSetting("altair-library", "ks-engine-host", newHost);
                }
                String newPort = SwingTools.showInputDialog("ks_query_debug.port", "5478");
                if (newPort != null) {
                    try {
                        // Only non-numeric and non-positive values are rejected; either case is
                        // logged and nothing is stored.
                        int port = Integer.parseInt(newPort);
                        if (port <= 0) {
                            LogService.getRoot().log(Level.INFO, String.format("KS engine setting invalid: '%s': %s", "ks-engine-port", newPort));
                            return;
                        }
                        LogService.getRoot().log(Level.INFO, String.format("Setting KS engine settings: '%s'", "ks-engine-port"));
                        Settings.setSetting("altair-library", "ks-engine-port", newPort);
                    } catch (NumberFormatException ex) {
                        LogService.getRoot().log(Level.INFO, String.format("KS engine setting invalid: '%s': %s", "ks-engine-port", newPort));
                    }
                }
            }
        });

        JButton restartButton = new JButton(new ResourceAction("ks_query_debug.restart") {

            @Override
            protected void loggedActionPerformed(final ActionEvent e) {
                // The restart runs off the event thread: shutdown, a one-second pause, then
                // initialize. If the pause is interrupted, the interrupt flag is restored and
                // initialize still runs.
                new Thread(() -> {
                    KSEngineBridge.INSTANCE.shutdown();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    KSEngineBridge.INSTANCE.initialize();
                }).start();

            }

        });

        // The initial argument is the lowercase NONE name; the label and icon are replaced just
        // below from the stored setting.
        ResourceAction toggleAction = new ResourceAction(TOGGLE_ACTION_I18N_KEY,
                KSDebugMode.NONE.name().toLowerCase()) {

            @Override
            protected void loggedActionPerformed(ActionEvent e) {
                KSDebugMode debugModeNewSetting;
                // Cycles NONE to QUERY to ALL. ALL, and any mode not listed, go back to NONE.
                switch (KSDebugMode.parseDebugMode(
                        Settings.getSetting("altair-library",
                                "ks-engine-debug-mode"))) {
                    case NONE:
                        debugModeNewSetting = KSDebugMode.QUERY;
                        break;
                    case QUERY:
                        debugModeNewSetting = KSDebugMode.ALL;
                        break;
                    default:
                        debugModeNewSetting = KSDebugMode.NONE;
                        break;
                }
                Settings.setSetting("altair-library",
                        "ks-engine-debug-mode", debugModeNewSetting.name());
                // The label and icon are refreshed after the new mode is stored, so both reflect
                // the setting just written.
                putValue(NAME, createNameForDebugToggle());
                putValue(LARGE_ICON_KEY, createIconForDebugToggle());
            }
        };
        toggleAction.putValue(Action.NAME, createNameForDebugToggle());
        toggleAction.putValue(Action.LARGE_ICON_KEY, createIconForDebugToggle());
        layoutDefault(parentPanel, 3,
                new AbstractButton[]{new JButton(toggleAction), settingsButton, restartButton, makeCloseButton()});

        // Submit is enabled only when the bridge reports ready; busy, not ready and error all
        // disable it.
        KSEngineBridge.INSTANCE.registerEngineBridgeListener(new KSEngineBridgeListener() {

            @Override
            public void bridgeReady() {
                submitAction.setEnabled(true);
            }

            @Override
            public void bridgeBusy() {
                submitAction.setEnabled(false);
            }

            @Override
            public void bridgeNotReady() {
                submitAction.setEnabled(false);
            }

            @Override
            public void bridgeError() {
                submitAction.setEnabled(false);
            }

        });

        KSEngineBridge.INSTANCE.registerEngineListener(new KSEngineLifecycleAdapter() {
            @Override
            public void engineStatusChanged(EngineStatus newStatus) {
                engineStatus = newStatus;
                // The repaint is posted to the event thread because this callback may arrive on
                // another thread.
                SwingTools.invokeLater(paintPanel::repaint);
            }
        });
    }

    /**
     * Adds a query to the query history
     *
     * @param query the query to add
     */
    private void addToQueryHistory(String query) {
        // Oldest entries are dropped until fewer than ten remain. An existing copy of the query is
        // then removed, and the query is appended at the end as the newest. The list therefore
        // never holds duplicates or more than ten entries.
        while (QUERY_HISTORY.size() >= MAX_HISTORY) {
            QUERY_HISTORY.remove(0);
        }
        int index = QUERY_HISTORY.indexOf(query);
        if (index >= 0) {
            QUERY_HISTORY.remove(index);
        }
        QUERY_HISTORY.add(query);
    }

    /**
     * Sets up listeners to deal with the different outcomes of a query result. Shows the resulting
     * {@link KSResult} and, if it can be coerced into a {@link Table}, shows it in the
     * SolreVex Studio Results view.
     *
     * @param result a future query result
     */
    private void awaitResult(Future<KSResult> result) {
        // result.get() blocks on this background thread; every UI change is posted to the event
        // thread with invokeLater.
        new Thread(() -> {
            try {
                KSResult ksResult = result.get();
                StringBuilder sb = new StringBuilder();
                SwingTools.invokeLater(() -> infoLabel.setText("KS Engine Result: " + ksResult.getResultID()));
                sb.append(ksResult.getResultAsString());
                SwingTools.invokeLater(() -> resultArea.setText(sb.toString()));
                // A null table means the result is shown as text only.
                Table resultTable = ksResult.getResultAsTable();
                if (resultTable != null) {
                    IOTable ioTable = new IOTable(resultTable);
                    // The result ID is set as the table's source before it is handed to the main
                    // frame's result display.
                    ioTable.setSource(ksResult.getResultID());
                    SwingTools.invokeLater(() -> SolreVexGUI.getMainFrame().getResultDisplay().showResult(ioTable));
                }
            } catch (InterruptedException e) {
                SwingTools.invokeLater(() -> resultArea.setText("Interrupted exception: " + e.getMessage()));
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                // The engine returned an error object: the label shows its error ID and the area
                // shows its text.
                if (e.getCause() instanceof KSEngineQueryResultException) {
                    KSEngineQueryResultException resultException = (KSEngineQueryResultException) e.getCause();
                    KSError ksError = resultException.getError();
                    StringBuilder sb = new StringBuilder();
                    SwingTools.invokeLater(() -> infoLabel.setText("KS engine error: " + ksError.getErrorID()));
                    sb.append(ksError.getErrorAsString());
                    SwingTools.invokeLater(() -> resultArea.setText(sb.toString()));
                } else if (e.getCause() instanceof KSEngineQueryProcessingException) {
                    KSEngineQueryProcessingException processingException = (KSEngineQueryProcessingException) e.getCause();
                    Throwable rootCause = processingException.getCause();
                    SwingTools.invokeLater(() -> infoLabel.setText("Query processing exception!"));
                    // For processing failures, the full stack trace of the wrapped cause is shown
                    // rather than just its message.
                    SwingTools.invokeLater(() -> resultArea.setText(ExceptionUtils.getStackTrace(rootCause)));
                } else {
                    SwingTools.invokeLater(() -> resultArea.setText("Unexpected query processing exception: " + e.getCause().getMessage()));
                    e.getCause().printStackTrace();
                }
            } finally {
                // Runs for success and for every failure, so the query area is always unlocked
                // once the future completes.
                SwingTools.invokeLater(() -> queryArea.setEnabled(true));
            }
        }).start();
    }

    /**
     * Returns the status color for ready, error/offline and all other states.
     *
     * @param status the curent KS Engine status
     * @return the paint representing the status
     */
    private static Color getStatusPaint(EngineStatus status) {
        // Matching is by substring of the lowercase constant name. Error and offline are checked
        // first, so they win over ready. Any other name falls through to orange.
        String statusName = status.name().toLowerCase();
        if (statusName.contains("error") || statusName.contains("offline")) {
            return Colors.PASTEL_ERROR_LIGHT;
        }
        if (statusName.contains("ready")) {
            return Colors.SOLREVEX_X_TEAL;
        }
        return Colors.SOLREVEX_X_ORANGE;
    }


    /**
     * Registers the query debugging dialog in the help menu.
     *
     * @param mainframe the SolreVex Studio main frame
     */
    public static void registerInHelpMenu(MainFrame mainframe) {
        // The permission check runs before the help menu is changed.
        SecurityTools.requireInternalPermission();
        mainframe.getHelpMenu().add(createDebugAction());
    }

    /**
     * Creates the debugging action for the help menu
     *
     * @return the action which opens the KS provider debugging dialog
     */
    public static ResourceAction createDebugAction() {
        return new ResourceAction("debug.ks_query") {

            @Override
            protected void loggedActionPerformed(final ActionEvent e) {
                // Each menu use creates a new dialog instance with its own listeners; only the
                // query history is shared between them.
                new KSQueryDebugDialog().setVisible(true);
            }

        };
    }


    private static Future<KSResult> submitQuery(String query)
            throws KSEngineNotReadyException, KSEngineQueryQueueFullException {
        // Wraps the raw text in a custom query; bridge exceptions propagate to the submit action.
        return KSEngineBridge.INSTANCE.submitQuery(new KSCustomQuery(query));
    }

    /**
     * Determines the icon image for the current debug mode setting
     *
     * @return the icon image for the current debug mode
     */
    private static ImageIcon createIconForDebugToggle() {
        KSDebugMode debugModeSetting = KSDebugMode.parseDebugMode(
                Settings.getSetting("altair-library",
                        "ks-engine-debug-mode"));
        // The key combines the toggle action key with the lowercase mode. QUERY, for example,
        // gives gui.action.ks_query_debug.toggle_debug_mode.query.icon, whose message is loaded
        // under the 24 folder.
        String iconKey = String.format("gui.action.%s.%s.icon", TOGGLE_ACTION_I18N_KEY,
                debugModeSetting.name().toLowerCase());
        return SwingTools.createIcon("24/" + I18N.getGUIMessage(iconKey), false);
    }

    /**
     * Determines the label for the current debug mode setting
     *
     * @return the label for the current debug mode
     */
    private static String createNameForDebugToggle() {
        KSDebugMode debugModeSetting = KSDebugMode.parseDebugMode(
                Settings.getSetting("altair-library",
                        "ks-engine-debug-mode"));
        // Built the same way as the icon key but ending in label, so each debug mode has its own
        // text.
        String i18nKey = String.format("gui.action.%s.%s.label", TOGGLE_ACTION_I18N_KEY,
                debugModeSetting.name().toLowerCase());
        return I18N.getGUIMessage(i18nKey);
    }

}
