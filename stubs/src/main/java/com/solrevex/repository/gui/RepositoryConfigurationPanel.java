// Stand-in for the SolreVex Studio core: the panel that edits a repository's settings.
package com.solrevex.repository.gui;

import javax.swing.JComponent;

public interface RepositoryConfigurationPanel {

	JComponent getComponent();
}
