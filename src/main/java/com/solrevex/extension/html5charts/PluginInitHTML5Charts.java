package com.solrevex.extension.html5charts;

import com.solrevex.SolreVex;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.html5charts.charts.HTML5ChartRegistry;
import com.solrevex.extension.html5charts.charts.adapter.ChartDataAdapterFactory;
import com.solrevex.extension.html5charts.charts.adapter.impl.aw.ChartDataForAttributeWeights;
import com.solrevex.extension.html5charts.charts.adapter.impl.es.ChartDataForExampleSet;
import com.solrevex.extension.html5charts.charts.adapter.impl.km.ChartDataForKernelModel;
import com.solrevex.extension.html5charts.charts.adapter.impl.nm.ChartDataForNumericalMatrix;
import com.solrevex.extension.html5charts.charts.data.ChartData;
import com.solrevex.extension.html5charts.charts.data.ChartDataColumn;
import com.solrevex.extension.html5charts.charts.implementations.html5.HTML5HighChartsProvider;
import com.solrevex.extension.html5charts.gui.chart.ChartGUIRegistry;
import com.solrevex.extension.html5charts.gui.chart.implementations.html5.HTML5HighChartsChartGUI;
import com.solrevex.extension.professional.PluginInitProfessional;
import com.solrevex.gui.MainFrame;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.learner.functions.kernel.KernelModel;
import com.solrevex.operator.visualization.dependencies.NumericalMatrix;
import com.solrevex.repository.PersistentContentMapperStore;

import java.security.GeneralSecurityException;
import java.util.Objects;

/**
 * Initialization class for the HTML5Charts Plugin.
 */
public final class PluginInitHTML5Charts {

	static {
		// Runs once, when the class is loaded and before any init hook. It checks the license
		// manager implementation, the core, the professional extension and this class itself.
		try {
			JarVerifier.verify(LicenseManagerRegistry.INSTANCE.get().getClass(),
					SolreVex.class,
					PluginInitProfessional.class,
					PluginInitHTML5Charts.class);
		} catch (final GeneralSecurityException e) {
			// A failed check becomes an unchecked exception. Class initialization then fails, so
			// none of the init methods below can run.
			throw new RuntimeException(e);
		}
	}

	private PluginInitHTML5Charts() {
	}
	
	/**
	 * Main initialization method for the plugin. Called, when SolreVex Studio starts.
	 */
	public static void initPlugin() {
		// The registry holds exactly one provider, so a second call from anywhere throws
		// IllegalStateException.
		HTML5ChartRegistry.INSTANCE.registerChartProvider(new HTML5HighChartsProvider());
		
		// Adapters are stored with putIfAbsent. An adapter registered earlier for one of these
		// classes keeps precedence over the one given here.
		ChartDataAdapterFactory.INSTANCE.registerAdapter(ExampleSet.class, ChartDataForExampleSet::new);
		ChartDataAdapterFactory.INSTANCE.registerAdapter(AttributeWeights.class, ChartDataForAttributeWeights::new);
		ChartDataAdapterFactory.INSTANCE.registerAdapter(NumericalMatrix.class, ChartDataForNumericalMatrix::new);
		ChartDataAdapterFactory.INSTANCE.registerAdapter(KernelModel.class, ChartDataForKernelModel::new);

		// register hash generator for ChartData, based on column types and names
		PersistentContentMapperStore.INSTANCE.registerHashGenerator(ChartData.class, (t) ->  {
			// Two hash inputs per column, the data type name and the column name; for example, 3
			// columns give 6 inputs. Cell values are not part of the hash.
			int hashCount = t.getAllColumns().size() * 2;
			Object[] hashTargets = new Object[hashCount];

			int i = 0;
			for (ChartDataColumn column : t.getAllColumns()) {
				hashTargets[i++] = column.getDataType().name();
				hashTargets[i++] = column.getName();
			}

			// Column order affects the result, so swapping two columns changes the hash. With no
			// columns the array is empty and the hash is still defined.
			return String.valueOf(Objects.hash(hashTargets));
		});
	}

	/**
	 * Method called at the end of the initialization sequence of SolreVex Studio. Can be used to add additional checks.
	 */
	public static void initFinalChecks() {
		// nothing to do here
	}

	/**
	 * Called when the plugin is initialized and SolreVex Studio is in GuiMode.
	 */
	public static void initGui(final MainFrame mainframe) {
		ChartGUIRegistry.INSTANCE.registerChartGUIProvider(HTML5HighChartsChartGUI::new);
	}

	/**
	 * Initialization hook for the plugin manager. Does nothing.
	 */
	public static void initPluginManager() {
	}

	/**
	 * If this method returns true, an AboutBox for this plugin will be shown at startup of SolreVex Studio
	 */
	public static Boolean showAboutBox() {
		return false;
	}
}
