// Stand-in for the SolreVex Studio core: a swing worker that the parts start with start() as well as execute().
package com.solrevex.gui.tools;

import javax.swing.SwingWorker;

public abstract class MultiSwingWorker<T, V> extends SwingWorker<T, V> {

	public void start() {
		execute();
	}
}
