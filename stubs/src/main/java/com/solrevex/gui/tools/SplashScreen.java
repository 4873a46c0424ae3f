// Stand-in for the SolreVex Studio core: the start-up splash screen (not shown by this start).
package com.solrevex.gui.tools;

public class SplashScreen {
}
