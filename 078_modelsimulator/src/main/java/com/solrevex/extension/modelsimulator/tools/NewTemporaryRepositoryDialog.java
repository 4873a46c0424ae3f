/*
 * Shows a modal dialog, owned by the main application frame, that collects the settings for a new
 * filesystem repository and builds it when the user presses Finish. The caller makes the dialog
 * visible, which blocks, and then reads getLocalRepository. That value stays null unless a Finish
 * press succeeded. On success finish only hides the dialog, so the result can still be read
 * afterwards; on a RepositoryException the dialog stays open and shows an error. Explanatory HTML
 * and a help link sit at the top, the settings panel in the centre and the Finish button at the
 * bottom.
 */
package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.ui.SimpleHelpDialog;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * This dialog asks for the creation of a new temporary repository.
 *
 */
class NewTemporaryRepositoryDialog extends JDialog {

    private static final long serialVersionUID = -379045304571190785L;
    /**
     * Created in initGUI and asked by finish to build the repository from the values the user
     * entered.
     */
    private NewTemporaryRepositoryDialogLocalPanel localRepositoryPanel;
    /**
     * Set only by a successful finish; closing the window instead leaves it null, which callers
     * treat as no repository created.
     */
    private FilesystemRepositoryAdapter localRepository = null;

    /**
     * Constructs a new dialog which lets the user specify the basic setup of a new repository.
     */
    NewTemporaryRepositoryDialog() {
        // The true flag makes the dialog modal, so a caller's setVisible(true) does not return
        // until finish hides the dialog or the window is closed.
        super(PluginInitModelSimulator.getMainApplicationFrame(), "Create New Temporary Repository", true);
        initGUI();
    }

    private void initGUI() {
        setLayout(new BorderLayout());

        // Closing through the window decoration disposes the dialog without calling finish, so
        // localRepository keeps its null value.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // buttons
        class FinishAction extends AbstractAction {

            private static final long serialVersionUID = -6539257810770660595L;

            private FinishAction() {
                super("Finish");
                putValue(Action.SHORT_DESCRIPTION,
                        "Click finish after you defined everything for your new temporary repository.");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Delegates to the outer dialog's finish, which either stores the repository and
                // hides the dialog or reports the error.
                finish();
            }
        }
        JButton finishButton = new JButton(new FinishAction());
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        buttonPanel.add(finishButton);
        add(buttonPanel, BorderLayout.SOUTH);

        // panels with settings
        localRepositoryPanel = new NewTemporaryRepositoryDialogLocalPanel(finishButton, true);

        localRepositoryPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        add(localRepositoryPanel, BorderLayout.CENTER);

        Box northPanel = new Box(BoxLayout.Y_AXIS);

        // message relevant for all types
        JEditorPane infoEditor = new JEditorPane("text/html", "<html>-</html>") {

            private static final long serialVersionUID = -4829170830226169543L;

            @Override
            public Dimension getPreferredSize() {
                // A fixed preferred size stops pack from sizing the dialog after the length of the
                // HTML text, whose width would otherwise be unbounded.
                return new Dimension(300, 56); // works in general
            }
        };
        infoEditor.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        infoEditor.setEditable(false);

        // style
        ExtendedHTMLEditorKit hed = new ExtendedHTMLEditorKit();
        // The stylesheet is adjusted before the kit is installed, so the text set below is
        // rendered with the updated styles.
        hed.setStyleSheet(StylesheetProvider.updateStyleSheet(hed.getStyleSheet()));
        infoEditor.setEditorKit(hed);
        // Matching the dialog background together with setEditable(false) lets the pane read as a
        // plain label rather than an input field.
        infoEditor.setBackground(this.getBackground());
        infoEditor.setContentType("text/html");
        infoEditor.setText(
                "<html>You need to create a repository for temporary results in which we can store data sets. It looks like you did not specify"
                        + " such a repository before or that you have deleted it in the meantime. "
                        + " Define a new repository below and press finish.</html>");
        northPanel.add(infoEditor);

        // more info button
        class MoreInfoAction extends AbstractAction {

            private static final long serialVersionUID = -3362122261652766686L;

            private MoreInfoAction() {
                super("Why is this necessary?");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Owning the help dialog by this dialog rather than the main frame keeps it usable
                // above the modal dialog; its content comes from the named HTML resource.
                SimpleHelpDialog helpDialog = new SimpleHelpDialog(NewTemporaryRepositoryDialog.this, "temp_repo_help.html");
                helpDialog.setSize(600, 400);
                helpDialog.setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
                helpDialog.setVisible(true);
            }
        }
        LinkLocalButton moreInfoButton = new LinkLocalButton(new MoreInfoAction());
        moreInfoButton.setBorder(BorderFactory.createEmptyBorder(4, 8, 30, 8));
        northPanel.add(moreInfoButton);

        add(northPanel, BorderLayout.NORTH);

        // pack must run before setLocationRelativeTo, because centring uses the packed size.
        pack();
        setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
    }

    /**
     * @return the created local repository or <code>null</code> if none was created.
     */
    FilesystemRepositoryAdapter getLocalRepository() {
        return this.localRepository;
    }

    /**
     * The action that is executed if the user presses "Finish".
     */
    private void finish() {
        try {
            // If makeLocalRepository throws, the field keeps its previous value and the next line
            // is skipped, so the modal dialog stays open for another try.
            this.localRepository = this.localRepositoryPanel.makeLocalRepository();
            // Hiding rather than disposing ends the caller's blocking setVisible call while the
            // dialog object and its result remain available.
            this.setVisible(false);
        } catch (RepositoryException e) {
            SwingTools.showSimpleErrorMessage(this, "cannot_create_repository", e);
        }
    }

}
