/*
 * Loading this class runs a static block that passes the license manager's class, SolreVex and
 * this class to JarVerifier.verify, and then registers the data row limit filter, a thread
 * parameter provider and an integer thread-count parameter whose upper bound is the licensed
 * thread count. A license listener registers that parameter again whenever the active license
 * changes, so its bound follows the new license. initGui attaches a process editor that resets the
 * filter's remembered downsampling choice whenever the displayed process moves to another
 * location. The other init hooks do nothing.
 */
package com.solrevex.extension.professional;

import com.solrevex.ProcessLocation;
import com.solrevex.SolreVex;
import com.solrevex.extension.professional.operator.license.DataRowLimitCheck;
import com.solrevex.extension.professional.tools.ThreadParameterProvider;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.processeditor.ExtendedProcessEditor;
import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.studio.internal.ParameterServiceRegistry;
import com.solrevex.studio.internal.ProcessFlowFilterRegistry;
import com.solrevex.tools.ParameterService;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * The entry point of the Professional Extension.
 */
public final class PluginInitProfessional {

	static {
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitProfessional.class);
		} catch (GeneralSecurityException e) {
			// Wrapping the checked exception makes the static initializer fail, so the class
			// cannot be initialized and none of the registrations below take place.
			throw new RuntimeException(e);
		}

		ProcessFlowFilterRegistry.INSTANCE.register(DataRowLimitCheck.INSTANCE);
		ParameterServiceRegistry.INSTANCE.register(new ThreadParameterProvider());
		// Range 0 to the allowed thread count, with default 0; the same construction is repeated
		// in the listener below.
		ParameterService.registerParameter(new ParameterTypeInt("solrevex.general.number_of_threads", "", 0,
				ThreadParameterProvider.getNumberOfAllowedThreads(), 0));

		LicenseManagerRegistry.INSTANCE.get().registerLicenseManagerListener(new LicenseManagerListener() {
			@Override
			public <S, C> void handleLicenseEvent(LicenseEvent<S, C> event) {
				// Other license event types are ignored; a fresh parameter type under the same key
				// is built so its upper bound reflects the newly active license.
				if (event.getType() == LicenseEvent.LicenseEventType.ACTIVE_LICENSE_CHANGED) {
					ParameterService.registerParameter(new ParameterTypeInt("solrevex.general.number_of_threads", "",
							0, ThreadParameterProvider.getNumberOfAllowedThreads(), 0));
				}
			}
		});

	}

	private PluginInitProfessional() {
		// No Op
	}

	/**
	 * Actually does nothing.
	 */
	public static void initPlugin() {
	}

	/**
	 * Of the init hooks, only this one does any work.
	 */
	public static void initGui(MainFrame mainframe) {
		registerProcessListener(mainframe);
	}

	public static void initFinalChecks() {
	}

	public static void initPluginManager() {
	}

	/**
	 * Tells the core whether to show the plugins about box.
	 */
	public static Boolean showAboutBox() {
		return false;
	}

	/**
	 * Tells whether SolreVex should use a special root for extensions in the operator tree. Default value false.
	 */
	public static Boolean useExtensionTreeRoot() {
		return false;
	}

	private static void registerProcessListener(MainFrame mainframe) {
		mainframe.addExtendedProcessEditor(new ExtendedProcessEditor() {

			private ProcessLocation currentLocation = null;

			@Override
			public void processUpdated(com.solrevex.Process process) {
				// nothing to do
			}

			@Override
			public void processViewChanged(com.solrevex.Process process) {
				// nothing to do
			}

			@Override
			public void processChanged(com.solrevex.Process process) {
				ProcessLocation location = process.getProcessLocation();
				// The two-sided test counts null to location, location to null and unequal
				// locations as a change, while both null counts as none. Resetting then makes
				// DataRowLimitCheck ask the user again instead of silently downsampling the new
				// process.
				if (currentLocation != null && !currentLocation.equals(location)
						|| location != null && !location.equals(currentLocation)) {
					currentLocation = location;
					DataRowLimitCheck.INSTANCE.reset();
				}
			}

			@Override
			public void setSelection(List<Operator> selection) {
				// nothing to do
			}
		});
	}
}
