/*
 * Writes the incoming example set into a Tableau extract file and returns it unchanged. write
 * picks the file parameter by the process compatibility level, then hands the path, the append
 * flag and the data to the API Writer, which creates or opens the file, builds the table and
 * inserts the rows. getParameterTypes offers both file parameters and takes the file extension
 * from the installed Tableau API version.
 */
package com.solrevex.extension.tableau.operator.io;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.tableau.PluginInitTableau;
import com.solrevex.extension.tableau.api.ApiException;
import com.solrevex.extension.tableau.api.LibraryLoader;
import com.solrevex.extension.tableau.api.Writer;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.io.AbstractWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.conditions.AboveOperatorVersionCondition;
import com.solrevex.parameter.conditions.EqualOperatorVersionCondition;
import com.solrevex.tools.LogService;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

public class TableauWriter extends AbstractWriter<ExampleSet> {

    /**
     * The Writer keeps this operator so that a native library load failure surfaces as a UserError
     * tied to this operator.
     */
    private Writer apiWriter = new Writer(this);


    public static final OperatorVersion VERSION_OLD_API;
    private static final String DEPRECATED_FILE_PARAMETER_NAME = "Output TDE file";
    private static final String FILE_PARAMETER_NAME = "output_file";

    static {
        // Runs once when the class loads, before any instance exists and before getParameterTypes
        // can query the library.
        PluginInitTableau.verifyInstallation();
        VERSION_OLD_API = new OperatorVersion(7,2,0);
    }

    private static final String APPEND_PARAMETER_NAME = "append";

    public  TableauWriter(OperatorDescription description) {
        super(description, ExampleSet.class);
    }

    @Override
    public ExampleSet write(ExampleSet es) throws UserError {

        // log the environment variables relevant for loading the Tableau library
        LibraryLoader.logEnvVariables(Level.FINE);

        String filePath;
        // older operator versions use the deprecated file parameter
        if(getCompatibilityLevel().isAtMost(VERSION_OLD_API)) {
            filePath = getParameterAsString(DEPRECATED_FILE_PARAMETER_NAME);
        } else {
            filePath = getParameterAsString(FILE_PARAMETER_NAME);
        }
        LogService.getRoot().info("Writing to Tableau file " + filePath + "...");
        try {
            apiWriter.extractData(
                    filePath,
                    getParameterAsBoolean(APPEND_PARAMETER_NAME),
                    es);
        } catch (ApiException e) {
            // Only ApiException is wrapped here; a UserError thrown by extractData, such as a
            // library load failure, propagates unchanged.
            throw new UserError(this, e, "tableau.error_writing_file", e.getMessage());
        }

        LogService.getRoot().info("Writing to Tableau file " + filePath + " succeeded.");

        return es;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // if the Tableau API version cannot be determined, assume hyper files
        String extension = null;
        try {
           // The extension, for example hyper, sets both the file filter and the wording of the
           // descriptions below.
           extension = LibraryLoader.INSTANCE.getApiVersion().getFileExtension();
        } catch (UserError userError) {
            LogService.getRoot().warning("Cannot determine the file extension type for the installed Tableau Extract API/SDK! Assuming *.hyper files.");
            extension = "hyper";
        }
        List<ParameterType> types = new LinkedList<>();
        ParameterType type;

        // deprecated parameter, mandatory only for the old operator version
        type = new ParameterTypeFile(DEPRECATED_FILE_PARAMETER_NAME,
                "The TDE file to extract the table into (deprecated)", "tde", true);
        // The double-brace subclass sets becomeMandatory, so this parameter is required only at
        // exactly the old version, while output_file is required only above it.
        type.registerDependencyCondition(new EqualOperatorVersionCondition(this, VERSION_OLD_API) {{becomeMandatory=true;}});
        type.setExpert(false);
        types.add(type);

        // the extension here is determined by the installed Tableau API
        type = new ParameterTypeFile(FILE_PARAMETER_NAME,
                "The " + extension.toUpperCase() + " file to extract the table into", true, new String[]{extension});
        type.registerDependencyCondition(new AboveOperatorVersionCondition(this, VERSION_OLD_API) {{becomeMandatory=true;}});
        type.setExpert(false);
        types.add(type);


        // append vs create
        types.add(new ParameterTypeBoolean(APPEND_PARAMETER_NAME, "Append rows to the existing " + extension.toUpperCase() + " file", false, false));

        // Superclass parameters come after the Tableau-specific ones.
        types.addAll(super.getParameterTypes());
        return types;
    }

    @Override
    public OperatorVersion[] getIncompatibleVersionChanges() {
        // Declaring 7.2.0 as an incompatible change lets processes saved at or before it keep the
        // deprecated file parameter.
        return new OperatorVersion[] { VERSION_OLD_API };
    }
}
