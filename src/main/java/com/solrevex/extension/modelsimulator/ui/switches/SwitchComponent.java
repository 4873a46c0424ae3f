package com.solrevex.extension.modelsimulator.ui.switches;

import com.solrevex.extension.modelsimulator.modelwizard.ModelWizardProcessModel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

/**
 * One switch of the model selection step: a model type or a setting, identified by its switch ID.
 * getParameters may return null, in which case no parameters are recorded for it.
 */
public abstract class SwitchComponent extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Is told when a switch is turned on or off. */
	@FunctionalInterface
	public interface SwitchListener {

		void switchChanged(SwitchComponent switchComponent, boolean selected);
	}

	private final List<SwitchListener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(SwitchListener listener) {
		listeners.add(listener);
	}

	/** Tells the listeners the switch's current state. */
	protected void notifyListeners() {
		for (SwitchListener listener : listeners) {
			listener.switchChanged(this, isSelected());
		}
	}

	public abstract Object getSwitchID();

	public abstract Map<String, String> getParameters();

	public abstract boolean isSelected();

	public abstract void initializeSelectionState(ModelWizardProcessModel processModel);

	public abstract void clearErrorLabel();
}
