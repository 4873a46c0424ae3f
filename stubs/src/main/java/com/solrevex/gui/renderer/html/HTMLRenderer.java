// Stand-in for the SolreVex Studio core: a component showing an HTML page, made by the factory an extension registers.
package com.solrevex.gui.renderer.html;

import javax.swing.JComponent;

public interface HTMLRenderer {

	JComponent getComponent();

	void registerJavascriptCallback(String objectName, Object callbackObject);

	boolean executeJavascript(String javascript);

	void loadHTML(String html);

	void loadHTMLAndWait(String html);

	void close();
}
