// Stand-in for the SolreVex Studio core: told when a process run starts, pauses, resumes and stops (ends).
package com.solrevex;

public interface ProcessStateListener {

	void started(Process process);

	void paused(Process process);

	void resumed(Process process);

	void stopped(Process process);
}
