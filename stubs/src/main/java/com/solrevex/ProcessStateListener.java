// Stand-in for the SolreVex Studio core: told when a process starts, pauses, resumes and stops.
package com.solrevex;

public interface ProcessStateListener {

	void started(Process process);

	void paused(Process process);

	void resumed(Process process);

	void stopped(Process process);
}
