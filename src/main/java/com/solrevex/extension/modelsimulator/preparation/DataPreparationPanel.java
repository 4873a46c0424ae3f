package com.solrevex.extension.modelsimulator.preparation;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.modelsimulator.ui.UnclosableDockKey;
import com.solrevex.operator.ports.DeliveringPortIdentifier;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.repository.RepositoryLocation;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * The dockable of the "turbo_prep" perspective: it holds the {@link MainView} and takes the data that other
 * parts of the studio hand to Turbo Prep.
 */
public class DataPreparationPanel extends JPanel implements Dockable {

	private static final long serialVersionUID = 1L;

	public static final String DOCK_KEY_TURBO_PREP = "turbo_prep";

	private final DockKey dockKey = new UnclosableDockKey(DOCK_KEY_TURBO_PREP);

	public DataPreparationPanel() {
		setLayout(new BorderLayout());
		add(MainView.getSingleton(), BorderLayout.CENTER);
	}

	/** Adds the data of the repository entry as a new data set. */
	public void addRepositoryLocation(RepositoryLocation location) {
		MainView.getSingleton().addDataFromLocation(location);
	}

	/** Adds the data of the repository entry as a new data set of the given name. */
	public void addRepositoryLocation(RepositoryLocation location, String name) {
		MainView.getSingleton().addDataPath(location, name);
	}

	/** Adds the data that a port of the open process delivers. */
	public void addDataFromProcess(ExampleSet exampleSet, OutputPort port) {
		MainView.getSingleton().addDataFromProcess(exampleSet, port, null);
	}

	/** Adds the data that the identified port of the open process delivered. */
	public void addDataFromProcess(ExampleSet exampleSet, DeliveringPortIdentifier identifier) {
		MainView.getSingleton().addDataFromProcess(exampleSet, null, identifier);
	}

	@Override
	public DockKey getDockKey() {
		return dockKey;
	}

	@Override
	public Component getComponent() {
		return this;
	}
}
