/*
 * Supplies repository names as suggestions for an operator parameter. The operator's "data search
 * connection" value names a configurable of type "datasearch_instance", and that configurable's
 * client lists the repositories. A missing configuration or any thrown error is logged as a
 * warning and yields an empty list. getAction returns null, so the refresh action held in
 * resourceAction is not offered.
 */
package com.solrevex.extension.datasearch.tableupload;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.config.ConfigurationManager;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
* This provider provides the repository names from a data search connection.
 */

public class RepositoryCollectionProvider implements SuggestionProvider<String> {
	
	private Operator operator;
	private ProgressListener progressListener;

	@Override
	public List<String> getSuggestions(Operator operator, ProgressListener pl) {		
		// Stored only so the helper can read the parameter; the progress listener is not used
		// afterwards.
		this.operator = operator;
		this.progressListener = pl;
		return getListOfRepositoriesFromConnection();
	}

	private List<String> getListOfRepositoriesFromConnection()
	{
		try {
			String dataSearchServiceName = operator.getParameterAsString("data search connection");
			// A null result means no configuration with that name exists.
			DataSearchConnectionConfigurable dataSearchConfigurable = (DataSearchConnectionConfigurable) ConfigurationManager.getInstance().lookup("datasearch_instance", dataSearchServiceName, null);
			if(dataSearchConfigurable != null)
			{				
				DataSearchConnectionClient connectionClient = dataSearchConfigurable.getDataSearchConnectionClient();
				return connectionClient.getListOfRepositories();				
			}
			else
			{
				LogService.getRoot().log(Level.WARNING,"Configuration was invalid: returning empty list");
			}
		}
		catch (ConfigurationException e)
		{
			LogService.getRoot().log(Level.WARNING, "Failed to fetch repositories from the data search service: " + e.getMessage());
		}
		catch(Throwable e){
			LogService.getRoot().log(Level.WARNING, "Repository fetch error" + e.getMessage());
		}					
		return Collections.emptyList();
			
	}

	@Override
	public ResourceAction getAction() {
		return null;
	}
	
	/**
	 * Refresh action that only logs the event source when triggered.
	 */
	ResourceAction resourceAction = new ResourceAction(true, "datasearch_refresh", ResourceAction.IconType.NORMAL, "datasearch_refresh") {
		private static final long serialVersionUID = 167234770453L;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			LogService.getRoot().log(Level.INFO,"-- ResourceAction : The Action Event on the performed action is = " + ActionEvent.ACTION_PERFORMED + " e.getSource() = " + e.getSource());
		}
	};
	
}
