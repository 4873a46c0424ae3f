/*
 * Runs an OML function through Compose once a Compose installation has been found, and reports
 * setup problems otherwise. Both doWork and showSetupProblems resolve the Compose path with
 * getComposeScriptPath. That path comes from the preference when the use-default checkbox is set,
 * and from the operator's own path parameter when it is not. They then build an INITIALIZE
 * ComposeProcessBuilder and ask ComposeSetupTester.INSTANCE whether Compose is installed.
 * getParameterTypes adds the checkbox, the path parameter and a hidden settings link on top of the
 * inherited parameters. showSetupProblems later shows or hides that link depending on the check.
 */
package com.solrevex.extension.composescripting.operator.scripting.compose;

import com.solrevex.extension.composescripting.operator.scripting.AbstractScriptingLanguageOperator;
import com.solrevex.extension.composescripting.operator.scripting.ScriptRunner;
import com.solrevex.extension.composescripting.parameter.ParameterTypeScriptingPath;
import com.solrevex.gui.properties.SettingsDialog;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeLinkButton;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.SystemInfoUtilities;

import java.awt.event.ActionEvent;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compose Scripting operator. Executes an OML function using Compose. The function can be
 * provided either via a parameter or has to be placed in the same directory as this file.
 *
 */
public class ComposeScriptingOperator extends AbstractScriptingLanguageOperator {

    /**
     * The link button and the quick fix both pass this tab name to SettingsDialog, so both open
     * the same preferences page.
     */
    private static final String PREFERENCES_TAB = "Altair_Compose";

    /**
     * Returned by getScriptParameterName as the key of the inline OML script parameter.
     */
    public static final String PARAMETER_SCRIPT = "OML_Script";
    private static final String PARAMETER_BUTTON = "connect_to_Altair_Compose";
    /**
     * When true, getComposeScriptPath reads the "solrevex.compose_scripting.path" preference
     * instead of PARAMETER_COMPOSE_EXECUTABLE. doWork and showSetupProblems also use it to choose
     * their error and quick fix.
     */
    private static final String PARAMETER_USE_DEFAULT_COMPOSE = "use_default_Compose_installation";
    private static final String PARAMETER_COMPOSE_EXECUTABLE = "Altair_Compose_installation_path";

    @Override
    protected String GetParameterScriptFileLabel() {
        return "OML_Function";
    }

    @Override
    protected String GetParameterScriptFileDescription() {
        return "The OML function to execute. The name of this file must match the OML function name.";
    }


    public boolean isInterrupted = false;

    /**
     * Kept so showSetupProblems can toggle its visibility. It stays null until getParameterTypes
     * has run, hence the null check there.
     */
    private ParameterType configurationLink;

    /**
     * Constructor
     *
     * @param description the operator description
     */
    public ComposeScriptingOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork() throws OperatorException {
        // The path is resolved before the installation check. An UndefinedParameterError from
        // getComposeScriptPath therefore leaves doWork before super.doWork is reached.
        ComposeProcessBuilder composeProcessBuilder = new ComposeProcessBuilder(ComposeProcessBuilder.ACTION_TYPE.INITIALIZE, getComposeScriptPath());

        if (ComposeSetupTester.INSTANCE.isComposeInstalled(composeProcessBuilder)) {
            super.doWork();
        } else {
            // The error key follows where the path came from: a preferences error when the
            // checkbox is set, otherwise an operator error naming the path parameter.
            if (getParameterAsBoolean(PARAMETER_USE_DEFAULT_COMPOSE)) {
                throw new UserError(this, "compose_scripting.setup_test.failure.preferences");
            } else {
                throw new UserError(this, "compose_scripting.setup_test.failure.operator", PARAMETER_COMPOSE_EXECUTABLE);
            }
        }
    }



    /**
     * Returns the name of the user-defined .OML file from the script file parameter.
     *
     * @return the name of the user-defined .OML file, or an empty string if the parameter is not defined
     */
    public String getUserDefinedOMLFile() {
        // Stays empty when the script file parameter is undefined, so callers get "" rather than
        // an exception.
        String userOmlDefinedFile = "";
        try {
            // get the name of the .OML file
            userOmlDefinedFile = getParameterAsString(PARAMETER_SCRIPT_FILE);
        } catch (UndefinedParameterError userError) {
            // fall back to an empty file name
        }
        return userOmlDefinedFile;
    }


    @Override
    protected ScriptRunner getScriptRunner() throws UndefinedParameterError {
        // The runner receives the inline script, this operator and the resolved Compose path.
        // Resolving the path may throw UndefinedParameterError to the caller.
        ScriptRunner runner = new ComposeScriptRunner(getScript(), this, getComposeScriptPath());
        runner.registerLogger(getLogger());
        return runner;
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeBoolean(PARAMETER_USE_DEFAULT_COMPOSE, I18N.getGUIMessage("gui.parameters.compose_scripting.preferences.use_default_Compose_installation"), true, true));

         // The default value is read from the preference when the parameter types are built. It
         // falls back to the per-OS install path in getComposeScriptPathFromPreference, so the
         // parameter never gets a null default.
         ParameterTypeScriptingPath binaries = new ParameterTypeScriptingPath(
            PARAMETER_COMPOSE_EXECUTABLE,
            I18N.getGUIMessage("gui.parameters.compose_scripting.preferences.compose_binary"),
                getComposeScriptPathFromPreference(),
                ComposeSetupTester.INSTANCE,
                false);

        binaries.setOptional(true);
        binaries.setExpert(true);
        // Makes the path parameter depend on the use-default checkbox with condition value false,
        // i.e. on the checkbox being unchecked.
        binaries.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_USE_DEFAULT_COMPOSE, true, false));
        types.add(binaries);

        configurationLink = new ParameterTypeLinkButton(PARAMETER_BUTTON, "Click on the link to configure your Altair Compose installation which is used to execute the .oml function.",
                new ResourceAction(true, "compose_scripting.open_settings") {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        new SettingsDialog(PREFERENCES_TAB).setVisible(true);
                    }
                });
        // Starts hidden. showSetupProblems reveals it only when Compose is not found while the
        // default installation is in use.
        configurationLink.setHidden(true);

        types.add(configurationLink);

        return types;
    }


    @Override
    protected String getScriptParameterName() {
        return PARAMETER_SCRIPT;
    }

    @Override
    protected String getScriptParameterDescription() {
        return "The Altair Compose (OML) function to execute.";
    }

    @Override
    protected TextType getScriptParameterTextType() {
        return TextType.R;
    }

    @Override
    protected String getScriptParameterTemplateScript() {
        // The template defines rm_main, which reads inputs from varargin and returns the cell
        // array outputs, one entry per port.
        return "% rm_main is a template OML function executed in Altair Compose.\n" +
                "% To execute an OML function, save it as <function name>.oml.\n" +
                "% For example, to execute function outputincompose, save the OML code in 'outputincompose.oml' and select this in the Input file parameter.\n" +
                "% The input arguments in the OML function must equal the number of input ports or can be none.\n" +
                "% Input arguments can be accessed using the syntax varargin{k}, where k corresponds to the one-based input port number.\n" +
                "% The output arguments must equal the number of output ports or can be none.\n" +
                "% Output arguments from the OML function can be accessed using the syntax outputs{k}, where k corresponds to the one-based output port number.\n" +
                "% 12182024\n\n" +
                "function outputs = rm_main (varargin)\n" +
                "  % Your code goes below. For example:\n" +
                "  printf('Executing [%s]', version) % Outputs from Altair Compose are in the Log View\n" +
                "  for k = 1:nargin\n" +
                "    class (varargin{k})             % Example for getting inputs\n" +
                "  end\n" +
                "  % Connect output port(s) to view results\n" +
                "  outputs{1} = rand(4);             % Example for setting outputs\n" +
                "end";

    }

    @Override
    protected String getScriptFileExtension() {
        // Given without a leading dot.
        return "oml";
    }


    @Override
    protected void showSetupProblems() {
        ComposeSetupTester tester = ComposeSetupTester.INSTANCE;
        // This is recomputed on every call, so once Compose is found again the link is hidden
        // again.
        boolean hideConfigurationLink = true;
        try {
            String composePath = getComposeScriptPath();
            ComposeProcessBuilder processBuilder = new ComposeProcessBuilder(ComposeProcessBuilder.ACTION_TYPE.INITIALIZE, composePath);

            if (!tester.isComposeInstalled(processBuilder)) {
                Object o;
                if (getParameterAsBoolean(PARAMETER_USE_DEFAULT_COMPOSE)) {
                    // With the checkbox set, the fix opens the Compose preferences tab. Otherwise
                    // the fix points at the path parameter, since that is where the path was read.
                    o = new AbstractQuickFix(1, true, "compose_scripting.configure") {
                        @Override
                        public void apply() {
                            new SettingsDialog(PREFERENCES_TAB).setVisible(true);
                        }
                    };
                    hideConfigurationLink = false;
                } else {
                    o = new ParameterSettingQuickFix(this, PARAMETER_COMPOSE_EXECUTABLE);
                }
                // The resolved composePath is passed as the message argument, so the error shows
                // the path that failed the check.
                SimpleProcessSetupError error = new SimpleProcessSetupError(
                        ProcessSetupError.Severity.ERROR, getPortOwner(),
                        Collections.singletonList((QuickFix) o),
                        "altair_compose.not_found", composePath);
                addError(error);
            }
        } catch (UndefinedParameterError undefinedParameterError) {
            // Reached when a path parameter is undefined. Both ways of supplying a path are
            // offered: setting the path directly or switching the checkbox.
            List<QuickFix> fixes = new ArrayList<>();
            fixes.add(new ParameterSettingQuickFix(this, PARAMETER_COMPOSE_EXECUTABLE));
            fixes.add(new ParameterSettingQuickFix(this, PARAMETER_USE_DEFAULT_COMPOSE));

            SimpleProcessSetupError error = new SimpleProcessSetupError(
                    ProcessSetupError.Severity.ERROR, getPortOwner(), fixes,
                    "altair_compose.path_not_defined", getName());
            addError(error);
        }

        // Guards against showSetupProblems running before getParameterTypes has created the link.
        if (configurationLink != null) {
            configurationLink.setHidden(hideConfigurationLink);
        }

    }



    /**
     * Retrieves the path to the Compose script.
     *
     * @return the path to the Compose script
     * @throws UndefinedParameterError if the parameter for the Compose script is not defined
     */
    public String getComposeScriptPath() throws UndefinedParameterError {
        // Both branches go through convertToAbsolutePath, so relative values from either source
        // are resolved the same way.
        if (getParameterAsBoolean(PARAMETER_USE_DEFAULT_COMPOSE)) {
            return convertToAbsolutePath(ParameterService.getParameterValue("solrevex.compose_scripting.path"));
        } else {
            return convertToAbsolutePath(getParameterAsString(PARAMETER_COMPOSE_EXECUTABLE));
        }
    }

    /**
     * Retrieves the path to the Compose script from the preferences.
     * Falls back to a default installation path if it cannot be determined.
     *
     * @return the path to the Compose script
     */
    public String getComposeScriptPathFromPreference () {
        String composeScriptPath = "";
        try {
            composeScriptPath = convertToAbsolutePath(ParameterService.getParameterValue("solrevex.compose_scripting.path"));
        } catch (UndefinedParameterError e) {
            // set a default value for Compose path if its undefined in preferences
            // as the parameter for binary path must not be null
            boolean isWindows = SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS;
            // This fallback is chosen per operating system, so the path parameter's default is
            // never null even without a preference.
            composeScriptPath =  isWindows? "C:/Program Files/Altair/2025" : "/usr/local/altair/2025";

        }
        return composeScriptPath;
    }


    /**
     * Absolute paths are returned as Path.toString renders them. Relative ones are resolved
     * through a ComposeProcessBuilder's getFullExecutablePath. For example, on Windows "C:/Program
     * Files/Altair/2025" is absolute and is returned with the platform separator.
     */
    private String convertToAbsolutePath(String path) throws UndefinedParameterError {
        try {
            Path p = Paths.get(path);
            if (p.isAbsolute()) {
                return p.toString();
            }
            ComposeProcessBuilder composeProcessBuilder = new ComposeProcessBuilder(ComposeProcessBuilder.ACTION_TYPE.INITIALIZE, path);
            return composeProcessBuilder.getFullExecutablePath();
        } catch (InvalidPathException e) {
            // Strings that cannot be parsed as a path are returned unchanged, so the later
            // installation check is what reports them.
            return path;
        }
    }
}
