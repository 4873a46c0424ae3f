// Stand-in for the SolreVex Studio core: describes a kind of stored configuration (old framework): its class, type id, i18n key and parameters.
package com.solrevex.tools.config;

import java.util.List;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;

public abstract class AbstractConfigurator<T extends AbstractConfigurable> {

	public abstract Class<T> getConfigurableClass();

	public abstract String getTypeId();

	public abstract String getI18NBaseKey();

	public abstract List<ParameterType> getParameterTypes(ParameterHandler parameterHandler);

	/** The file name of the type's icon in the icon sets (16/, 24/, ...); none by default. */
	public String getIconName() {
		return null;
	}
}
