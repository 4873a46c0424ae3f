package com.solrevex.extension.mdm;

import com.solrevex.extension.mdm.gui.light.LightMainFrame;
import com.solrevex.extension.modelsimulator.PerspectiveManager;
import com.solrevex.extension.modelsimulator.PluginInitModelSimulator;

import java.awt.Component;

/**
 * Shows the perspectives of the light mode in the {@link LightMainFrame}: the deployments view, or else the Auto Model
 * wizard.
 */
public class PerspectiveChangerLight implements PerspectiveManager.PerspectiveChanger {

	@Override
	public void showPerspective(String name) {
		Component view = PluginInitModelManagement.PERSPECTIVE_NAME_DEPLOYMENTS.equals(name) ? PluginInitModelManagement.getDeploymentsView()
				: PluginInitModelSimulator.getModelWizardPanel();
		LightMainFrame frame = LightMainFrame.getInstance();
		frame.getContentPane().removeAll();
		frame.getContentPane().add(view);
		frame.revalidate();
		frame.repaint();
	}
}
