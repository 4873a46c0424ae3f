// Stand-in for the SolreVex Studio core: adds actions to the context menu of the selected operators.
package com.solrevex.gui.actions;

import java.util.List;

import com.solrevex.gui.tools.ResourceAction;

public interface OperatorActionFactory {

	List<ResourceEntry> create(OperatorActionContext context);

	/** One menu entry: an action. */
	class ResourceEntry {

		private final ResourceAction action;

		public ResourceEntry(ResourceAction action) {
			this.action = action;
		}

		public ResourceAction getAction() {
			return action;
		}
	}
}
