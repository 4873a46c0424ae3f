// Stand-in for the SolreVex Studio core: the log viewer of the main window, which shows the selected log.
package com.solrevex.gui.tools.logging;

public class LogViewer {

	/** Which of the registered logs the viewer shows. */
	public static class LogSelectionModel {

		private volatile LogModel selected;

		public void setSelectedLogModel(LogModel model) {
			selected = model;
		}
	}

	private final LogSelectionModel selectionModel = new LogSelectionModel();

	public LogSelectionModel getLogSelectionModel() {
		return selectionModel;
	}
}
