// Stand-in for the SolreVex Studio core: the test action of a configurable (connection).
package com.solrevex.tools.config;

import com.solrevex.tools.I18N;
import com.solrevex.tools.config.actions.ConfigurableAction;

public abstract class TestConfigurableAction implements ConfigurableAction {

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public String getName() {
		return I18N.getGUIMessage("configurable.action.test.label");
	}

	@Override
	public String getTooltip() {
		return I18N.getGUIMessage("configurable.action.test.tip");
	}

	@Override
	public String getIconName() {
		return null;
	}
}
