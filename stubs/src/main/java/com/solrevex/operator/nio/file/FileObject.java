// Stand-in for the SolreVex Studio core: a file passed between operators.
package com.solrevex.operator.nio.file;

import java.io.File;
import java.io.InputStream;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;

public abstract class FileObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	public abstract InputStream openStream() throws OperatorException;

	public abstract File getFile() throws OperatorException;

	public abstract long getLength() throws OperatorException;
}
