/*
 * Sets up the extension in SolreVex Studio. The static initializer verifies the jar signatures and
 * looks up an optional thread-local switch by reflection. initPlugin registers the dictionary
 * connection handler, the cache size setting, the data structure dependency and startup hooks, and
 * may hide this extension's operators. initGui adds menu actions, the dictionary GUI provider, an
 * operator context action and a cell editor. The dataStructurePresent flag is shared state:
 * checkAndRegisterDataStructure sets it and isDataStructurePresent reports it to other classes.
 */
package com.solrevex.extension;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.actions.OpenInnerProcessAction;
import com.solrevex.extension.processdefined.cloud.MetadataResolverRegistration;
import com.solrevex.extension.processdefined.dictionary.connection.DictionaryHandler;
import com.solrevex.extension.processdefined.dictionary.connection.gui.DictionaryGUIProvider;
import com.solrevex.extension.processdefined.operator.OpenableCustomOperator;
import com.solrevex.extension.processdefined.parameter.EnumerationAndRefreshValueCellEditor;
import com.solrevex.extension.processdefined.parameter.ParameterTypeEnumerationAndRefresh;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.actions.OperatorActionContext;
import com.solrevex.gui.actions.OperatorActionFactory;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.io.process.GUIProcessXMLFilter;
import com.solrevex.io.process.XMLTools;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.plugin.Plugin;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Initializes the extension for SolreVex Studio.
 */
public final class PluginInitProcessDefinedOperators {

	public static final String EXTENSION_ID = "process_defined_operators";

	public static final String FULL_EXTENSION_ID = "rmx_process_defined_operators";

	/**
	 * Maximal size of the cache for process-defined operators.
	 */
	public static final String PARAMETER_CACHE_SIZE = "solrevex.custom_operators.cache_size";

	/**
	 * Switch that prevents the {@link GUIProcessXMLFilter} from running the normal operation.
	 * <p/>
	 * In case the filter does not provide such a switch the field will be null.
	 */
	public static final ThreadLocal<Boolean> PROCESS_WITHOUT_GUI_SWITCH;

	/**
	 * checkAndRegisterDataStructure accepts data structure plugin versions at or above this one,
	 * so 0.6.0 passes and 0.5.3 does not.
	 */
	private static final VersionNumber MINIMUM_DATA_STRUCTURE_VERSION = new VersionNumber(0, 5, 999);
	public static final String CUSTOM_OPERATOR_CREATOR_EXTENSION_KEY = "rmx_custom_operator_creator";

	/**
	 * Starts false and is only ever set to true, so a later failed check keeps an earlier success.
	 */
	private static boolean dataStructurePresent = false;

	static {
		// verify the jars before anything else
		try {
			// Verification runs in the static initializer, so a GeneralSecurityException makes
			// class initialization fail and none of the init methods can run.
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitProfessional.class, PluginInitProcessDefinedOperators.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}

		ThreadLocal<Boolean> ignoreSwitch;
		try {
			// The field is read by reflection so this class still loads when GUIProcessXMLFilter
			// has no IGNORE_FILTERS field. A missing or inaccessible field, or a value that is not
			// a ThreadLocal, leaves the switch null, so callers must check it for null.
			Object ignoreFilters = GUIProcessXMLFilter.class.getDeclaredField("IGNORE_FILTERS").get(null);
			if (ignoreFilters instanceof ThreadLocal) {
				ignoreSwitch = (ThreadLocal<Boolean>) ignoreFilters;
			} else {
				ignoreSwitch = null;
			}

		} catch (NoSuchFieldException | IllegalAccessException e) {
			ignoreSwitch = null;
		}
		PROCESS_WITHOUT_GUI_SWITCH = ignoreSwitch;
	}

	private PluginInitProcessDefinedOperators() {
		// utility class
	}

	public static void initPlugin() {
		ConnectionHandlerRegistry.getInstance().registerHandler(DictionaryHandler.INSTANCE);

		// The setting accepts values from 0 to Integer.MAX_VALUE and defaults to 20.
		ParameterService.registerParameter(new ParameterTypeInt(PARAMETER_CACHE_SIZE, "", 0, Integer.MAX_VALUE, 20));

		// The startup hook added next repeats this check only if this call found no data
		// structure.
		checkAndRegisterDataStructure();
		ProcessDefinedOperators.addStartupHook();

		if (SolreVex.getVersion().isAbove(new VersionNumber(200, 6, 0))) {
			MetadataResolverRegistration.register();
		}

		// hide the operators of this extension if the custom operator creator is not installed
		if (Plugin.getPluginByExtensionId(CUSTOM_OPERATOR_CREATOR_EXTENSION_KEY) == null
				&& ((SolreVex.getVersion().isAbove(new VersionNumber(11, 1, 1)) && !SolreVex.getVersion().isAbove(new VersionNumber(200, 0, 0)))
				|| SolreVex.getVersion().isAbove(new VersionNumber(211, 0, 99)))) {
			// Operators are hidden only when the creator extension is missing and the version is
			// above 11.1.1 but not above 200.0.0, or is above 211.0.99. For example, 12.0.0 and
			// 212.0.0 hide them, while 200.5.0 does not.
			try {
				// CategoryManager is resolved by reflection, so on releases without it the
				// exception is caught below and the operators stay visible.
				Class<?> categoryManager = Class.forName("com.solrevex.operator.categorization.CategoryManager");
				Method addMethod = categoryManager.getMethod("addOperatorToCategory", String.class, String.class);

				Plugin thisPlugin = Plugin.getPluginByExtensionId(FULL_EXTENSION_ID);
				String pluginResourceOperators = thisPlugin.getPluginResourceOperators();
				try (InputStream operatorsXMLStream = thisPlugin.getClassLoader().getResourceAsStream(pluginResourceOperators)) {
					Document parsed = XMLTools.parse(operatorsXMLStream);
					NodeList keys = parsed.getElementsByTagName("key");
					for (int i = 0; i < keys.getLength(); i++) {
						// Each trimmed key element is prefixed with EXTENSION_ID and a colon to
						// form the full operator key, so key foo becomes
						// process_defined_operators:foo before it is moved to the hidden category.
						String opKey = keys.item(i).getTextContent().trim();
						addMethod.invoke(null, EXTENSION_ID + ':' + opKey, "hidden");
					}
				}
			} catch (Exception e) {
				// Any exception, such as a missing plugin, is only logged at FINER and leaves the
				// operators visible.
				LogService.getRoot().log(Level.FINER, "Could not hide operators", e);
			}
		}
	}

	public static void initGui(final MainFrame mainframe) {
		// When the creator extension is absent, one download action is added to both the File and
		// Extensions menus; the marketplace namespace is the key without its rmx_ prefix.
		if (Plugin.getPluginByExtensionId("rmx_custom_operator_creator") == null) {
			ResourceAction installAction = SwingTools.createMarketplaceDownloadActionForNamespace("process_defined_operators.install_creator", "rmx_custom_operator_creator".replace("rmx_", ""));
			mainframe.getFileMenu().add(installAction);
			mainframe.getExtensionsMenu().add(installAction);
		}

		// register dictionary GUI provider
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new DictionaryGUIProvider(), DictionaryHandler.INSTANCE.getType());

		Actions actions = mainframe.getActions();
		ResourceAction openInnerProcessAction = new OpenInnerProcessAction(actions);
		// The factory offers the open-inner-process entry only when exactly one operator is
		// selected, it is an OpenableCustomOperator, and it is not hidden. With zero or several
		// selected operators it returns an empty list.
		actions.register(new OperatorActionFactory() {

			// This entry is built once per factory and returned for every matching context.
			private final OperatorActionFactory.ResourceEntry openProcess = new OperatorActionFactory.ResourceEntry(openInnerProcessAction);

			@Override
			public List<OperatorActionFactory.ResourceEntry> create(OperatorActionContext context) {
				List<Operator> selectedOperators = context.getOperators();
				if (selectedOperators.size() != 1) {
					return Collections.emptyList();
				}
				if (selectedOperators.get(0) instanceof OpenableCustomOperator && !((OpenableCustomOperator) selectedOperators.get(0)).isHidden()) {
					return Collections.singletonList(openProcess);
				}
				return Collections.emptyList();
			}
		});

		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeEnumerationAndRefresh.class, EnumerationAndRefreshValueCellEditor.class);
	}

	public static void initFinalChecks() {

	}

	public static void initPluginManager() {

	}

	/**
	 * @return {@code true} if the data structure is registered and present for usage. <br/>
	 *         {@code false} if data structure is not present
	 */
	public static boolean checkAndRegisterDataStructure() {
		// check whether data structure is present
		Plugin dataStructurePlugin = Plugin.getPluginByExtensionId("rmx_data_structure");
		// A missing plugin or a version below the minimum leaves the flag unchanged, so the return
		// value can still report an earlier success.
		if (dataStructurePlugin != null && new VersionNumber(dataStructurePlugin.getVersion()).isAtLeast(MINIMUM_DATA_STRUCTURE_VERSION)) {
			// add dependency from process_defined_operators to data structure so that operators can use it internally
			Plugin processDefined = Plugin.getPluginForClass(PluginInitProcessDefinedOperators.class);
			if (processDefined != null) {
				// Adding the data structure plugin as a class loader dependency lets this plugin's
				// classes load its classes; the flag is set only when this plugin itself was
				// found.
				processDefined.getClassLoader().addDependency(dataStructurePlugin);
				dataStructurePresent = true;
			}
		}
		return dataStructurePresent;
	}

	public static boolean isDataStructurePresent() {
		return dataStructurePresent;
	}
}
