package com.solrevex.extension;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionGUIRegistry;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.extension.processdefined.actions.CreateCustomExtension;
import com.solrevex.extension.processdefined.actions.CreateTemporaryOperatorAction;
import com.solrevex.extension.processdefined.actions.OpenCustomExtensionCallback;
import com.solrevex.extension.processdefined.actions.OpenCustomOperatorCallback;
import com.solrevex.extension.processdefined.actions.OpenInnerProcessAction;
import com.solrevex.extension.processdefined.actions.RepositoryActionConditionCusOpOnly;
import com.solrevex.extension.processdefined.actions.SaveAsCustomOperator;
import com.solrevex.extension.processdefined.dictionary.connection.DictionaryHandler;
import com.solrevex.extension.processdefined.dictionary.connection.gui.DictionaryGUIProvider;
import com.solrevex.extension.processdefined.operator.OpenableCustomOperator;
import com.solrevex.extension.processdefined.parameter.EnumerationAndRefreshValueCellEditor;
import com.solrevex.extension.processdefined.parameter.ParameterTypeEnumerationAndRefresh;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.actions.OperatorActionContext;
import com.solrevex.gui.actions.OperatorActionFactory;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.io.process.GUIProcessXMLFilter;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.repository.gui.IconProvider;
import com.solrevex.repository.gui.OpenBinaryEntryActionRegistry;
import com.solrevex.repository.gui.RepositoryEntryIconRegistry;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.versioned.FilesystemRepositoryUtils;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.plugin.Plugin;

import ide2rm.rmx.util.Compatibility;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;

/**
 * Plugin init class for Process Defined Operators
 */
public final class PluginInitProcessDefinedOperators {

	/**
	 * Extension IDs are looked up in the "rmx_" form, so FULL_EXTENSION_ID becomes
	 * "rmx_process_defined_operators".
	 */
	public static final String EXTENSION_ID = "process_defined_operators";
	public static final String FULL_EXTENSION_ID = "rmx_" + EXTENSION_ID;
	/**
	 * This is the key of the global integer setting registered in initPlugin, with range 0 to
	 * Integer.MAX_VALUE and default 20.
	 */
	public static final String PARAMETER_CACHE_SIZE = "solrevex.custom_operators.cache_size";

	/** minimum IDE2RM extension version for functionality */
	private static final VersionNumber MINIMUM_IDE2RM_VERSION = new VersionNumber(1,1,999);
	/** minimum Data Structure extension version for functionality */
	private static final VersionNumber MINIMUM_DATA_STRUCTURE_VERSION = new VersionNumber(0,5,999);
	/** whether IDE2RM was found and can be used  */
	private static boolean ide2rmPresent = false;
	/** whether Data Structure was found and can be used  */
	private static boolean dataStructurePresent = false;


	/**
	 * The switch to ignore the filters of {@link GUIProcessXMLFilter} when processing process XML, read reflectively
	 * from its {@code IGNORE_FILTERS} field.
	 *
	 * <p>May be {@code null} if that field is not available.</p>
	 */
	public static final ThreadLocal<Boolean> PROCESS_WITHOUT_GUI_SWITCH;

	static {
		// ensure we are not tampered with
		try {
			// The static initializer runs before any other use of this class, so this check comes
			// before every init method.
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class, PluginInitProfessional.class,
					PluginInitProcessDefinedOperators.class);
		} catch (GeneralSecurityException e) {
			// Leaving the static initializer this way raises ExceptionInInitializerError, and
			// later uses of the class fail with NoClassDefFoundError.
			throw new RuntimeException(e);
		}

		// The switch stays null unless the field exists, is readable and holds a ThreadLocal, so
		// callers must handle null.
		ThreadLocal<Boolean> ignoreSwitch = null;
		try {
			// get(null) reads a static field. A non-public field raises IllegalAccessException,
			// which is caught below.
			Object ignoreFilters = GUIProcessXMLFilter.class.getDeclaredField("IGNORE_FILTERS").get(null);
			if (ignoreFilters instanceof ThreadLocal) {
				// This is an unchecked cast: at runtime only the ThreadLocal type is checked, not
				// its element type.
				ignoreSwitch = (ThreadLocal<Boolean>) ignoreFilters;
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// not critical, the switch stays null
		}
		// The field is assigned exactly once here, as a static final field requires.
		PROCESS_WITHOUT_GUI_SWITCH = ignoreSwitch;
	}

	private PluginInitProcessDefinedOperators() {

	}

	/**
	 * Initialize the plugin, important early stuff and dependency checks
	 */
	public static void initPlugin() {
		// initGui registers the dictionary GUI provider under this handler's type.
		ConnectionHandlerRegistry.getInstance().registerHandler(DictionaryHandler.INSTANCE);
		// register global cache size parameter
		ParameterService.registerParameter(new ParameterTypeInt(PARAMETER_CACHE_SIZE, "", 0, Integer.MAX_VALUE, 20));
		// try loading data structure plugin early so it is used everywhere ASAP
		checkAndRegisterDataStructure();
		// register the startup hook for checks and cleanup
		ProcessDefinedOperators.addStartupHook();
	}

	/**
	 * Init various GUI elements of the main frame
	 *
	 * @param mainframe
	 * 		the {@link MainFrame MainFrame} of the application
	 */
	public static void initGui(MainFrame mainframe) {
		// add dictionary connection support with GUI elements
		ConnectionGUIRegistry.INSTANCE.registerGUIProvider(new DictionaryGUIProvider(), DictionaryHandler.INSTANCE.getType());

		// add save action for custom operators in the "File" menu
		mainframe.getFileMenu().add(new SaveAsCustomOperator(mainframe));

		// add create action for custom extensions in the "Extensions" menu
		mainframe.getExtensionsMenu().add(new CreateCustomExtension());

		// register custom operator context action for the open process callback
		Actions actions = mainframe.getActions();
		// This action is created once and shared by every entry the factory returns.
		ResourceAction openInnerProcessAction = new OpenInnerProcessAction(actions);
		actions.register(new OperatorActionFactory() {
			private final OperatorActionFactory.ResourceEntry openProcess = new OperatorActionFactory.ResourceEntry(openInnerProcessAction);

			@Override
			public List<OperatorActionFactory.ResourceEntry> create(OperatorActionContext context) {
				List<Operator> selectedOperators = context.getOperators();
				// Zero or several selected operators never get the open action.
				if (selectedOperators.size() != 1) {
					return Collections.emptyList();
				}
				if (selectedOperators.get(0) instanceof OpenableCustomOperator) {
					// Hidden custom operators never offer their inner process for opening.
					if (((OpenableCustomOperator) selectedOperators.get(0)).isHidden()) {
						return Collections.emptyList();
					}
					return Collections.singletonList(openProcess);
				}
				return Collections.emptyList();
			}
		});

		// register ParameterTypeEnumerationAndRefresh
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeEnumerationAndRefresh.class, EnumerationAndRefreshValueCellEditor.class);

		// register repository actions
		// reuse an icon from core
		OpenBinaryEntryActionRegistry.getInstance().registerCallback("cusop", new OpenCustomOperatorCallback());
		// "cusop" is registered for opening, icon and textual diffs, and "cusext" gets the same
		// three registrations below.
		RepositoryEntryIconRegistry.getInstance().registerCallback("cusop", (IconProvider) () -> "painters_palette.png");
		FilesystemRepositoryUtils.addTextualDiffSuffix("cusop");

		// reuse an icon from core
		OpenBinaryEntryActionRegistry.getInstance().registerCallback("cusext", new OpenCustomExtensionCallback());
		RepositoryEntryIconRegistry.getInstance().registerCallback("cusext", (IconProvider) () -> "painters_palette.png");
		FilesystemRepositoryUtils.addTextualDiffSuffix("cusext");

		// register a repository action to create a temporary custom operator
		RepositoryTree.addRepositoryAction(CreateTemporaryOperatorAction.class, new RepositoryActionConditionCusOpOnly(), true, false);
	}

	/**
	 * This method is empty, so no final checks are performed.
	 */
	public static void initFinalChecks() {
	}

	/**
	 * Perform initialization which needs the PluginManager
	 */
	public static void initPluginManager() {
		// try loading IDE2RM extension early for classloading
		Plugin ide2rmPlugin = Plugin.getPluginByExtensionId("rmx_ide2rm");
		// isAtLeast against 1.1.999 rejects every 1.1.x below 999. A missing plugin leaves
		// ide2rmPresent false.
		if (ide2rmPlugin != null && new VersionNumber(ide2rmPlugin.getVersion()).isAtLeast(MINIMUM_IDE2RM_VERSION)) {
			Plugin processDefined = Plugin.getPluginForClass(PluginInitProcessDefinedOperators.class);
			if (processDefined != null) {
				// This lets this plugin's class loader resolve IDE2RM classes. The flag is set
				// only after the dependency has been added.
				processDefined.getClassLoader().addDependency(ide2rmPlugin);

				// also set the main frame for IDE2RM
				Compatibility.getDefault().setMainFrame(SolreVexGUI.getMainFrame());

				ide2rmPresent = true;
			}
		}
	}

	/**
	 * Look for the Data Structure extension and add it as a class loader dependency when it is found in a
	 * sufficient version.
	 *
	 * @return {@code true} if it is present and can be used; {@code false} otherwise
	 */
	public static boolean checkAndRegisterDataStructure() {
		// try loading data structure plugin early so it is used everywhere ASAP
		Plugin dataStructurePlugin = Plugin.getPluginByExtensionId("rmx_data_structure");
		// The rule matches IDE2RM: version at least 0.5.999, and the flag is set only if this
		// plugin itself is found.
		if (dataStructurePlugin != null && new VersionNumber(dataStructurePlugin.getVersion()).isAtLeast(MINIMUM_DATA_STRUCTURE_VERSION)) {
			Plugin processDefined = Plugin.getPluginForClass(PluginInitProcessDefinedOperators.class);
			if (processDefined != null) {
				processDefined.getClassLoader().addDependency(dataStructurePlugin);
				dataStructurePresent = true;
			}
		}
		// Once true, the flag stays true. The startup hook only calls this again while the flag is
		// still false.
		return dataStructurePresent;
	}

	/**
	 * @return Whether IDE2RM extension is found and can be used
	 */
	public static boolean isIDE2RMPresent() {
		return ide2rmPresent;
	}

	/**
	 * @return Whether Data Structure extension is found and can be used
	 */
	public static boolean isDataStructurePresent() {
		return dataStructurePresent;
	}
}
