package com.solrevex.extension.mdm.gui.deployment.scoring;

/**
 * Scoring data with the active model of a deployment failed.
 */
public class ScoringException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScoringException(String message) {
		super(message);
	}

	public ScoringException(String message, Throwable cause) {
		super(message, cause);
	}
}
