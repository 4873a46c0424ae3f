// Stand-in for the SolreVex Studio core: told when a process is stopped.
package com.solrevex;

public interface ProcessStoppedListener {

	void stopped(Process process);
}
