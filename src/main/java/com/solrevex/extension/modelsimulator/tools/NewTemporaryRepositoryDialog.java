/*
 * Modal dialog that asks the user where to put a temporary repository and creates it when Finish
 * is pressed. initGUI lays out an HTML info text with a help link on top, a local-repository
 * settings panel in the center and the Finish button at the bottom. finish() asks that panel to
 * build the repository; on success it stores the result and hides the dialog, which releases a
 * caller blocked in setVisible(true), who can then read getLocalRepository(). On failure an error
 * message is shown and the dialog stays open.
 */
package com.solrevex.extension.modelsimulator.tools;

import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;
import com.solrevex.extension.modelsimulator.ui.SimpleHelpDialog;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.tools.HTMLStringUtils;
import com.solrevex.tools.I18N;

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
import javax.swing.WindowConstants;

/**
 * Dialog asking the user for the location of a new temporary repository.
 */
class NewTemporaryRepositoryDialog extends JDialog {

	private static final long serialVersionUID = -379045304571190785L;
	private NewTemporaryRepositoryDialogLocalPanel localRepositoryPanel;
	/**
	 * Stays null until finish succeeds, so closing the window any other way leaves callers with
	 * null.
	 */
	private FilesystemRepositoryAdapter localRepository = null;

	/**
	 * The third argument makes the dialog modal, so setVisible(true) blocks the caller until the
	 * dialog is hidden or disposed.
	 */
	NewTemporaryRepositoryDialog() {
		super(PluginInitModelSimulator.getMainApplicationFrame(), I18N.getGUIMessage("gui.dialog.model_explorer.create.temp_repo.title"), true);
		initGUI();
	}

	private void initGUI() {
		setLayout(new BorderLayout());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		AbstractAction finishAction = new AbstractAction(I18N.getGUILabel("model_explorer.action.finish")) {

			private static final long serialVersionUID = -6539257810770660595L;

			{
				putValue(Action.SHORT_DESCRIPTION, I18N.getGUILabel("model_explorer.action.finish.tip"));
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				finish();
			}
		};
		// The button must exist before the settings panel is built, because the panel's
		// constructor takes it.
		JButton finishButton = new JButton(finishAction);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		buttonPanel.add(finishButton);
		add(buttonPanel, BorderLayout.SOUTH);

		// center panel with the local repository settings
		localRepositoryPanel = new NewTemporaryRepositoryDialogLocalPanel(finishButton, true);
		localRepositoryPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		add(localRepositoryPanel, BorderLayout.CENTER);

		// top panel
		Box northPanel = new Box(BoxLayout.Y_AXIS);
		JEditorPane infoEditor = new JEditorPane("text/html", "<html>-</html>") {// NOSONAR

			private static final long serialVersionUID = -4829170830226169543L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(300, 56);
			}
		};
		infoEditor.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
		infoEditor.setEditable(false);
		ExtendedHTMLEditorKit hed = new ExtendedHTMLEditorKit();
		hed.setStyleSheet(StylesheetProvider.updateStyleSheet(hed.getStyleSheet()));
		infoEditor.setEditorKit(hed);
		// Matching the dialog background makes the read-only pane look like a plain label.
		infoEditor.setBackground(getBackground());
		infoEditor.setContentType("text/html");
		infoEditor.setText(HTMLStringUtils.encloseInHtml(I18N.getGUIMessage("gui.dialog.model_explorer.repository.message")));
		northPanel.add(infoEditor);
		// More Info link
		AbstractAction moreInfoAction = new AbstractAction("Why is this necessary?") {

			private static final long serialVersionUID = -3362122261652766686L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// The help dialog is owned by this dialog, so it can open while this modal dialog
				// is showing.
				SimpleHelpDialog helpDialog = new SimpleHelpDialog(NewTemporaryRepositoryDialog.this, "temp_repo_help.html");
				helpDialog.setSize(600, 400);
				helpDialog.setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
				helpDialog.setVisible(true);
			}
		};
		LinkLocalButton moreInfoButton = new LinkLocalButton(moreInfoAction);
		moreInfoButton.setBorder(BorderFactory.createEmptyBorder(4, 8, 30, 8));
		northPanel.add(moreInfoButton);
		add(northPanel, BorderLayout.NORTH);
		// pack() runs before centering so that setLocationRelativeTo uses the final size.
		pack();
		setLocationRelativeTo(PluginInitModelSimulator.getMainApplicationFrame());
	}

	FilesystemRepositoryAdapter getLocalRepository() {
		return localRepository;
	}

	private void finish() {
		try {
			localRepository = localRepositoryPanel.makeLocalRepository();
			// Hiding instead of disposing keeps the dialog alive so the caller can read the
			// repository and dispose it afterwards.
			setVisible(false);
		} catch (RepositoryException e) {
			// The dialog stays visible, so the user can correct the settings and press Finish
			// again.
			SwingTools.showSimpleErrorMessage(this, "cannot_create_repository", e);
		}
	}

}
