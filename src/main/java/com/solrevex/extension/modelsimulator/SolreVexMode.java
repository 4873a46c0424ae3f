package com.solrevex.extension.modelsimulator;

/**
 * The studio's modes: FULL shows the Turbo Prep and Auto Model perspectives; LIGHT leaves them out.
 * This build always runs the full studio.
 */
public enum SolreVexMode {

	FULL, LIGHT;

	public static SolreVexMode getCurrentMode() {
		return FULL;
	}
}
