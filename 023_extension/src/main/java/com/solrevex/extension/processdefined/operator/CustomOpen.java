/*
 * Looks up a binary entry in the hidden repository of the extension named by a parameter and
 * delivers it as a file object on the "file" output port. The meta data rule, which runs at setup
 * time, performs the same lookup so it can annotate the output meta data with the entry's name; a
 * failed lookup there only raises a warning. At run time doWork resolves the entry again, wraps
 * its location in a BinaryEntryFileObject and delivers that. Both paths share getRepositoryEntry,
 * so they enforce the same parameter checks and not-found handling.
 */
package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.ExtensionNameProvider;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.BinaryEntryFileObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;

import java.util.List;

public class CustomOpen extends Operator {

	/** Key for the parameter attribute in the operator description */
	public static final String PARAMETER_NAME = "file_name";

	/** Key for the parameter attribute in the operator description */
	public static final String PARAMETER_EXTENSION_NAME = "extension_name";

	private final OutputPort fileOutputPort = getOutputPorts().createPort("file");

	/**
	 * Creates the operator and registers the meta data rule for the file output.
	 */
	public CustomOpen(OperatorDescription description) {
		super(description);
		// Meta data is delivered whether or not the lookup succeeds; on failure the clone simply
		// lacks the Filename annotation, and the error message becomes a warning attached to this
		// operator.
		getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class) {
			@Override
			public void transformMD() {

				MetaData clone = getUnmodifiedMetaData();
				// Run precheck
				try {
					clone.setAnnotations(checkMetaDataAndGetAnnotations());
				} catch (UserError e) {
					addError(
							new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "passthrough", e.getMessage()));
				}
				clone.addToHistory(fileOutputPort);
				fileOutputPort.deliverMD(modifyMetaData(clone));
			}
		});
	}

	private Annotations checkMetaDataAndGetAnnotations() throws UserError {
		try {
			// Check whether retrieve will succeed
			BinaryEntry repositoryEntry = getRepositoryEntry();
			//make sure that the metadata contains the filename
			Annotations annotations = new Annotations();
			// At setup time the annotation holds the entry's own name, while doWork annotates with
			// the raw file_name parameter value, so the two can differ.
			annotations.setAnnotation("Filename", repositoryEntry.getName());
			return annotations;
		} catch (RepositoryException e) {
			// Error 312 carries the file_name parameter and the repository message; inside the
			// meta data rule it is caught and shown as a warning.
			throw new UserError(this, e, 312, getParameterAsString(PARAMETER_NAME), e.getMessage());
		}
	}

	@Override
	public void doWork() throws OperatorException {
		try {
			BinaryEntry entry = getRepositoryEntry();
			// The location is rebuilt from the entry's absolute path with BinaryEntry as the
			// expected type, and the file object reads from that location.
			RepositoryLocation binLoc = new RepositoryLocationBuilder()
					.withExpectedDataEntryType(BinaryEntry.class)
					.buildFromAbsoluteLocation(entry.getLocation().getAbsoluteLocation());
			FileObject file = new BinaryEntryFileObject(binLoc);
			file.getAnnotations().setAnnotation("Filename", getParameter(PARAMETER_NAME));
			fileOutputPort.deliver(file);
		} catch (RepositoryException e) {
			throw new UserError(this, e, 312, getParameterAsString(PARAMETER_NAME), e.getMessage());
		}
	}

	private BinaryEntry getRepositoryEntry() throws RepositoryException, UserError {
		String extensionName = getParameter(PARAMETER_EXTENSION_NAME);
		String location = getParameter(PARAMETER_NAME);
		// A null or empty extension name fails with error 205 before any repository is touched,
		// while an empty file name is passed on to locateData unchecked.
		if (extensionName == null || extensionName.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_EXTENSION_NAME, "");
		}
		Repository repository = RepositoryUtils.hiddenRepoForExtension(extensionName);
		BinaryEntry entry = (BinaryEntry) repository.locateData(location, BinaryEntry.class, false);
		// A null lookup result is turned into a RepositoryException, so both callers report
		// not-found the same way they report other repository failures, as error 312.
		if (entry == null) {
			throw new RepositoryException("Entry not found");
		}
		return entry;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The extension name is offered with suggestions from ExtensionNameProvider, while the
		// file name below is free text.
		ParameterTypeSuggestion suggestion = new ParameterTypeSuggestion(PARAMETER_EXTENSION_NAME,
																		 "The custom extension to retrieve from.",
																		 ExtensionNameProvider.INSTANCE,
																		 false);
		suggestion.setExpert(false);
		types.add(suggestion);

		ParameterTypeString type = new ParameterTypeString(PARAMETER_NAME, "The name of the file to retrieve.", false);
		type.setExpert(false);
		types.add(type);
		return types;
	}
}
