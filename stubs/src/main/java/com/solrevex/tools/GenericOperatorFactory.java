// Stand-in for the SolreVex Studio core: registers operators of an extension by code (named in its operators file).
package com.solrevex.tools;

import com.solrevex.tools.plugin.Plugin;

public interface GenericOperatorFactory {

	void registerOperators(ClassLoader classLoader, Plugin plugin);
}
