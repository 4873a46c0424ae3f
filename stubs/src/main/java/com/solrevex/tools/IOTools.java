// Stand-in for the SolreVex Studio core: stream helpers.
package com.solrevex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOTools {

	private IOTools() {}

	/** Copies the input to the output in the calling thread; closes the input, and the output if asked. */
	public static void copyStreamSynchronously(InputStream in, OutputStream out, boolean closeOutputStream) throws IOException {
		try (InputStream input = in) {
			input.transferTo(out);
			out.flush();
		} finally {
			if (closeOutputStream) {
				out.close();
			}
		}
	}
}
