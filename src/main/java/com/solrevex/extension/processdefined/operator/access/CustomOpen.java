package com.solrevex.extension.processdefined.operator.access;

import com.solrevex.extension.processdefined.ExtensionNameProvider;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.operator.Annotations;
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
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationBuilder;

import java.util.List;

/**
 *
 * Operator that retrieves a file from the private repository of a SolreVex extension.
 *
 */
public class CustomOpen extends Operator {

	/** The parameter name for &quot;What file do you want to open?&quot; */
	public static final String PARAMETER_NAME = "file_name";
	/** The parameter name for the custom extension to retrieve the process from. */
	public static final String PARAMETER_EXTENSION_NAME = "extension_name";

	/**
	 * The single "file" port, fed by both the meta data rule and doWork.
	 */
	private final OutputPort fileOutputPort = getOutputPorts().createPort("file");

	/**
	 * Constructor for the operator.
	 * 
	 * @param description
	 *            the description
	 */
	public CustomOpen(OperatorDescription description) {
		super(description);

		// At design time the entry is resolved only to add a "Filename" annotation. The meta data
		// is delivered even when that fails.
		getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class) {

			@Override
			public void transformMD() {
				MetaData clone = getUnmodifiedMetaData();
				try {
					// The annotations replace those of the unmodified meta data.
					clone.setAnnotations(checkMetaDataAndGetAnnotations());
				} catch (UserError e) {
					// A failed lookup becomes a setup warning, not an error. The clone is still
					// delivered, without the "Filename" annotation.
					CustomOpen.this.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, CustomOpen.this.getPortOwner(),
							"passthrough", new Object[] { e.getMessage() }));
				}
				clone.addToHistory(fileOutputPort);
				fileOutputPort.deliverMD(modifyMetaData(clone));
			}

		});
	}

	/**
	 * Assemble the meta data annotations object from the given parameters.
	 * 
	 * @return the annotations object with the filename as the filename
	 * @throws UserError
	 *             in case the given location is invalid or the file could not be retrieved
	 */
	private Annotations checkMetaDataAndGetAnnotations() throws UserError {
		try {
			BinaryEntry repositoryEntry = getRepositoryEntry();
			Annotations annotations = new Annotations();
			// Uses the entry's name. doWork annotates with the raw parameter value instead, so the
			// two can differ.
			annotations.setAnnotation("Filename", repositoryEntry.getName());
			return annotations;
		} catch (RepositoryException e) {
			throw new UserError(this, e, 312, getParameterAsString(PARAMETER_NAME),
					e.getMessage());
		}
	}

	@Override
	public void doWork() throws OperatorException {
		try {
			BinaryEntry entry = getRepositoryEntry();
			// The location is rebuilt from its absolute string with BinaryEntry as the expected
			// type before it is wrapped in the file object.
			RepositoryLocation binLoc = new RepositoryLocationBuilder()
					.withExpectedDataEntryType(BinaryEntry.class)
					.buildFromAbsoluteLocation(entry.getLocation().getAbsoluteLocation());
			FileObject file = new BinaryEntryFileObject(binLoc);
			file.getAnnotations().setAnnotation("Filename", getParameter(PARAMETER_NAME));
			// deliver the complete fileobject
			fileOutputPort.deliver(file);
		} catch (RepositoryException e) {
			throw new UserError(this, e, 312, getParameterAsString(PARAMETER_NAME),
					e.getMessage());
		}
	}

	/**
	 * Retrieve the custom extension repository and retrieve the repository entry.
	 * 
	 * @return the {@link BinaryEntry} with the file to open
	 * @throws RepositoryException
	 *             in case the repository or its entry couldn't be retrieved
	 * @throws UserError
	 *             in case the custom extension location parameter is empty
	 */
	private BinaryEntry getRepositoryEntry() throws RepositoryException, UserError {
		String extensionName = getParameter(PARAMETER_EXTENSION_NAME);
		String location = getParameter(PARAMETER_NAME);
		// Only the extension name is checked. The file name goes to locateData as returned.
		if (extensionName == null || extensionName.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_EXTENSION_NAME, "");
		}
		Repository repository = RepositoryUtils.hiddenRepoForExtension(extensionName);
		BinaryEntry entry = repository.locateData(location, BinaryEntry.class, false);
		// A null result is raised as a RepositoryException so that callers map it to error 312.
		if (entry == null) {
			throw new RepositoryException("Entry not found");
		}
		return entry;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// create a parameter for the custom extension to retrieve the file from
		ParameterTypeSuggestion suggestion = new ParameterTypeSuggestion(PARAMETER_EXTENSION_NAME, "The custom extension to retrieve from.",
				ExtensionNameProvider.INSTANCE, false);
		suggestion.setExpert(false);
		// Both new parameters are appended after the inherited ones, not inserted in front.
		types.add(suggestion);

		// create a parameter for the file to extract
		ParameterTypeSuggestion type = new ParameterTypeSuggestion(PARAMETER_NAME, "The name of the file to retrieve.",
				RepositoryFileSuggestionProvider.INSTANCE, false);
		type.setExpert(false);
		types.add(type);
		return types;
	}

}
