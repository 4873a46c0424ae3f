package com.solrevex.extension;

import com.solrevex.gui.MainFrame;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.resource.ResourceRepository;
import com.solrevex.tools.ResourceSource;
import com.solrevex.tools.Tools;

public final class PluginInitOptimization {

	private PluginInitOptimization(){

	}

	public static void initPlugin(){
		Tools.addResourceSource(new ResourceSource(PluginInitOptimization.class.getClassLoader(), "com/solrevex/extension/"));
		
		Repository sampleDataRepository = new ResourceRepository("Optimization Sample data", "optimization_sample_data", false, false);
		RepositoryManager.getInstance(null).addRepository(sampleDataRepository);
		
	}

	public static void initGui(MainFrame mainframe){
		// Add things like new view modes or result renderers here
	}

	public static void initFinalChecks(){
		// Check if settings are okay, throw warnings otherwise
	}

	public static void initPluginManager(){
		// register new IOObjects, so they are shown in results
	}
}
