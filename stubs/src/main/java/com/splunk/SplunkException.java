// Stand-in for com.splunk, which no registry serves: an error the Splunk server reported, with its code and text.
package com.splunk;

public class SplunkException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	private final String text;

	public SplunkException(int code, String text) {
		super(text);
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
