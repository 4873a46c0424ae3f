package com.solrevex.extension.remote.repository.remote;

/** The kind of content sent to the server with a stored object. */
public enum RMContentType {

	IOOBJECT("application/vnd.solrevex.ioobject"), METADATA("application/vnd.solrevex.metadata");

	private final String contentTypeString;

	RMContentType(String contentTypeString) {
		this.contentTypeString = contentTypeString;
	}

	public String getContentTypeString() {
		return contentTypeString;
	}
}
