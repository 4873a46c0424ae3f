// Stand-in for ide2rm.rmx, which no registry serves: reloads extensions from new jars while the studio runs; the
// stand-in loads its extensions once at the start, so it replaces none and says so.
package ide2rm.rmx.remote;

import java.util.Map;

import com.solrevex.gui.MainFrame;

public class ReplacePlugins {

	public ReplacePlugins(MainFrame mainFrame) {
		// the window is not needed to report that nothing is replaced
	}

	/** Replaces each extension (by id, "none" for a new one) with the jar at the path; false: none was replaced. */
	public boolean reload(Map<String, String> replacements) {
		return false;
	}
}
