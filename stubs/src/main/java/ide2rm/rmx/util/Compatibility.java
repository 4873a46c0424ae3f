// Stand-in for ide2rm.rmx, which no registry serves: the companion extension's hold on the main window.
package ide2rm.rmx.util;

import com.solrevex.gui.MainFrame;

public final class Compatibility {

	private static final Compatibility DEFAULT = new Compatibility();

	private MainFrame mainFrame;

	private Compatibility() {}

	public static Compatibility getDefault() {
		return DEFAULT;
	}

	public void setMainFrame(MainFrame mainFrame) {
		this.mainFrame = mainFrame;
	}

	public MainFrame getMainFrame() {
		return mainFrame;
	}
}
