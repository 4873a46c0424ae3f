// Stand-in for com.teamdev.jxbrowser, which no registry serves: the profiles of an engine.
package com.teamdev.jxbrowser.profile;

import com.teamdev.jxbrowser.engine.Engine;

public final class Profiles {

	private final Engine engine;

	public Profiles(Engine engine) {
		this.engine = engine;
	}

	/** A profile whose cookies are kept in memory only. */
	public Profile newIncognitoProfile(String name) {
		return new Profile(engine, name);
	}
}
