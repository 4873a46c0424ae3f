// Stand-in for the SolreVex Studio core: stream helpers.
package com.solrevex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOTools {

	private IOTools() {}

	public static void copyStreamSynchronously(InputStream in, OutputStream out, boolean closeOutputStream) throws IOException {
		Tools.copyStreamSynchronously(in, out, closeOutputStream);
	}
}
