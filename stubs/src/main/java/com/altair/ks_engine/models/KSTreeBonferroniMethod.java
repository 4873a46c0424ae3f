// Stand-in for com.altair.ks_engine, which no registry serves: the Bonferroni adjustment a tree model names.
package com.altair.ks_engine.models;

public enum KSTreeBonferroniMethod {
	KASS("kass");

	private final String name;

	KSTreeBonferroniMethod(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static KSTreeBonferroniMethod fromName(String name) {
		for (KSTreeBonferroniMethod method : values()) {
			if (method.name.equals(name)) {
				return method;
			}
		}
		throw new IllegalArgumentException("Unknown Bonferroni method " + name);
	}
}
