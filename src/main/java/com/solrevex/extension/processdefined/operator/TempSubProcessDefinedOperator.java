/*
 * Runs a custom operator whose defining XML is read from a repository binary entry supplied by its
 * description. The constructor keeps that entry and then starts the operator. loadTemplate parses
 * the entry's stream into a CustomOperatorTemplate and reports parse and repository failures as
 * IOException.
 */
package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.CustomOperatorTemplate;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Special version of {@link AbstractSubProcessDefinedOperator} that executes a temporary process loaded from a repository entry.
 * Instanced via {@link TempCustomOperatorDescription}.
 */
public class TempSubProcessDefinedOperator extends AbstractSubProcessDefinedOperator {

	private final BinaryEntry repoEntry;

	public TempSubProcessDefinedOperator(OperatorDescription description) {
		super(description);
		// Any other description type is rejected before the cast below, which depends on it.
		if(!(description instanceof TempCustomOperatorDescription)) {
			throw new IllegalArgumentException("not custom operator description");
		}
		this.repoEntry = ((TempCustomOperatorDescription)description).getRepoEntry();
		// start() is called only after repoEntry is set, so anything it triggers can already use
		// the entry.
		start();
	}

	@Override
	public String getPathForError() {
		return repoEntry.getName();
	}

	@Override
	public CustomOperatorTemplate loadTemplate() throws IOException {
		if (repoEntry != null) {
			// The stream is closed whether parsing succeeds or fails. SAX errors keep their cause,
			// while repository errors keep only their message.
			try (InputStream resourceInputStream = repoEntry.openInputStream()) {
				return new CustomOperatorTemplate(resourceInputStream);
			} catch (SAXException e) {
				throw new IOException("Cannot parse defining xml': " + e, e);
			} catch (RepositoryException e) {
				throw new IOException(e.getMessage());
			}
		}
		// With no entry there is no template, and null is returned.
		return null;
	}

}
