// Stand-in for the SolreVex Studio core: the kinds of online content a user may deny; a setting "solrevex.telemetry.<name>.denied" denies one.
package com.solrevex.settings;

import com.solrevex.tools.ParameterService;

public enum Telemetry {

	EDUCATION;

	public boolean isDenied() {
		return Boolean.parseBoolean(ParameterService.getParameterValue("solrevex.telemetry." + name().toLowerCase() + ".denied"));
	}
}
