package com.solrevex.extension.processdefined;

import com.solrevex.SolreVex;
import com.solrevex.extension.processdefined.operator.CustomOperatorDescription;
import com.solrevex.extension.processdefined.operator.ProcessDefinedOperator;
import com.solrevex.extension.processdefined.operator.ProcessDefinedOperatorDocBundle;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang.WordUtils;
import org.xml.sax.SAXException;

/**
 * Methods for registering single Process Defined Operators.
 *
 */
public final class ProcessDefinedOperators {

    public static final String CONTENTS_FILE = "CONTENTS";

    private static final String PROCESS_OPERATORS_FOLDER = "process_operators/";
    private static final String PROCESS_DEFINED_OPERATOR_POSTFIX = "ProcessDefinedOperator";

    private ProcessDefinedOperators() {
        // The constructor always throws, so the class cannot be instantiated, even by reflection.
        throw new AssertionError();
    }


    /**
     * Registers all operators listed in {@link #CONTENTS_FILE} with the operator service. The
     * registration itself happens in a startup hook.
     *
     * @param pluginInitClass the class which is used to load the resources
     */
    public static void registerAll(Class<?> pluginInitClass) {
        // Names are read immediately. If CONTENTS cannot be read or has an unknown entry type, the
        // failure is logged and no startup hook is added.
        try {
            // get all names for process defined operators
            List<String> names = getNames(pluginInitClass);

            // Registration waits until SolreVex runs its startup hooks.
            SolreVex.addStartupHook(() -> {

                // get the information for the plug-in
                Plugin plugin = Plugin.getPluginForClass(pluginInitClass);
                String extensionKey = plugin.getPrefix();
                String extensionKeyCamelCase = toCamelCase(extensionKey);

                // registering the operators needs privileged access
                try {
                    // Checked exceptions from the action arrive wrapped in
                    // PrivilegedActionException. Unchecked ones pass through unwrapped.
                    AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                        registerForAll(names, plugin, extensionKey, extensionKeyCamelCase);
                        return null;
                    });
                } catch (PrivilegedActionException e1) {
                    LogService.getRoot().log(Level.WARNING, "Not allowed to register custom operators", e1);
                }

            });
        } catch (RepositoryException e) {
            LogService.getRoot().log(Level.WARNING, "Failed to load custom operators", e);
        }

    }

    /**
     * @param names         containing the operator names
     * @param plugin the plugin
     * @param extensionKey                  the extension key
     * @param extensionKeyCamelCase         the extension key in capital Camel case
     */
    private static void registerForAll(List<String> names, Plugin plugin, String extensionKey, String extensionKeyCamelCase) {
        for (String name : names) {
            // A failing operator is logged and skipped, so the others still register.
            try {
                register(extensionKeyCamelCase + name + PROCESS_DEFINED_OPERATOR_POSTFIX, name, extensionKey, plugin);
            } catch (OperatorCreationException e) {
                LogService.getRoot().log(Level.WARNING, "Failed to register custom operator " + name, e);
            }
        }
    }

    /**
     * Registers a single process-defined operator with the operator service.
     *
     * @param fullName      the full name of the process-defined operator, consisting of the camel
     *                      case extension key, the short name and
     *                      {@value #PROCESS_DEFINED_OPERATOR_POSTFIX}
     * @param shortName     the short name of the process-defined operator as listed in
     *                      {@link #CONTENTS_FILE}
     * @param extension     the extension key
     * @param plugin  the plugin
     * @throws OperatorCreationException if the operator creation fails
     */
    private static void register(String fullName, String shortName, String extension, Plugin plugin)
            throws OperatorCreationException {

        // fullName is the camel-case key plus the short name plus the postfix, so the key is the
        // short name in snake case. For example, "LinearRegression" gives "linear_regression".
        String key = createKey(fullName, extension);
        CustomOperatorTemplate template = null;
        try (InputStream resourceInputStream = getResourceStream(shortName, plugin)) {
            template = new CustomOperatorTemplate(resourceInputStream);
        } catch (IOException | SAXException e) {
            LogService.getRoot().log(Level.WARNING, "Failed to retrieve definition of custom operator " + shortName, e);
            // A missing or unparsable definition is logged, and that operator stays unregistered.
            return;
        }
        ProcessDefinedOperatorDocBundle bundle = new ProcessDefinedOperatorDocBundle(key, template);
        // Uses the same default icon as the CustomOperatorTemplate field.
        String iconName = template.getIcon() == null ? "painters_palette.png" : template.getIcon();

        // Operators are grouped under "extensions." followed by the plugin name.
        OperatorService.registerOperator(new CustomOperatorDescription("extensions." + plugin.getName(), key,
                ProcessDefinedOperator.class, null, iconName, plugin, bundle, shortName), null);
    }



    /**
     * Gets a stream to the RESOURCE with the given NAME. The full resource name will be
     * constructed by pre-pending the name with {@link #PROCESS_OPERATORS_FOLDER}. The stream
     * needs to be closed by the caller.
     *
     * @param name                        the name of the resource
     * @param plugin                      the plugin to use for resource loading
     * @return the input stream, not {@code null}. The stream should be closed by the caller.
     * @throws IOException if there is no resource with this name in the given plugin
     * @see #getResourceStreamFullName(Plugin, String)
     */
    public static InputStream getResourceStream(String name, Plugin plugin) throws IOException {
        String nameWithExtension = name + ".cusop";
        return getResourceStreamFullName(plugin, PROCESS_OPERATORS_FOLDER + nameWithExtension);
    }

    /**
     * Gets a stream to the RESOURCE with the given full NAME in the given plugin. The name needs to
     * include the folder and the extension. The stream needs to be closed by the caller.
     *
     * @param plugin                      the plugin to use for resource loading
     * @param nameWithExtensionAndFolder  the full name of the resource to load, including the
     *                                    extension
     * @return the input stream, not {@code null}. The stream should be closed by the caller.
     * @throws IOException if there is no resource with this name in the given plugin
     */
    public static InputStream getResourceStreamFullName(Plugin plugin, String nameWithExtensionAndFolder)
            throws IOException {
        // For example, "process_operators/Foo.cusop" is looked up as
        // "com/solrevex/extension/resources/process_operators/Foo.cusop" in the plugin's class
        // loader.
        String fullPath = "com/solrevex/extension/resources/" + nameWithExtensionAndFolder;
        URL resourceURL = plugin.getClassLoader().getResource(fullPath);
        if (resourceURL == null) {
            throw new IOException("Missing resource " + fullPath);
        } else {
            return resourceURL.openStream();
        }
    }

    /**
     * Creates the key for the custom process-defined operator.
     * <p>
     * The variable name is derived from the full name by removing the prefix extension key in
     * camel case and the postfix {@value #PROCESS_DEFINED_OPERATOR_POSTFIX}. The key is this
     * variable name converted to snake case.
     * <p>
     * For example, given the extension key {@code math} and a full name {@code
     * MathLinearRegressionProcessDefinedOperator}, the key is generated in the following way:
     * <ul>
     * <li>{@code LinearRegression} is the variable name</li>
     * <li>{@code linear_regression} is the variable name in snake case</li>
     * </ul>
     *
     * @param name      the full name
     * @param extension the extension key
     * @return the key
     */
    private static String createKey(String name, String extension) {
        String variableNamePart = getVariableName(name, extension);
        return toSnakeCase(variableNamePart);
    }

    public static String toSnakeCase(String name) {
        // Spaces become underscores, and a doubled underscore is collapsed. For example, "Linear
        // Regression" becomes "Linear _Regression", then "Linear__Regression", then
        // "linear_regression".
        return name.replaceAll("(.)(\\p{Upper})", "$1_$2")
                .replace(" ", "_")
                .replace("__", "_")
                .toLowerCase();
    }

    /**
     * @param name      the full name of the operator
     * @param extension the extension key
     * @return the short name in camel case
     */
    private static String getVariableName(String name, String extension) {
        String prefix = toCamelCase(extension);
        // Assumes the name starts with the camel-case prefix and contains the postfix; otherwise
        // substring throws. lastIndexOf picks the appended postfix even if the short name contains
        // the same word.
        name = name.substring(prefix.length());
        return name.substring(0, name.lastIndexOf(PROCESS_DEFINED_OPERATOR_POSTFIX));
    }

    /**
     * @param snakeCase the text to be formatted
     * @return the text in camel case
     */
    private static String toCamelCase(String snakeCase) {
        // Capitalizes each underscore-separated word and lower-cases the rest, so "my_ext" becomes
        // "MyExt".
        return WordUtils.capitalizeFully(snakeCase, new char[]{'_'}).replace("_", "");
    }

    /**
     * Loads all lines from {@link #CONTENTS_FILE} and extracts the names as sections between a
     * leading type (e.g. "ENTRY" or "FOLDER") and a(n optional) extension.
     * <p>
     * Empty lines and lines without a space are skipped, as are "FOLDER" lines. Lines of unknown
     * type will lead to an exception.
     *
     * @return a list with all operator names, which are derived from the content; never {@code null}
     * @throws RepositoryException if the loading of the contents lines fails or if a line of
     *                             unknown type appears; the exception is chained with {@link Exception}
     */
    private static List<String> getNames(Class<?> pluginInitClass) throws RepositoryException {
        Plugin plugin = Plugin.getPluginForClass(pluginInitClass);
        try (InputStream in = getResourceStreamFullName(plugin, PROCESS_OPERATORS_FOLDER + CONTENTS_FILE);
             InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Trimming each line below also strips the trailing carriage return of CRLF files.
            String[] lines = Tools.readTextFile(reader).split("\n");
            List<String> names = new ArrayList<>();
            for (String line : lines) {
                line = line.trim();
                int space = line.indexOf(' ');
                // Lines without a space are skipped, including a bare "ENTRY".
                if (!line.isEmpty() && space != -1) {
                    // The name is everything after the first space, so it may itself contain
                    // spaces.
                    String name = line.substring(space + 1).trim();
                    String errorSource = null;
                    // do nothing for FOLDER, for ENTRY add this to the names, otherwise handle as exception
                    if (line.startsWith("FOLDER ")) {
                        continue;
                    } else if (line.startsWith("ENTRY")) {
                        // Only the last dot-suffix is cut, so "a.b.cusop" becomes "a.b". A name
                        // without a dot is kept whole.
                        int suffixStart = name.lastIndexOf('.');
                        String nameWOExt = name;
                        if (suffixStart >= 0) {
                            nameWOExt = name.substring(0, suffixStart);
                        }
                        names.add(nameWOExt);
                    } else {
                        errorSource = line;
                    }
                    if (errorSource != null) {
                        throw new IOException("Illegal entry type in CONTENTS for plugin '" + plugin.getName()
                                + "': " + errorSource);
                    }
                }
            }
            return names;
        } catch (Exception e) {
            throw new RepositoryException(
                    "Error reading contents of " + CONTENTS_FILE + " for plugin " + plugin.getName() + ": " + e, e);
        }
    }
}
