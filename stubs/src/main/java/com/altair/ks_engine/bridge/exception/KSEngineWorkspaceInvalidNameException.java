// Stand-in for com.altair.ks_engine, which no registry serves: a workspace, data or column name holding a character
// the engine refuses.
package com.altair.ks_engine.bridge.exception;

public class KSEngineWorkspaceInvalidNameException extends KSEngineWorkspaceException {

	private final String name;
	private final String forbiddenCharacter;

	public KSEngineWorkspaceInvalidNameException(String name, String forbiddenCharacter) {
		super("The name '" + name + "' holds the forbidden character '" + forbiddenCharacter + "'");
		this.name = name;
		this.forbiddenCharacter = forbiddenCharacter;
	}

	public String getName() {
		return name;
	}

	public String getForbiddenCharacter() {
		return forbiddenCharacter;
	}
}
