// Stand-in for the SolreVex Studio core: stores a result in a repository at the location the user types (//Repository/path).
package com.solrevex.gui.actions;

import java.awt.event.ActionEvent;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;

public class StoreInRepositoryAction extends ResourceAction {

	private static final long serialVersionUID = 1L;

	private final transient IOObject object;

	public StoreInRepositoryAction(IOObject object) {
		super(true, "store_in_repository");
		this.object = object;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String location = SwingTools.showRepositoryEntryInputDialog("store_in_repository", "");
		if (location == null) {
			return;
		}
		try {
			RepositoryManager.getInstance(null).store(object, new RepositoryLocation(location), null);
		} catch (RepositoryException ex) {
			SwingTools.showSimpleErrorMessage("cannot_store_obj_at_location", ex, location);
		}
	}
}
