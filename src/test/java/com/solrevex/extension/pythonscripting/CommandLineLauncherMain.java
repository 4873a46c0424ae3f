package com.solrevex.extension.pythonscripting;

import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.pythonscripting.launcher.ExtendedCmdLauncher;

/** Starts the studio and hands the arguments to the Python library's launcher, as the studio's start does. */
public class CommandLineLauncherMain {

	public static void main(String[] args) throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
		new ExtendedCmdLauncher().run(args);
	}
}
