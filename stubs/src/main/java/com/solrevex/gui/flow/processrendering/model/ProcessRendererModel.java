// Stand-in for the SolreVex Studio core: what the process view shows: the displayed operator chain.
package com.solrevex.gui.flow.processrendering.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solrevex.operator.OperatorChain;

public class ProcessRendererModel {

	private OperatorChain displayedChain;
	private final List<Runnable> displayedChainListeners = new CopyOnWriteArrayList<>();

	public OperatorChain getDisplayedChain() {
		return displayedChain;
	}

	public void setDisplayedChain(OperatorChain displayedChain) {
		this.displayedChain = displayedChain;
	}

	public void addDisplayedChainListener(Runnable listener) {
		displayedChainListeners.add(listener);
	}

	/** Tells the listeners that another chain is displayed. */
	public void fireDisplayedChainChanged() {
		displayedChainListeners.forEach(Runnable::run);
	}
}
