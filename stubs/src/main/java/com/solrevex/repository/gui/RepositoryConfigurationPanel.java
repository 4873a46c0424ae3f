// Stand-in for the SolreVex Studio core: the panel that edits a repository's settings.
package com.solrevex.repository.gui;

import javax.swing.JComponent;

public interface RepositoryConfigurationPanel {

	JComponent getComponent();

	/** Makes the repository that the panel describes and hands it to the repository manager. */
	void makeRepository() throws com.solrevex.repository.RepositoryException;

	/** Shows the repository's settings. */
	void configureUIElementsFrom(com.solrevex.repository.Repository repository);

	/** Applies the shown settings to the repository; false where they are not valid. */
	boolean configure(com.solrevex.repository.Repository repository);

	/** The dialog's OK button, which the panel enables where its settings are valid. */
	void setOkButton(javax.swing.JButton okButton);

	java.util.List<javax.swing.AbstractButton> getAdditionalButtons();
}
