/*
 * Opens a binary entry from the hidden repository of a chosen extension and delivers it as a file
 * object on the single "file" output port. The extension name and the entry's name in that
 * repository are the two inputs. The setup-time metadata rule and doWork both resolve the entry
 * through getRepositoryEntry. A missing extension name or entry therefore shows as a warning while
 * editing and as an error at run time.
 */
package com.solrevex.extension.processdefined.operator.access;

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

/**
 * Opens a file from a custom extension's repository.
 *
 */
public class CustomOpen extends Operator {

	/**
	 * The parameter name for "The name of the file to retrieve."
	 */
	public static final String PARAMETER_NAME = "file_name";

	/**
	 * The parameter name for "The custom extension to retrieve from."
	 */
	public static final String PARAMETER_EXTENSION_NAME = "extension_name";

	private final OutputPort fileOutputPort = getOutputPorts().createPort("file");

	/**
	 * Constructor that sets up the metadata transformation.
	 *
	 * @param description the operator description
	 */
	public CustomOpen(OperatorDescription description) {
		super(description);
		// The rule runs during metadata transformation, before execution, so a wrong extension or
		// file name is reported while the process is edited.
		getTransformer().addRule(new GenerateNewMDRule(fileOutputPort, FileObject.class) {

			@Override
			public void transformMD() {
				MetaData clone = getUnmodifiedMetaData();

				try {
					// The entry is looked up now; on success the metadata carries a Filename
					// annotation set to the entry's name.
					Annotations annotations = checkMetaDataAndGetAnnotations();
					clone.setAnnotations(annotations);
				} catch (UserError e) {
					// A failed lookup is only a warning, so the metadata below is still delivered,
					// just without the annotation.
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "passthrough", e.getMessage()));
				}
				clone.addToHistory(fileOutputPort);

				fileOutputPort.deliverMD(modifyMetaData(clone));
			}
		});
	}

	/**
	 * Repository failures are wrapped in a user error with the file name parameter and the cause
	 * message, so the metadata rule has a single exception type to catch.
	 */
	private Annotations checkMetaDataAndGetAnnotations() throws UserError {
		try {
			BinaryEntry repositoryEntry = getRepositoryEntry();
			Annotations annotations = new Annotations();
			annotations.setAnnotation("Filename", repositoryEntry.getName());
			return annotations;
		} catch (RepositoryException e) {
			throw new UserError(this, e, 312, getParameterAsString(PARAMETER_NAME), e.getMessage());
		}
	}

	@Override
	public void doWork() throws OperatorException {
		try {
			BinaryEntry entry = getRepositoryEntry();
			// A new location is built from the entry's absolute location with BinaryEntry as the
			// expected type, and the file object is created from that location.
			RepositoryLocation binLoc = new RepositoryLocationBuilder()
					.withExpectedDataEntryType(BinaryEntry.class)
					.buildFromAbsoluteLocation(entry.getLocation().getAbsoluteLocation());
			FileObject file = new BinaryEntryFileObject(binLoc);
			// At run time the Filename annotation takes the raw parameter value, not the entry
			// name used in the metadata.
			file.getAnnotations().setAnnotation("Filename", getParameter(PARAMETER_NAME));
			fileOutputPort.deliver(file);
		} catch (RepositoryException e) {
			throw new UserError(this, e, 312, getParameterAsString(PARAMETER_NAME), e.getMessage());
		}
	}

	/**
	 * Shared by setup and run time. A null or empty extension name is a user error raised before
	 * any repository access. Otherwise the name is located in that extension's hidden repository,
	 * and a missing entry becomes a RepositoryException.
	 */
	private BinaryEntry getRepositoryEntry() throws RepositoryException, UserError {
		String extensionName = getParameter(PARAMETER_EXTENSION_NAME);
		String location = getParameter(PARAMETER_NAME);

		if (extensionName != null && !extensionName.isEmpty()) {
			Repository repository = RepositoryUtils.hiddenRepoForExtension(extensionName);
			BinaryEntry entry = (BinaryEntry) repository.locateData(location, BinaryEntry.class, false);
			if (entry == null) {
				throw new RepositoryException("Entry not found");
			}
			return entry;
		} else {
			throw new UserError(this, 205, PARAMETER_EXTENSION_NAME, "");
		}
	}

	/**
	 * Adds two non-expert parameters after the inherited ones: the extension name, with
	 * suggestions from ExtensionNameProvider, and the file name as free text.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterTypeSuggestion suggestion = new ParameterTypeSuggestion(PARAMETER_EXTENSION_NAME,
				"The custom extension to retrieve from.", ExtensionNameProvider.INSTANCE, false);
		suggestion.setExpert(false);
		types.add(suggestion);

		ParameterTypeString type = new ParameterTypeString(PARAMETER_NAME, "The name of the file to retrieve.", false);
		type.setExpert(false);
		types.add(type);
		return types;
	}
}
