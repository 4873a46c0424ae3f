/*
 * Hands operator registration for a plugin to ProcessDefinedOperators, which reads the plugin's
 * CONTENTS list and registers each listed custom operator.
 */
package com.solrevex.extension.processdefined;

import com.solrevex.tools.GenericOperatorFactory;
import com.solrevex.tools.plugin.Plugin;

/**
 * Registers the custom operators of a plugin.
 *
 */
public class CustomOperatorFactory implements GenericOperatorFactory {

	@Override
	public void registerOperators(ClassLoader loader, Plugin you) {
		ProcessDefinedOperators.registerAllOperators(you);
	}
}
