/*
 * Shows a modeless help dialog that loads an HTML page from resources into a read-only editor
 * pane, with a close button below it. The public constructors either default the resource prefix
 * to the turbo prep prefix or pass one through. All of them reach the private Window constructor,
 * which builds the interface. The base URL holder goes to the editor kit first and is filled just
 * before the page loads. Clicked links are passed to RMUrlHandler.
 */
package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ResourceTools;
import com.solrevex.extension.modelsimulator.tools.StylesheetProvider;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.RMUrlHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

/**
 * Simple help dialog showing a HTML help text.
 * 
 */
public class SimpleHelpDialog extends JDialog {

	private static final String HELP_TITLE = I18N.getGUILabel("model_explorer.help.title");

	public static final String TURBO_PREP_HELP_RESOURCE_PREFIX = "modelsimulator/help/turbo_prep/";

	public static final String WIZARD_HELP_RESOURCE_PREFIX = "modelsimulator/help/wizard/";


	/**
	 * This holder is handed to the editor kit in initGUI while it is still empty. It is set to the
	 * resolved base URL right before setPage is called.
	 */
	private final AtomicReference<URL> baseURLRef = new AtomicReference<URL>();

	public SimpleHelpDialog(JFrame owner, String resourceName) {
		this(owner, TURBO_PREP_HELP_RESOURCE_PREFIX, resourceName);
	}

	public SimpleHelpDialog(JDialog owner, String resourceName) {
		this(owner, TURBO_PREP_HELP_RESOURCE_PREFIX, resourceName);
	}



	public SimpleHelpDialog(JFrame owner, String resourcePrefix, String resourceName) {
		this((Window)owner, resourcePrefix, resourceName);
	}

	/**
	 * Widening to Window lets the frame and dialog owners share one path. Modeless keeps the owner
	 * usable while help is open.
	 */
	private SimpleHelpDialog(Window owner, String resourcePrefix, String resourceName) {
		super(owner, HELP_TITLE, Dialog.ModalityType.MODELESS);
		initGUI(resourcePrefix, resourceName);
	}


	private void initGUI(String resourcePrefix, String resourceName) {
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		JEditorPane editor = new JEditorPane("text/html", "<html>-</html>");
		editor.setEditable(false);

		ExtendedHTMLEditorKit editorKit = ResourceTools.createEditorKitWithBaseUrl(baseURLRef);
		editorKit.setStyleSheet(StylesheetProvider.updateStyleSheet(editorKit.getStyleSheet()));
		editor.setEditorKit(editorKit);
		editor.setBackground(Color.WHITE);
		editor.setContentType("text/html");
		editor.putClientProperty("charset", "UTF-8");
		editor.addHyperlinkListener(e -> {
			// Only clicks are handled. Hover enter and exit events are ignored.
			if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
				RMUrlHandler.handleUrl(e.getDescription());
			}
		});

		ResourceTools.ResourceUrl resourceURLs = ResourceTools.getBaseAndResourceUrls(resourcePrefix, resourceName, true);
		// If the page can't be read, the IOException is logged and the dialog is still built and
		// can still be shown.
		try {
			this.baseURLRef.set(resourceURLs.getBaseUrl());
			editor.setPage(resourceURLs.getSpecificUrl());
		} catch (IOException e) {
			LogService.getRoot().log(Level.SEVERE, "Cannot read the help text.", e);
		}

		ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(editor);
		scrollPane.setBackground(Color.WHITE);
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setBorder(null);

		getContentPane().add(scrollPane, BorderLayout.CENTER);

		JPanel closeButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		JButton closeButton = new JButton(I18N.getGUILabel("model_explorer.button.close"));
		closeButtonPanel.add(closeButton);
		getContentPane().add(closeButtonPanel, BorderLayout.SOUTH);
		// This only hides the dialog. DISPOSE_ON_CLOSE applies only when the window's own close
		// control is used.
		closeButton.addActionListener(e -> setVisible(false));
	}

}
