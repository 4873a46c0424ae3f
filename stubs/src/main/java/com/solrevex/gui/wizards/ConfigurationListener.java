// Stand-in for the SolreVex Studio core: what a configuration dialog reads its settings from and writes them back to.
package com.solrevex.gui.wizards;

import com.solrevex.parameter.Parameters;

public interface ConfigurationListener {

	Parameters getParameters();
}
