// Stand-in for the SolreVex Studio core: told when the main window opens or stores a process.
package com.solrevex;

public interface ProcessStorageListener {

	void stored(Process process);

	void opened(Process process);
}
