package com.solrevex.extension.processdefined.operator;

import com.solrevex.extension.processdefined.ExtensionNameProvider;
import com.solrevex.extension.processdefined.util.RepositoryUtils;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.InvalidRepositoryEntryError;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.UserSetupError;
import com.solrevex.operator.io.RepositorySource;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryEntryNotFoundException;
import com.solrevex.repository.RepositoryEntryWrongTypeException;
import com.solrevex.repository.RepositoryException;

import java.util.Collections;
import java.util.List;

/**
 * Retrieves an {@link com.solrevex.operator.IOObject} from the hidden repository of a custom extension.
 **/
public class CustomRetrieve extends RepositorySource {

    /**
     * Key for the parameter attribute in the operator description
     */
    public static final String PARAMETER_NAME = "object_name";

    /**
     * Key for the parameter attribute in the operator description
     */
    public static final String PARAMETER_EXTENSION_NAME = "extension_name";

    /**
     * Create a new Retrieve operator with the supplied description.
     *
     * @param description The description of the operator
     */
    public CustomRetrieve(OperatorDescription description) {
        super(description);
    }

    /**
     * Retrieve subclass, override precheck thread to check for actual repository instead
     *
     * @return a precheck thread that checks the entry and refreshes the meta data
     */
    protected ProgressThread getPrecheckThread() {

        // Checks the entry in the extension's hidden repository instead of the repository_entry
        // parameter, and refreshes meta data only when its state changes.
        ProgressThread precheckThread = new ProgressThread("RepositorySource.precheck_metadata", false,
                getName()) {

            @Override
            public void run() {
                // Declared before the try so the RepositoryException branch can tell which
                // parameters were read and what state was seen.
                String repoLocationParam = null, extensionParam = null;
                boolean wasBrokenBefore = false;
                String unreplacedParameter = null;
                try {
                    repoLocationParam = getParameter(PARAMETER_NAME);
                    extensionParam = getParameter(PARAMETER_EXTENSION_NAME);
                    // Raw stored value of object_name. It is what gets written back below, so the
                    // stored text is kept rather than the value from getParameter.
                    unreplacedParameter = getParameters().getParameter(PARAMETER_NAME);
                    // Meta data counts as broken when none is cached or only the generic IOObject
                    // class is known.
                    wasBrokenBefore = getCachedMetaData() == null || IOObject.class.equals(getCachedMetaData().getObjectClass());
                    checkCancelled();
                    IOObjectEntry entry = getRepositoryEntry();
                    entry.retrieveMetaData();
                    checkCancelled();
                    // A successful lookup triggers a transform only if the meta data was broken
                    // before. Otherwise nothing changes and no transform runs.
                    if (wasBrokenBefore) {
                        setParameter(PARAMETER_NAME, unreplacedParameter);
                        transformMetaData();
                    }
                } catch (RepositoryException e) {
                    checkCancelled();

                    // A failed lookup triggers a transform only if the meta data was valid before,
                    // so stale meta data is replaced. Meta data that is already broken stays as
                    // is.
                    if (!wasBrokenBefore) {

                        // Both parameters must have been read before the failure; otherwise
                        // nothing is written back.
                        if (repoLocationParam != null && extensionParam != null) {
                            setParameter(PARAMETER_NAME, unreplacedParameter);
                            transformMetaData();
                        }

                    }
                } catch (UserError e) {
                    // illegal parameter value; handled when the meta data is updated
                }
            }
        };
        precheckThread.addDependency("AbstractReader.transform_metadata");
        precheckThread.setIndeterminate(true);
        return precheckThread;
    }

    /**
     * Retrieve subclass, use different message on invalid RepositoryLocation
     *
     * @return a more fitting user setup exception
     */
    protected UserSetupError handleSetupError(RepositoryException e) throws UserError {
        // Not-found and wrong-type errors get an invalid-entry warning with a quick fix for
        // object_name. Every other repository error gets a generic access warning.
        if (e instanceof RepositoryEntryNotFoundException || e instanceof RepositoryEntryWrongTypeException) {
            return new UserSetupError(this,
                    new InvalidRepositoryEntryError(ProcessSetupError.Severity.WARNING, getPortOwner(),
                            PARAMETER_NAME,
                            Collections.singletonList(new ParameterSettingQuickFix(this, PARAMETER_NAME)),
                            REPO_ERROR_KEYS.get(e.getClass()), getParameter(PARAMETER_NAME), e.getMessage()));
        } else {
            return new UserSetupError(this,
                    new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
                            "repository_access_error", getParameter(PARAMETER_NAME),
                            e.getMessage()));
        }
    }


    /**
     * Reads the object named by the object name parameter.
     *
     * @throws OperatorException if reading the object fails
     */
    @Override
    public IOObject read() throws OperatorException {
        // the hidden repository_entry parameter takes the object name
        setParameter("repository_entry", getParameter(PARAMETER_NAME));
        return super.read();
    }

    /**
     * @return The entry this operator is referring to
     * @throws RepositoryException if the entry cannot be found
     * @throws UserError if no extension name is set
     */
    protected IOObjectEntry getRepositoryEntry() throws RepositoryException, UserError {
        String extensionName = getParameter(PARAMETER_EXTENSION_NAME);
        String location = getParameter(PARAMETER_NAME);
        // An empty or unset extension name is reported as error 205 before any repository is
        // touched.
        if (extensionName == null || extensionName.isEmpty()) {
            throw new UserError(this, 205, PARAMETER_EXTENSION_NAME, "");
        }
        Repository repository = RepositoryUtils.hiddenRepoForExtension(extensionName);
        IOObjectEntry ioObjectEntry = (IOObjectEntry) repository.locateData(location, IOObjectEntry.class, true);
        // A null lookup result becomes a RepositoryException, so a missing entry takes the same
        // path as other repository failures.
        if (ioObjectEntry == null) {
            throw new RepositoryException("Entry not found");
        }
        return ioObjectEntry;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        for (ParameterType type : types) {
            // The inherited repository_entry parameter is hidden because read() fills it from
            // object_name. The loop stops at the first match.
            if ("repository_entry".equals(type.getKey())) {
                type.setHidden(true);
                break;
            }
        }
        ParameterTypeSuggestion suggestion = new ParameterTypeSuggestion(PARAMETER_EXTENSION_NAME,
                "The custom extension to retrieve from.",
                ExtensionNameProvider.INSTANCE,
                false);
        suggestion.setExpert(false);
        types.add(suggestion);

        ParameterTypeString type = new ParameterTypeString(PARAMETER_NAME, "The name of the IOObject to retrieve.", false);
        type.setExpert(false);
        types.add(type);
        return types;
    }
}
