// Stand-in for the SolreVex Studio core: delivers a file at its "file" output: the file that "filename" names, or
// the bytes of the repository entry that "repository_entry" names (resource_type 2).
package com.solrevex.operator.nio.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;

public class LoadFileOperator extends Operator {

	public static final String PARAMETER_FILENAME = "filename";
	public static final String PARAMETER_REPOSITORY_LOCATION = "repository_entry";
	public static final String PARAMETER_RESOURCE_TYPE = "resource_type";
	public static final int RESOURCE_TYPE_REPOSITORY = 2;

	private final OutputPort fileOutput = getOutputPorts().createPort("file");

	public LoadFileOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(fileOutput, FileObject.class);
	}

	@Override
	public void doWork() throws OperatorException {
		if (getParameterAsInt(PARAMETER_RESOURCE_TYPE) != RESOURCE_TYPE_REPOSITORY) {
			fileOutput.deliver(new SimpleFileObject(getParameterAsFile(PARAMETER_FILENAME)));
			return;
		}
		String location = getParameterAsString(PARAMETER_REPOSITORY_LOCATION);
		try {
			Entry entry = getParameterAsRepositoryLocation(PARAMETER_REPOSITORY_LOCATION).locateEntry();
			if (entry instanceof BinaryEntry) {
				fileOutput.deliver(new SimpleFileObject(((BinaryEntry) entry).toPath().toFile()));
			} else if (entry instanceof BlobEntry) {
				File copy = File.createTempFile("blob", null);
				copy.deleteOnExit();
				try (InputStream in = ((BlobEntry) entry).openInputStream()) {
					Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				fileOutput.deliver(new SimpleFileObject(copy));
			} else {
				throw new UserError(this, 317, location);
			}
		} catch (RepositoryException | IOException e) {
			throw new UserError(this, e, 317, location);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_RESOURCE_TYPE, "0: a file, 2: a repository entry.", 0, 2, 0));
		types.add(new ParameterTypeFile(PARAMETER_FILENAME, "The file to load.", null, true));
		types.add(new ParameterTypeRepositoryLocation(PARAMETER_REPOSITORY_LOCATION, "The repository entry to load.", true));
		return types;
	}
}
