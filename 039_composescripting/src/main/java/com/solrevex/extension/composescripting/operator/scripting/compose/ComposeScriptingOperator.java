/*
 * Runs OML functions through the Compose batch script as a scripting operator. A boolean parameter
 * picks where the installation folder comes from: the global preference or an operator parameter.
 * getComposeScriptPath turns that choice into a path string, which getProcessBuilder and
 * getScriptRunner pass on to ComposeProcessBuilder and ComposeScriptRunner. doWork asks the shared
 * ComposeSetupTester whether the built executable name looks like the batch script before running
 * anything. showSetupProblems runs the same check at design time, adds setup errors with quick
 * fixes, and shows or hides the settings link created in getParameterTypes.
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
 * The operator executes OML functions.
 *
 */
public class ComposeScriptingOperator extends AbstractScriptingLanguageOperator {

   /**
    * Appended as the last comment line of the template script returned by
    * getScriptParameterTemplateScript.
    */
   private static final String TIMESTAMP_STRING = "20240702_1";
   /**
    * Passed to SettingsDialog so the preferences dialog opens on the Compose tab, both from the
    * link button and from the quick fix.
    */
   private static final String PREFERENCES_TAB = "Altair_Compose";
    public static final String PARAMETER_SCRIPT = "OML_Script";
   private static final String PARAMETER_BUTTON = "connect_to_Altair_Compose";
   /**
    * When this is true, the path comes from the global preference
    * "solrevex.compose_scripting.path"; when false, it comes from the operator's own path
    * parameter below.
    */
   private static final String PARAMETER_USE_DEFAULT_COMPOSE = "use_default_Compose_installation";
   private static final String PARAMETER_COMPOSE_EXECUTABLE = "Altair_Compose_installation_path";

   @Override
   protected String GetParameterScriptFileLabel()
   {
        return "OML_Function";
   }

   @Override
   protected String GetParameterScriptFileDescription() {
        return "The OML function to execute. The name of this file must match the OML function name.";
   }

   /**
     * Create a new ComposeScriptingOperator object.
     *
     * @param description
     *            the operator description
     */
   public ComposeScriptingOperator(OperatorDescription description) {
        super(description);
   }

   /**
    * Set only inside getParameterTypes, so it stays null until the parameter types have been
    * built; showSetupProblems checks for that before toggling it.
    */
   private ParameterType configurationLink;

   @Override
   public void doWork() throws OperatorException {
        // The check only matches the executable name that ComposeProcessBuilder derives from the
        // installation folder; it does not start a process.
        if (ComposeSetupTester.INSTANCE.isComposeInstalled(getProcessBuilder())) {
            super.doWork();
        } else {
            // The error key depends on where the path came from, so the message points the user
            // either to the preferences or to this operator's path parameter.
            if (getParameterAsBoolean(PARAMETER_USE_DEFAULT_COMPOSE)) {
                throw new UserError(this, "compose_scripting.setup_test.failure.preferences");
            } else {
                throw new UserError(this, "compose_scripting.setup_test.failure.operator", PARAMETER_COMPOSE_EXECUTABLE);
            }
        }
   }


   /**
     * Return the OML filename specified by the user.
     *
     * @return the OML filename, or an empty string if not set
     */
   public String getUserDefinedOMLFile() {
       // PARAMETER_SCRIPT_FILE is inherited from the superclass; an undefined parameter is turned
       // into an empty string instead of an exception.
       try {
           return getParameterAsString(PARAMETER_SCRIPT_FILE);
       } catch (UndefinedParameterError userError) {
           return "";
       }
   }

   @Override
   protected ScriptRunner getScriptRunner() throws UndefinedParameterError {
        // A new runner is built on every call, from the current script text, this operator and the
        // freshly resolved installation path. An undefined path parameter surfaces here as
        // UndefinedParameterError.
        ScriptRunner runner = new ComposeScriptRunner(getScript(), this, getComposeScriptPath());
        runner.registerLogger(getLogger());
        return runner;
   }

   @Override
   public List<ParameterType> getParameterTypes() {
        // Parameters are appended after the inherited ones, so their order here is the order in
        // which they are added to the superclass list.
        List<ParameterType> types = super.getParameterTypes();
        types.add(
               new ParameterTypeBoolean(
                       PARAMETER_USE_DEFAULT_COMPOSE,
                       I18N.getGUIMessage("gui.parameters.compose_scripting.preferences." + PARAMETER_USE_DEFAULT_COMPOSE),
                   true,
                   true));

       // The default is computed from the preference each time the types are built, so it reflects
       // the preference at that moment rather than a fixed value.
       ParameterTypeScriptingPath binaries = new ParameterTypeScriptingPath(
               PARAMETER_COMPOSE_EXECUTABLE, I18N.getGUIMessage("gui.parameters.compose_scripting.preferences.compose_binary"),
               getComposeScriptPathFromPreference(), ComposeSetupTester.INSTANCE, false);
       binaries.setOptional(true);
       binaries.setExpert(true);

       // Ties the path parameter to the boolean through a BooleanParameterCondition;
       // getComposeScriptPath reads this path only when the boolean is false.
       binaries.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(),
               PARAMETER_USE_DEFAULT_COMPOSE, true, false));
       types.add(binaries);

       configurationLink = new ParameterTypeLinkButton(PARAMETER_BUTTON, "Click on the link to configure your Altair Compose installation which is used to execute the .oml function.",
                   new ResourceAction(true, "compose_scripting.open_settings") {

                       private static final long serialVersionUID = 1L;

                       @Override
                       public void actionPerformed(ActionEvent e) {
                           new SettingsDialog(PREFERENCES_TAB).setVisible(true);
                       }
                   });
       // Starts hidden; only showSetupProblems reveals it, when the default installation is in use
       // and its executable name fails the check.
       configurationLink.setHidden(true);
       types.add(configurationLink);

       return types;
   }

    protected ComposeProcessBuilder getProcessBuilder(String... arguments) throws UndefinedParameterError
    {
        // The resolved path is treated as an installation folder. ComposeProcessBuilder looks for
        // a subfolder whose name starts with "Compose" and builds the batch script path inside it.
        // If no such folder exists, the executable name is empty and isComposeInstalled returns
        // false.
        return new ComposeProcessBuilder(getComposeScriptPath(), arguments);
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
    protected String getScriptParameterTemplateScript()
    {
        return "% rm_main is a template OML function executed in Altair Compose.\n"
                +"% To execute an OML function, save it as <function name>.oml.\n"
                +"% For example, to execute function outputincompose, save the OML code in 'outputincompose.oml' and select this in the Input file parameter.\n"
                +"% The input arguments in the OML function must equal the number of input ports or can be none.\n"
                +"% Input arguments can be accessed using the syntax varargin{k}, where k corresponds to the one-based input port number.\n"
                +"% The output arguments must equal the number of output ports or can be none.\n"
                +"% Output arguments from the OML function can be accessed using the syntax outputs{k}, where k corresponds to the one-based output port number.\n"
                +"% " + TIMESTAMP_STRING + "\n\n"

                +"function outputs = rm_main (varargin)\n"
                +"  % Your code goes below. For example:\n"
                +"  printf('Executing [%s]', version) % Outputs from Altair Compose are in the Log View\n"
                +"  for k = 1:nargin\n"
                +"    class (varargin{k})             % Example for getting inputs\n"
                +"  end\n"
                +"  % Connect output port(s) to view results\n"
                +"  outputs{1} = rand(4);             % Example for setting outputs\n"
                +"end";
    }

   @Override
   protected String getScriptFileExtension() {
        return "oml";
   }

   @Override
   protected void showSetupProblems() {
        ComposeSetupTester tester = ComposeSetupTester.INSTANCE;
        // Defaults to hiding the link, so every pass that does not reach the default-installation
        // branch hides it again.
        boolean hideConfigurationLink = true;
        try {
            String composePath = getComposeScriptPath();
            // composePath is read first so the error message can name the path that failed the
            // check.
            if (!tester.isComposeInstalled(getProcessBuilder())) {
                QuickFix fix;
                // With the default installation, the fix opens the preferences tab and the link is
                // shown. Otherwise, the fix points straight at the operator's path parameter.
                if (getParameterAsBoolean(PARAMETER_USE_DEFAULT_COMPOSE)) {
                fix = new AbstractQuickFix(1, true, "compose_scripting.configure") {

                    @Override
                    public void apply() {
                        new SettingsDialog(PREFERENCES_TAB).setVisible(true);
                    }
                };
                hideConfigurationLink = false;
                } else {
                    fix = new ParameterSettingQuickFix(this, PARAMETER_COMPOSE_EXECUTABLE);
                }
                SimpleProcessSetupError error = new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
                        getPortOwner(), Collections.singletonList(fix), "altair_compose.not_found", composePath);
                addError(error);
            }
        } catch (UndefinedParameterError undefinedParameterError) {
            // If the path cannot even be read, both parameters are offered as fixes, because
            // either setting could supply a usable path.
            List<QuickFix> fixes = new ArrayList<>();
            fixes.add(new ParameterSettingQuickFix(this, PARAMETER_COMPOSE_EXECUTABLE));
            fixes.add(new ParameterSettingQuickFix(this, PARAMETER_USE_DEFAULT_COMPOSE));
            SimpleProcessSetupError error = new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
                    getPortOwner(), fixes, "altair_compose.path_not_defined", getName());
            addError(error);
        }
        if (configurationLink != null) {
            configurationLink.setHidden(hideConfigurationLink);
        }
   }

    /**
     * Get the currently used Compose Script path depending on the current state of the operator's parameters.
     *
     * @return the current Compose Script path, absolute if set
     * @throws UndefinedParameterError
     */
    public String getComposeScriptPath() throws UndefinedParameterError {
        // Both branches go through convertToAbsolutePath, so a relative value is resolved the same
        // way whichever source it comes from.
        if (getParameterAsBoolean(PARAMETER_USE_DEFAULT_COMPOSE)) {
            return convertToAbsolutePath(ParameterService.getParameterValue("solrevex.compose_scripting.path"));
        } else {
            return convertToAbsolutePath(getParameterAsString(PARAMETER_COMPOSE_EXECUTABLE));
        }
    }

    /**
     * Used as the default for the path parameter. Unlike getComposeScriptPath, it never throws:
     * when the preference is undefined, it returns an OS-specific default folder without
     * converting it.
     */
    public String getComposeScriptPathFromPreference() {
        try {
           return convertToAbsolutePath(ParameterService.getParameterValue("solrevex.compose_scripting.path"));
        }
        catch (UndefinedParameterError e) {
            boolean isWindows = SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS;
            return isWindows ? "C:/Program Files/Altair/2024" : "/usr/local/altair/2024.7309_20240414_2300/altair/Compose2024.7309";
        }
   }

   /**
     * Converts a path to absolute.  If the path is relative, it is resolved
     * against the directory on the PATH containing the Compose executable.
     * If the path cannot be resolved, it is returned unchanged.
     *
     * @return The absolute path
     * @throws UndefinedParameterError
     */
   private String convertToAbsolutePath(String path) throws UndefinedParameterError {
        try {
            // Paths.get can itself throw InvalidPathException for a malformed string, which the
            // catch below also covers.
            Path p = Paths.get(path);
            if (p.isAbsolute()) {
                   return p.toString();
            } else {
                // The relative string is passed as an installation path to a throwaway builder.
                // For example, a relative value with no "Compose" subfolder gives an empty
                // executable name. No PATH entry matches an empty name, so getFullExecutablePath
                // throws InvalidPathException and the caught value is returned as it was given.
                ComposeProcessBuilder pb = new ComposeProcessBuilder(path);
                return pb.getFullExecutablePath();
            }
        } catch (InvalidPathException e) {
            return path;
        }
    }

}
