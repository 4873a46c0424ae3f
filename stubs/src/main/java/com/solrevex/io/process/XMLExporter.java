// Stand-in for the SolreVex Studio core: writes a process as an XML document (the form the stand-in's processes read).
package com.solrevex.io.process;

import java.io.IOException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import com.solrevex.Process;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

public class XMLExporter {

	public XMLExporter(boolean onlyCoreElements, ProgressListener listener) {
		// the stand-in writes the same elements either way and reports no progress
	}

	/** The document of the process whose root operator is given. */
	public Document exportProcess(Operator root, boolean hideDefault) throws IOException {
		try {
			return XMLTools.parse(Process.toXML(root, true));
		} catch (SAXException e) {
			throw new IOException("Cannot export process: " + e.getMessage(), e);
		}
	}
}
