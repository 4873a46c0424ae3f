// Stand-in for the SolreVex Studio core: an action that opens a web address in the system's browser.
package com.solrevex.gui.actions;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.net.URI;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.LogService;

public class BrowseAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	private final URI uri;

	public BrowseAction(String i18nKey, URI uri) {
		super(true, i18nKey);
		this.uri = uri;
	}

	public URI getUri() {
		return uri;
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		try {
			Desktop.getDesktop().browse(uri);
		} catch (Exception ex) {
			LogService.getRoot().warning("Cannot open " + uri + ": " + ex.getMessage());
		}
	}
}
