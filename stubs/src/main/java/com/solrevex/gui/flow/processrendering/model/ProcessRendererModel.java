// Stand-in for the SolreVex Studio core: what the process view shows: the displayed operator chain (no view draws it here).
package com.solrevex.gui.flow.processrendering.model;

import com.solrevex.operator.OperatorChain;

public class ProcessRendererModel {

	private OperatorChain displayedChain;

	public void setDisplayedChain(OperatorChain displayedChain) {
		this.displayedChain = displayedChain;
	}

	/** Tells the process view that another chain is displayed; no view listens here. */
	public void fireDisplayedChainChanged() {}
}
