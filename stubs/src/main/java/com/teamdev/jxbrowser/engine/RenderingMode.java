// Stand-in for com.teamdev.jxbrowser, which no registry serves: how a browser would draw (nothing is drawn here).
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
	HARDWARE_ACCELERATED, OFF_SCREEN
}
