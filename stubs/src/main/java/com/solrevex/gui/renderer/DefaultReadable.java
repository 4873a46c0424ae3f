// Stand-in for the SolreVex Studio core: plain text for a report.
package com.solrevex.gui.renderer;

import com.solrevex.report.Readable;

public class DefaultReadable implements Readable {

	private final String text;

	public DefaultReadable(String text) {
		this.text = text;
	}

	@Override
	public boolean isInTargetEncoding() {
		return false;
	}

	@Override
	public String toString() {
		return text;
	}
}
