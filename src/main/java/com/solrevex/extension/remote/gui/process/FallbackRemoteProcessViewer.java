package com.solrevex.extension.remote.gui.process;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.ResourceLabel;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

/**
 * Stands where the view of the processes running on a server used to be: projects show their runs on the server's web
 * pages, which this view points to.
 */
public class FallbackRemoteProcessViewer implements Dockable {

	public static final String KEY = "remote_process_viewer";

	private final transient DockKey dockKey = new ResourceDockKey(KEY);
	private final JPanel panel = new JPanel(new BorderLayout());

	public FallbackRemoteProcessViewer() {
		ResourceLabel label = new ResourceLabel("remote_process_viewer.moved_to_server");
		label.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(label, BorderLayout.CENTER);
	}

	@Override
	public Component getComponent() {
		return panel;
	}

	@Override
	public DockKey getDockKey() {
		return dockKey;
	}
}
