// Stand-in for the SolreVex Studio core: the reader of process files; here only the charset they are written in.
package com.solrevex.io.process;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class XMLImporter {

	public static final Charset PROCESS_FILE_CHARSET = StandardCharsets.UTF_8;

	private XMLImporter() {}
}
