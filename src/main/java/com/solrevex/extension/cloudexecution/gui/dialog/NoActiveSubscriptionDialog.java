/*
 * Shows an application-modal dialog whose first button opens a subscription plans page in the
 * browser and then closes the dialog, while a second button dismisses it.
 */
package com.solrevex.extension.cloudexecution.gui.dialog;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.I18N;
import com.solrevex.tools.RMUrlHandler;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

public class NoActiveSubscriptionDialog extends ButtonDialog {

	/** UID */
	private static final long serialVersionUID = 1L;
	/**
	 * Read once from the GUI message bundle when the class loads; if the text is not a valid URI,
	 * the button shows an error message instead.
	 */
	private static final String SUBSCRIPTION_PLAN_URL = I18N.getGUIMessage("gui.cloud_account.credits.url");

	public NoActiveSubscriptionDialog() {
		super(ApplicationFrame.getApplicationFrame(), "error.no_active_subscription", Dialog.ModalityType.APPLICATION_MODAL);
		// The content panel is left empty, so only the buttons fill the dialog body.
		layoutDefault(new JPanel(), new AbstractButton[] {makeSubscriptionPlanBtton(), makeCancelButton("dismiss_cloud")});
	}

	private JButton makeSubscriptionPlanBtton() {
		ResourceAction action = new ResourceAction("view_subscription_plans") {
			private static final long serialVersionUID = 1L;
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					RMUrlHandler.openInBrowser(new URI(SUBSCRIPTION_PLAN_URL));
				} catch (URISyntaxException e1) {
					SwingTools.showVerySimpleErrorMessage("cloud_account.url_error", SUBSCRIPTION_PLAN_URL);
				}
				// Runs after both the success and the URI-error path, so the dialog always closes.
				ok();
			}
		};
		return new JButton(action);
	}
}
