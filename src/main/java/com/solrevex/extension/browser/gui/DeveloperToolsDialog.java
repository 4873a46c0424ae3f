/*
 * Builds a modeless dialog that lists one row per debug provider returned by BrowserFactory, each
 * with a button that opens that provider's debug view on its own daemon thread. registerInHelpMenu
 * adds a help-menu action that builds and shows a new dialog on each use. The rows are built once
 * in the constructor and rebuilt on the Swing event thread whenever opening a debug view throws.
 */
package com.solrevex.extension.browser.gui;

import com.solrevex.extension.browser.BrowserFactory;
import com.solrevex.extension.browser.DebugProvider;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.LogService;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Dialog with developer tools as buttons (open dev tools) for each {@link DebugProvider}
 * that is registered in {@link BrowserFactory}.
 */
public final class DeveloperToolsDialog extends ButtonDialog {

    /**
     * Holds the provider rows in one column; updateMainPanel clears and refills it, so rows added
     * elsewhere are lost on the next rebuild.
     */
    private final JPanel mainPanel;

    private DeveloperToolsDialog() {
        super(ApplicationFrame.getApplicationFrame(), "browser_debug_dialog", Dialog.ModalityType.MODELESS);
        this.mainPanel = new JPanel(new GridBagLayout());

        // Must run after mainPanel is assigned, since updateMainPanel writes into it.
        updateMainPanel();

        JScrollPane sp = new ExtendedJScrollPane(mainPanel);
        sp.setPreferredSize(new Dimension(700, 350));

        layoutDefault(sp, 1, makeCloseButton());
    }

    private void updateMainPanel() {
        mainPanel.removeAll();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 10, 10, 10);
        // Each provider gets the next gridy; with two providers the rows take 0 and 1 and the glue
        // goes to 2.
        for (DebugProvider debugProvider : BrowserFactory.getDebugProviders()) {
            mainPanel.add(createDebugEntry(debugProvider), gbc);
            gbc.gridy++;
        }
        // Add final glue
        gbc.weighty = 1;
        // The trailing empty box takes all spare vertical weight, so the rows stay packed at the
        // top instead of spreading out.
        gbc.fill = GridBagConstraints.BOTH;
        mainPanel.add(Box.createVerticalBox(), gbc);
        // Update change
        revalidate();
        repaint();
    }

    private JPanel createDebugEntry(DebugProvider debugProvider) {
        JPanel entryPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.gridx = 0;

        JLabel entryLabel = new JLabel(debugProvider.getIdentifier());
        entryLabel.setFont(entryLabel.getFont().deriveFont(Font.BOLD).deriveFont(13f));
        entryPanel.add(entryLabel, gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // This filler has weightx 1 and takes the spare width, pushing the button to the right
        // edge.
        entryPanel.add(Box.createHorizontalBox(), gbc);
        // Button to open developer tools
        JButton openDevToolsButton = new JButton(new ResourceAction("debug_browser") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Runs showDebugDialog off the event thread so the dialog stays responsive; as a
                // daemon it does not keep the JVM alive.
                Thread t = new Thread(() -> {
                    try {
                        debugProvider.showDebugDialog();
                    } catch (Exception ex) {
                        LogService.getRoot().log(Level.SEVERE, "Failed to show debug dialog for browser " + debugProvider.getIdentifier());
                        // Swing components must only change on the event thread, so the rebuild is
                        // queued there.
                        SwingUtilities.invokeLater(DeveloperToolsDialog.this::updateMainPanel);
                    }
                }, "Debug callable " + debugProvider.getIdentifier());
                t.setDaemon(true);
                t.start();
            }
        });
        gbc.gridx++;
        // Weight and fill are reset so the button keeps its preferred size.
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        entryPanel.add(openDevToolsButton, gbc);

        return entryPanel;
    }

    /**
     * Registers this feature in the help menu through the generated {@link ResourceAction} "debug.chromium".
     *
     * @param mainframe
     *         mainframe to register in
     */
    public static void registerInHelpMenu(MainFrame mainframe) {
        mainframe.getHelpMenu().add(new ResourceAction("debug.chromium") {
            @Override
            protected void loggedActionPerformed(ActionEvent e) {
                // A new dialog per use, so its rows show the providers registered at that moment.
                JDialog debugDialog = new DeveloperToolsDialog();
                debugDialog.setVisible(true);
            }
        });
    }
}
