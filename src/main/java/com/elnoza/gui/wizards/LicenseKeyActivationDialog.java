/*
 * Shows a modal dialog in which the user enters an email address and an activation key for one
 * product. The key is checked as the user types, and on OK both values are stored as parameters
 * and LicenseManager re-reads them. Each field starts with grey placeholder text. It is filled
 * from saved parameters, or the key field from the clipboard when no key is saved. Every edit to
 * either field runs the nested listener, which builds a License from the product's public key and
 * reports validity and maintenance status in a label below the fields.
 */
package com.elnoza.gui.wizards;

import com.elnoza.license.License;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.ParameterService;

import java.awt.AWTPermission;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.AccessControlException;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class LicenseKeyActivationDialog extends ButtonDialog {

    /**
     * The two placeholders are shown in empty fields, and the listener and focus handlers compare
     * against them to tell "nothing entered" from real input.
     */
    private static final String TEXT_YOUR_EMAIL_ADDRESS = "Enter your email address here";
    private static final String TEXT_YOUR_ACTIVATION_KEY = "Paste your activation key here";

	/** generated SVUID */
	private static final long serialVersionUID = 1L;

    /**
     * All three callbacks delegate to update, so insertions, removals and attribute changes are
     * all checked the same way.
     */
    private class LicenseCheckingDocumentListener implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            update();
        }

        private void update() {
            try {
                // The check runs only when both fields hold real text, meaning neither is empty
                // nor a placeholder. Otherwise the label keeps whatever message it showed last.
                if (!keyField.getText().isEmpty() && !keyField.getText().equals(TEXT_YOUR_ACTIVATION_KEY)
                        && (!emailField.getText().isEmpty() && !emailField.getText().equals(TEXT_YOUR_EMAIL_ADDRESS))) {
                    // Any IOException from building or checking the license is shown as "License
                    // invalid." in black, through the catch below.
                    License license = new License(productInformation.getProductPublicKey(), keyField.getText());
                    if (license.isValid(productInformation.getProductName(), emailField.getText())) {
                        // Maintenance is judged against the current version and version history
                        // that LicenseManager holds for this product name.
                        if (license.isMaintained(LicenseManager.getCurrentVersion(productInformation.getProductName()),
                                LicenseManager.getVersionHistory(productInformation.getProductName()))) {
                            validityLabel.setText("License is valid and maintained. Press OK to activate. You need to reload the current process to apply changes.");
                            validityLabel.setForeground(Color.black);
                        } else {
                            validityLabel.setText("License is valid but maintenance expired, please renew your subscription or maintenance. Alternatively you can install an older version of the product.");
                            validityLabel.setForeground(Color.red);
                        }
                    } else {
                        // Every false result from isValid is reported with this one message.
                        validityLabel.setText("License expired.");
                        validityLabel.setForeground(Color.red);
                    }
                }
            } catch (IOException e) {
                validityLabel.setText("License invalid.");
                validityLabel.setForeground(Color.black);
            }
        }
    }

    private JPanel centerComponent = new JPanel();
    private JTextField emailField = new JTextField(TEXT_YOUR_EMAIL_ADDRESS);
    private JTextField keyField = new JTextField(TEXT_YOUR_ACTIVATION_KEY);
    private JLabel validityLabel = new JLabel("Please enter your email and activation key above.");
    private boolean isClipboardAccessible = true;

    private ProductInformation productInformation;

    public LicenseKeyActivationDialog(ParameterType type, String key, ProductInformation productInformation) {
        super(null, "activate_license", Dialog.ModalityType.APPLICATION_MODAL, new Object[] { productInformation.getProductName() });


        JButton okButton = makeOkButton();
        // This block runs only when a security manager is installed. If clipboard permission is
        // denied, OK and both fields are disabled and the label points to the preferences. The
        // clipboard read below still runs, and its AccessControlException is swallowed.
        if (System.getSecurityManager() != null) {
            try {
                System.getSecurityManager().checkPermission(new AWTPermission("accessClipboard"));
            } catch (SecurityException e) {
                validityLabel
                        .setText("Access to clipboard forbidden for extensions by SolreVex Security mechanism. Please go to SolreVex preferences, Licenses tab and enter license data there.");
                validityLabel.setForeground(Color.red);
                okButton.setEnabled(false);
                keyField.setEnabled(false);
                emailField.setEnabled(false);
            }
        }

        this.productInformation = productInformation;
        // Parameter keys are the product name plus a suffix, for example "X.license_key". Only
        // this base key is read here, without the numbered fragments or the "solrevex." fallback
        // that LicenseManager.getLicenseKey uses.
        String licenseKey = ParameterService.getParameterValue(productInformation.getProductName() + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY);
        String emailAddress = ParameterService.getParameterValue(productInformation.getProductName() + LicenseManager.PARAMETER_SUFFIX_EMAIL);
        if (emailAddress != null && !emailAddress.isEmpty()) {
            emailField.setText(emailAddress);
        } else {
            emailField.setForeground(Color.gray);
        }
        // The clipboard is consulted only when no key is saved. Any non-empty string is taken as
        // it is, and every listed failure leaves the placeholder in place.
        if (licenseKey == null || licenseKey.isEmpty()) {
            try {
                String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                if (data != null && !data.isEmpty()) {
                    keyField.setText(data);
                }
            } catch (HeadlessException | UnsupportedFlavorException | IOException | AccessControlException e2) {
            }
        }
        emailField.setMaximumSize(new Dimension(200, 100));
        emailField.addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
                // When the field loses focus while empty, the placeholder is put back in grey.
                if (emailField.getText().isEmpty() || emailField.getText().equals(TEXT_YOUR_EMAIL_ADDRESS)) {
                    emailField.setText(TEXT_YOUR_EMAIL_ADDRESS);
                    emailField.setForeground(Color.gray);
                }
            }

            @Override
            public void focusGained(FocusEvent e) {
                // The field is cleared if it holds either placeholder text, so the user starts
                // typing into an empty field.
                if (emailField.getText().equals(TEXT_YOUR_EMAIL_ADDRESS) || emailField.getText().equals(TEXT_YOUR_ACTIVATION_KEY)) {
                    emailField.setText("");
                    emailField.setForeground(Color.black);
                }
            }
        });

        // A saved key replaces any clipboard text copied in above. Without a saved key, the key
        // text is grey.
        if (licenseKey != null && !licenseKey.isEmpty()) {
            keyField.setText(licenseKey);
        } else {
            keyField.setForeground(Color.gray);
        }
        keyField.setColumns(80);
        keyField.addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent e) {
                // When the key field loses focus while empty, its placeholder is restored in grey.
                if (keyField.getText().isEmpty()) {
                    keyField.setText(TEXT_YOUR_ACTIVATION_KEY);
                    keyField.setForeground(Color.gray);
                }
            }

            @Override
            public void focusGained(FocusEvent e) {
                // The key field is cleared only for its own placeholder, not the email one.
                if (keyField.getText().equals(TEXT_YOUR_ACTIVATION_KEY)) {
                    keyField.setText("");
                    keyField.setForeground(Color.black);
                }
            }
        });
        // The listeners are attached after all prefilling and after productInformation is set. The
        // setText calls above therefore trigger no check, and the first check comes with the first
        // user edit.
        emailField.getDocument().addDocumentListener(new LicenseCheckingDocumentListener());
        keyField.getDocument().addDocumentListener(new LicenseCheckingDocumentListener());

        // There are three rows in order: the email field, the key field, then the status label.
        GridLayout layout = new GridLayout(3, 1);
        layout.setHgap(10);
        layout.setVgap(10);
        centerComponent.setLayout(layout);
        centerComponent.add(emailField);
        centerComponent.add(keyField);
        centerComponent.add(validityLabel);

        // The order button is added only when the platform can open a browser. A failure to open
        // the shop page is silently ignored.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Action orderAction = new ResourceAction("owc.order_license") {

                private static final long serialVersionUID = 1232L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        Desktop.getDesktop().browse(new URI("https://vendor-shop.example/en/shop/"));
                    } catch (IOException | URISyntaxException e1) {
                    }
                }
            };
            layoutDefault(centerComponent, new AbstractButton[] { okButton, makeCancelButton(), new JButton(orderAction) });
        } else {
            layoutDefault(centerComponent, new AbstractButton[] { okButton, makeCancelButton() });
        }

    }

    /**
     * Saves whatever text the fields show, including a placeholder the user left untouched. The
     * save comes first, then LicenseManager.update re-reads the same parameters, so its cached
     * status reflects the new values before the dialog closes.
     */
    @Override
    protected void ok() {
        ParameterService.setParameterValue(productInformation.getProductName() + LicenseManager.PARAMETER_SUFFIX_EMAIL, emailField.getText());
        ParameterService.setParameterValue(productInformation.getProductName() + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY, keyField.getText());
        // Values are persisted before update, because update reads them back through
        // ParameterService.
        ParameterService.saveParameters();
        LicenseManager.update(productInformation.getProductName());
        super.ok();
    }
}
