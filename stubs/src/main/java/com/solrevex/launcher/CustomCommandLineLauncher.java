// Stand-in for the SolreVex Studio core: a command-line entry that the studio's start hands the program arguments.
package com.solrevex.launcher;

public interface CustomCommandLineLauncher {

	void run(String[] argv);
}
