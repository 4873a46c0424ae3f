// Stand-in for the SolreVex Studio core: an OAuth value provider and the extra connection values it declares.
package com.solrevex.connection.oauth.provider;

import java.util.List;

import com.solrevex.connection.configuration.UXFineGrainedConfigurationParameter;

public interface OauthValueProvider {

	List<UXFineGrainedConfigurationParameter> getAdvancedParameters();
}
