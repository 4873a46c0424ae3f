/*
 * Builds a panel telling the user that the active license edition does not allow this step, with a
 * clickable HTML link beside the message that opens a web page in the browser. The message text,
 * the link text and the link target all come from I18N GUI message keys. The readable edition name
 * is looked up from the edition of the active license.
 */
package com.solrevex.extension.modelsimulator.modelwizard;

import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.gui.tools.ExtendedHTMLEditorKit;
import com.solrevex.gui.tools.ExtendedHTMLJEditorPane;
import com.solrevex.tools.I18N;
import com.solrevex.tools.RMUrlHandler;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.StyleSheet;

public class LicenseRestrictionStep extends JPanel {

    private static final long serialVersionUID = 1709785271144187318L;

    public LicenseRestrictionStep() {
        this.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();

        // The message sits in column 0 and the link in column 1 of row 0, both centered in their
        // cells.
        constraints.gridx = 0;
        constraints.gridy = 0;

        constraints.anchor = GridBagConstraints.CENTER;

        String currentLicense = ProductConstraintManager.INSTANCE.getActiveLicense().getProductEdition();
        // The edition string is part of the key, so every edition needs a
        // "gui.license.solrevex-studio.<edition>.label" entry.
        String licenseReadable = I18N.getGUIMessage("gui.license.solrevex-studio." + currentLicense + ".label");
        // The readable edition name is passed to the message as a formatting argument.
        JLabel infoText = new JLabel(I18N.getGUIMessage("gui.label.model_wizard.license_violation.message", licenseReadable, 0));

        add(infoText, constraints);

        // add html label
        JEditorPane link = new ExtendedHTMLJEditorPane("text/html", "");

        // The cast works only because the pane's editor kit for text/html is an
        // ExtendedHTMLEditorKit; any other kit would throw a ClassCastException.
        StyleSheet css = ((ExtendedHTMLEditorKit) link.getEditorKit()).getStyleSheet();
        // make HTML rendering similar to default label font
        css.addRule("body {font-family:Sans-serif;font-size:12pt}");
        css.addRule("h3 {margin:0; padding:0; margin-top:10px; }");
        css.addRule("h4 {margin-bottom:1px; margin-top:10px; padding:0; color:#446699; font-size:12px}");
        css.addRule("p  {margin-top:0; margin-bottom:2ex; padding:0}");
        css.addRule("ul li {padding-bottom:1ex}");
        css.addRule("li ul li {padding-bottom:0}");
        css.addRule("dt  {font-weight:bold;}");
        // This second p rule comes after the first, so its margin-top and margin-bottom values
        // override the earlier ones.
        css.addRule("p  {margin-top:0px; margin-bottom:10px;}");

        // A JEditorPane sends hyperlink events only while it is not editable. Making it non-opaque
        // lets the panel background show through.
        link.setEditable(false);
        link.setOpaque(false);
        link.setText(I18N.getGUIMessage("gui.label.model_wizard.license_violation.button"));
        link.addHyperlinkListener(e -> {

            // Only a click (ACTIVATED) opens the page, and hover events are ignored. If the
            // message is not a valid URI, the click does nothing.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                try {
                    RMUrlHandler.openInBrowser(new URI(I18N.getGUIMessage("gui.label.model_wizard.license_violation.url")));
                } catch (URISyntaxException e1) {
                    // ignore
                }
            }

        });

        // The same constraints object is reused with only gridx changed, so the link goes to the
        // right of the message.
        constraints.gridx = 1;

        this.add(link, constraints);
    }

}
