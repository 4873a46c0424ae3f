package com.solrevex.extension.cloudexecution.tools;

/**
 * A message the cloud server sends to every user.
 */
public class BroadcastMessage {

	private String message;

	public BroadcastMessage() {
	}

	public BroadcastMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
