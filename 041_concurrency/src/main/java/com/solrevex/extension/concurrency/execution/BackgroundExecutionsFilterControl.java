/*
 * Keeps one shared Swing list model of background executions, narrowed by three static visibility
 * flags. applyFilter empties the model and passes every execution from BackgroundExecutionService
 * through addFilteredElement. That method sorts process executions by their state flags and admits
 * operator executions only while running ones are shown. Additions are queued onto the Swing event
 * thread; clearing happens at once on the calling thread.
 */
package com.solrevex.extension.concurrency.execution;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

public class BackgroundExecutionsFilterControl {

		/**
		 * Static and shared by all callers; applyFilter rebuilds it from scratch.
		 */
		public static DefaultListModel<BackgroundExecution> filteredList = new DefaultListModel<BackgroundExecution>();

    public static boolean SHOW_RUNNING_EXECUTIONS = true;

    public static boolean SHOW_FINISHED_EXECUTIONS = true;

    public static boolean SHOW_PENDING_EXECUTIONS = true;

    public static void applyFilter() {
    		filteredList.removeAllElements();
    		for (BackgroundExecution execution : BackgroundExecutionService.getExecutions()){
    			addFilteredElement(execution);
    		}
    }

    public static void addFilteredElement(final BackgroundExecution execution) {
    		
    	  // Skip if already exists
        if (filteredList.contains(execution)) {
            return;
        }

        boolean processAdded = false;

        // Process
        if (execution instanceof ProcessBackgroundExecution) {
        	
        	ProcessBackgroundExecution process = (ProcessBackgroundExecution) execution;
       		ProcessBackgroundExecutionState state = process.getBackgroundExecutionState();
        	
	        // A process with no state is never added.
	        if (state != null){
	
	        	// Calculate if background execution is finished and filter allows to show this
	        	if (SHOW_FINISHED_EXECUTIONS && state.isStarted() && (state.isEnded() || state.isStopped())){
	        		
	        		// Deferred with invokeLater so the model changes only on the event dispatch
	        		// thread.
	        		SwingUtilities.invokeLater(new Runnable() {
		                @Override
		                public void run() {
		                	filteredList.addElement(execution);
		                }
	            	});
	        		
	        		processAdded = true;
	        		
	        	}
	
		        // Calculate if background execution is pending and filter allows to show this
	        	if (!processAdded && SHOW_PENDING_EXECUTIONS && !state.isStarted() && !state.isEnded() && !state.isStopped()){
	        		
			        SwingUtilities.invokeLater(new Runnable() {
		                @Override
		                public void run() {
		                	filteredList.addElement(execution);
		                }
	            	});
			        
			        processAdded = true;
			        
	        	}
		 
				 // Calculate if background execution is running and filter allows to show this
		    	if (!processAdded && SHOW_RUNNING_EXECUTIONS && state.isStarted() && !state.isEnded() && !state.isStopped()){
		    		
				     SwingUtilities.invokeLater(new Runnable() {
			                @Override
			                public void run() {
			                	filteredList.addElement(execution);
			                }
		            });
				     
				     
		    	}
	       
	        } 
        }
        
        // Operator
        if (!processAdded && execution instanceof OperatorBackgroundExecution){
        	
        	// Operator background execution will be shown when filter allows it
        	if (SHOW_RUNNING_EXECUTIONS){
        		
	            SwingUtilities.invokeLater(new Runnable() {
	                @Override
	                public void run() {
	                	filteredList.addElement(execution);
	                }
            	});
	            
	            processAdded = true;
	            
        	}
        }

    }
}
