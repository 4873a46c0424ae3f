package com.solrevex.extension.timeseries;

import com.solrevex.SolreVex;
import com.solrevex.extension.concurrency.PluginInitConcurrency;
import com.solrevex.extension.timeseries.metadata.MultiLabelModelMetaData;
import com.solrevex.extension.timeseries.operator.multi_label_model.MultiLabelModel;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.ports.metadata.MetaDataFactory;
import com.solrevex.repository.RepositoryManager;

import java.security.GeneralSecurityException;

/**
 * This class is used for registering new operators and is automatically taken to initialize the
 * extension at the start-up of SolreVex Studio.
 * 
 */
public final class PluginInitTimeSeriesExtension {

	// we verify all classes that will be used
	static {
		// Runs once when the class is loaded, before any init method. A failed signature check is
		// rethrown unchecked, which aborts class initialisation, so none of the init methods below
		// can run.
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(), SolreVex.class,
					PluginInitConcurrency.class, PluginInitTimeSeriesExtension.class);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	private PluginInitTimeSeriesExtension() {
	}

	/**
	 * registers the extension samples and the meta data of the multi label model
	 */
	public static void initPlugin() {
		RepositoryManager.registerExtensionSamples("rmx_time_series", "Time Series");
		// Makes the framework describe MultiLabelModel objects with MultiLabelModelMetaData, which
		// keeps one meta data entry per label.
		MetaDataFactory.registerIOObjectMetaData(MultiLabelModel.class, MultiLabelModelMetaData.class);

	}

	/**
	 * initializes the GUI elements for this extension
	 */
	public static void initGui(final MainFrame mainframe) {

	}

	/**
	 * this method is called upon the startup of SolreVex and can be used to check for example if
	 * certain libraries and paths are available or properly set
	 */
	public static void initFinalChecks() {

	}

	/**
	 * initializes the plugin manager
	 */
	public static void initPluginManager() {

	}

	/**
	 * determines if this extension is placed in Extensions or for example adds the operator to a
	 * category placed under SolreVex Studio Core
	 */
	public static Boolean useExtensionTreeRoot() {
		// Returning false keeps the operators under the Extensions root.
		return false;
	}
}
