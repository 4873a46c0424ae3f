/*
 * Writes an incoming example set into a Tableau extract file through the extension's API writer,
 * then passes the same example set on. The compatibility level and the file output port decide
 * which file is written. Levels at or below 7.2.0 use the deprecated TDE parameter. Later levels
 * use the output file parameter, unless the port is connected, in which case a temporary file is
 * written and delivered on that port. Temporary files collect across write calls and are deleted
 * when the process finishes.
 */
package com.solrevex.extension.tableau.operator.io;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.tableau.PluginInitTableau;
import com.solrevex.extension.tableau.api.ApiException;
import com.solrevex.extension.tableau.api.LibraryLoader;
import com.solrevex.extension.tableau.api.Writer;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractWriter;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.nio.file.SimpleFileObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.conditions.AboveOperatorVersionCondition;
import com.solrevex.parameter.conditions.AndParameterCondition;
import com.solrevex.parameter.conditions.EqualOperatorVersionCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.LogService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class TableauWriter extends AbstractWriter<ExampleSet> {

    /**
     * Built once in the constructor with this operator, and reused for every write.
     */
    private Writer apiWriter;

    /**
     * Processes at or below this level read the deprecated parameter. It is also the only entry
     * returned as an incompatible version change.
     */
    public static final OperatorVersion VERSION_OLD_API = new OperatorVersion(7, 2, 0);

    private static final String DEPRECATED_FILE_PARAMETER_NAME = "Output TDE file";
    private static final String FILE_PARAMETER_NAME = "output_file";
    private static final String APPEND_PARAMETER_NAME = "append";

    protected OutputPort fileOutputPort = getOutputPorts().createPort("file");

    /**
     * Holds every temporary file created since the last processFinished. Being a set, the same
     * file is never tracked twice.
     */
    private final Set<File> tempFiles = new HashSet<>();

    static {
        // Runs once when the class is initialized, before any instance is built.
        PluginInitTableau.verifyInstallation();
    }

    public TableauWriter(OperatorDescription description) {
        super(description, ExampleSet.class);
        apiWriter = new Writer(this);

        // Declares that the file port produces a FileObject, so its type is known before
        // execution.
        getTransformer().addGenerationRule(fileOutputPort, FileObject.class);
    }

    @Override
    public ExampleSet write(ExampleSet exampleSet) throws UserError {
        String filename;
        File temp = null;

        LibraryLoader.logEnvVariables(Level.FINE);
        // For example, a process at level 7.2.0 reads "Output TDE file", while any higher level
        // takes the other branch.
        if (getCompatibilityLevel().isAtMost(VERSION_OLD_API)) {
            filename = getParameterAsString(DEPRECATED_FILE_PARAMETER_NAME);
        } else {
            if (!fileOutputPort.isConnected()) {
                filename = getParameterAsString(FILE_PARAMETER_NAME);
            } else {
                try {
                    // The suffix comes from the library loader, so the temporary file's extension
                    // matches the format being written.
                    temp = File.createTempFile("tableau_extract", "." + LibraryLoader.INSTANCE.getFileExtension());
                } catch (IOException e) {
                    throw new UserError(this, e, "tableau.error_writing_file", e.getMessage());
                }
                filename = temp.getAbsolutePath();
                tempFiles.add(temp);
                // Deletion at JVM exit is a backstop in case processFinished does not remove the
                // file first.
                temp.deleteOnExit();
            }
        }
        LogService.getRoot().info("Writing to Tableau file " + filename + "...");
        try {
            // An ApiException is rethrown as a UserError with the same message key used for
            // temp-file creation failures.
            apiWriter.extractData(filename, getParameterAsBoolean(APPEND_PARAMETER_NAME), exampleSet);
        } catch (ApiException e) {
            throw new UserError(this, e, "tableau.error_writing_file", e.getMessage());
        }
        LogService.getRoot().info("Writing to Tableau file " + filename + " succeeded.");
        // Only a temporary file is delivered on the port. A user-named output file is not.
        if (temp != null) {
            fileOutputPort.deliver(new SimpleFileObject(temp));
        }
        return exampleSet;
    }

    @Override
    public void processFinished() throws OperatorException {
        super.processFinished();

        // A failed delete is only logged as a warning and does not stop the loop over the
        // remaining files.
        tempFiles.forEach(f -> {
            try {
                Files.delete(f.toPath());
            } catch (Exception e) {
                LogService.getRoot().warning(() -> String.format("Could not delete temporary file %s: %s", f.getPath(), e.getMessage()));
            }
        });
        // Clearing afterwards means the next run starts with an empty set, even for files that
        // could not be deleted.
        tempFiles.clear();
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        final String extension = LibraryLoader.INSTANCE.getFileExtension();
        List<ParameterType> types = new LinkedList<>();

        ParameterType type = new ParameterTypeFile(DEPRECATED_FILE_PARAMETER_NAME, "The TDE file to extract the table into (deprecated)", "tde", true);
        // The anonymous subclass sets becomeMandatory in its initializer, so the deprecated file
        // becomes required only at exactly the old level.
        type.registerDependencyCondition(new EqualOperatorVersionCondition(this, VERSION_OLD_API) {
            {
                becomeMandatory = true;
            }
        });
        type.setExpert(false);
        types.add(type);

        type = new ParameterTypeFile(FILE_PARAMETER_NAME, "The " + extension.toUpperCase() + " file to extract the table into", true, extension);
        type.setExpert(false);
        type.setPrimary(true);
        // The port condition and the above-old-version condition are combined with AND, so both
        // must hold.
        type.registerDependencyCondition(new AndParameterCondition(this, true,
                new ParameterCondition[]{new PortConnectedCondition(this, () -> fileOutputPort, false, false),
                new AboveOperatorVersionCondition(this, VERSION_OLD_API)}));
        types.add(type);

        type = new ParameterTypeBoolean(APPEND_PARAMETER_NAME, "Append rows to the existing " + extension.toUpperCase() + " file", false, false);
        // Here the port condition and the equal-old-version condition are combined with OR
        // instead.
        type.registerDependencyCondition(new OrParameterCondition(this, true,
                new ParameterCondition[]{new PortConnectedCondition(this, () -> fileOutputPort, false, false),
                new EqualOperatorVersionCondition(this, VERSION_OLD_API)}));
        types.add(type);
        // Inherited writer parameters follow the three declared here.
        types.addAll(super.getParameterTypes());
        return types;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        return new OperatorVersion[] {VERSION_OLD_API};
    }

}
