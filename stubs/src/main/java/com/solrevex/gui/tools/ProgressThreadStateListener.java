// Stand-in for the SolreVex Studio core: is told when a background task is queued, started, cancelled or finished.
package com.solrevex.gui.tools;

public interface ProgressThreadStateListener {

	void progressThreadQueued(ProgressThread thread);

	void progressThreadStarted(ProgressThread thread);

	void progressThreadCancelled(ProgressThread thread);

	void progressThreadFinished(ProgressThread thread);
}
