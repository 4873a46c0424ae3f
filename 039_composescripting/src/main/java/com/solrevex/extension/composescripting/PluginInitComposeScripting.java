/*
 * Hooks the extension into the host's startup. initPlugin registers two stored parameters: a
 * hidden flag that records whether first-run setup has happened, and the installation path, whose
 * default depends on the operating system. initGui maps the oml file suffix to drop, open and icon
 * handlers for the process and repository views. initPluginManager reads both parameters and must
 * therefore run after initPlugin. It rechecks the open process whenever the path changes and, on
 * the first run, replaces the default path with an autodetected one.
 */
package com.solrevex.extension.composescripting;

import com.solrevex.SolreVex;
import com.solrevex.extension.composescripting.gui.draganddrop.DropComposeEntryIntoProcessCallback;
import com.solrevex.extension.composescripting.gui.draganddrop.DropComposeFileIntoProcessCallback;
import com.solrevex.extension.composescripting.gui.draganddrop.OpenComposeEntryCallback;
import com.solrevex.extension.composescripting.gui.properties.celleditors.value.ScriptingPathValueCellEditor;
import com.solrevex.extension.composescripting.operator.scripting.compose.ComposeSetupTester;
import com.solrevex.extension.composescripting.parameter.ParameterTypeScriptingPath;
import com.solrevex.extension.processdefined.ProcessDefinedOperators;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.dnd.DropBinaryEntryIntoProcessActionRegistry;
import com.solrevex.gui.dnd.DropFileIntoProcessActionRegistry;
import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.gui.properties.celleditors.value.LinkButtonValueCellEditor;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeLinkButton;
import com.solrevex.repository.gui.IconProvider;
import com.solrevex.repository.gui.OpenBinaryEntryActionRegistry;
import com.solrevex.repository.gui.RepositoryEntryIconRegistry;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.parameter.ParameterChangeListener;

/**
 * Class to quick-start the extension.
 *
 */
public final class PluginInitComposeScripting {

	public static final String PROPERTY_DEFAULT_COMPOSE_INSTALLATION_WINDOWS = "\"C:/Program Files/Altair/2024.7309_20240414_2300\"";
	public static final String PROPERTY_DEFAULT_COMPOSE_INSTALLATION_LINUX = "\"/usr/local/altair/2024.7309_20240414_2300/altair/Compose2024.7309\"";
	/**
	 * Keys under which ParameterService stores the installation path and the setup flag; the
	 * change listener in initPluginManager reacts only to the path key.
	 */
	public static final String PROPERTY_COMPOSE_PATH = "solrevex.compose_scripting.path";
	public static final String PROPERTY_INITIALIZED = "solrevex.compose_scripting.initialized";

	/**
	 * Initialization method for this extension.
	 */
	public static void initPlugin() {
		// Mark extension as not initialized to perform auto-detection.
		ParameterTypeBoolean initialized = new ParameterTypeBoolean(PROPERTY_INITIALIZED, "Has the extension been initialized?", false);
		// Kept out of the visible settings; only initPluginManager reads and writes this flag.
		initialized.setHidden(true);
		ParameterService.registerParameter(initialized);

		// Any system that is not detected as WINDOWS, macOS included, gets the Linux default.
		boolean isWindows = SystemInfoUtilities.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS;
		// Parameter to select the installation directory of Compose.
		ParameterService.registerParameter(new ParameterTypeScriptingPath(PROPERTY_COMPOSE_PATH, "Altair Compose installation path",
			isWindows ? PROPERTY_DEFAULT_COMPOSE_INSTALLATION_WINDOWS : PROPERTY_DEFAULT_COMPOSE_INSTALLATION_LINUX, ComposeSetupTester.INSTANCE, true));

		ProcessDefinedOperators.registerAll(PluginInitComposeScripting.class);
	}

	/**
	 * This method initializes the GUI.
	 */
	public static void initGui(final MainFrame mainframe) {
		// Lets property panels edit scripting-path and link-button parameters with their own cell
		// editors, so the path parameter registered in initPlugin gets a matching editor.
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeScriptingPath.class, ScriptingPathValueCellEditor.class);
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeLinkButton.class, LinkButtonValueCellEditor.class);
		// The same oml suffix keys all four registries. Dropping a file or a repository entry into
		// a process builds operators through ComposeOperatorFactory, opening an entry inserts them
		// into the current process, and the repository shows Compose.png for such entries.
		DropFileIntoProcessActionRegistry.getInstance().registerCallback(FILE_SUFFIX_COMPOSE, new DropComposeFileIntoProcessCallback());
		OpenBinaryEntryActionRegistry.getInstance().registerCallback(FILE_SUFFIX_COMPOSE, new OpenComposeEntryCallback());
		DropBinaryEntryIntoProcessActionRegistry.getInstance().registerCallback(FILE_SUFFIX_COMPOSE, new DropComposeEntryIntoProcessCallback());
		RepositoryEntryIconRegistry.getInstance().registerCallback(FILE_SUFFIX_COMPOSE, (IconProvider) () -> "Compose.png");
	}

	/**
	 * This method is called at the very end of the initialization process, even after any GUIs have been created.
	 */
	public static void initFinalChecks() {

	}

	/**
	 * This method is called at the very end of the initialization process, after all GUI elements and extensions are
	 * initialized.
	 */
	public static void initPluginManager() {
		// listen for changes to installation path and recheck for errors
		ParameterService.registerParameterChangeListener(new ParameterChangeListener() {

			@Override
			public void informParameterSaved() {

			}

			@Override
			public void informParameterChanged(String key, String value) {
				// Only path changes trigger a recheck; checkAll on the root operator revalidates
				// the whole process, so errors caused by a wrong installation path appear or clear
				// at once.
				if (PROPERTY_COMPOSE_PATH.equals(key)) {
					MainFrame mainFrame = SolreVexGUI.getMainFrame();
					// A headless run, or a start before the GUI is built, has no main frame, so
					// the recheck is skipped.
					if (mainFrame != null) {
						mainFrame.getProcess().getRootOperator().checkAll();
					}
				}
			}
		});

		// parseBoolean gives false for a missing value or for anything other than "true", so this
		// block runs on the first start and again if the stored flag is lost.
		if (!Boolean.parseBoolean(ParameterService.getParameterValue(PROPERTY_INITIALIZED))) {
			// Autodetection runs only with a GUI. In headless mode the flag is still set below, so
			// a later GUI start keeps the default path and does not autodetect.
			if (!SolreVex.getExecutionMode().isHeadless()) {
				ParameterService.setParameterValue(PROPERTY_COMPOSE_PATH, ComposeSetupTester.INSTANCE.autodetectPath());
			}
			ParameterService.setParameterValue(PROPERTY_INITIALIZED, String.valueOf(true));
			// Saving persists both values so that later starts skip this block.
			ParameterService.saveParameters();
		}
	}

	/**
	 * Compile-time constant, so initGui can use it even though it is declared further down.
	 */
	private static final String FILE_SUFFIX_COMPOSE = "oml";
}
