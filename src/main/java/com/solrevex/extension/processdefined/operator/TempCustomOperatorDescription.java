/*
 * Passes every argument except repoEntry to OperatorDescription and keeps that BinaryEntry so it
 * can be read back through a package-private getter.
 */
package com.solrevex.extension.processdefined.operator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.tools.documentation.OperatorDocBundle;
import com.solrevex.tools.plugin.Plugin;

/**
 * Operator description variant holding an extra reference to a repository entry
 */
class TempCustomOperatorDescription extends OperatorDescription {
	/**
	 * Final and set once in the constructor; it may be null if the caller passes null.
	 */
	private final BinaryEntry repoEntry;

	TempCustomOperatorDescription(String fullyQualifiedGroupKey, String key, Class<? extends Operator> clazz, ClassLoader classLoader, String iconName, Plugin provider, OperatorDocBundle bundle, BinaryEntry repoEntry) {
		super(fullyQualifiedGroupKey, key, clazz, classLoader, iconName, provider, bundle);
		this.repoEntry = repoEntry;
	}

	BinaryEntry getRepoEntry() {
		return repoEntry;
	}
}
