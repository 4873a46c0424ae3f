/*
 * Lets users drag repository entries onto the process list and run them in the background.
 * dragEnter allows a drag only when it carries one repository location, or a list of them, and at
 * least one location resolves to a ProcessEntry; otherwise it rejects the drag. drop resolves the
 * same locations again and loads each process from its stored XML. It tags each process with its
 * repository location and hands it to the shared BackgroundExecutionProcessesController. Both
 * methods check the single-location flavor before the list flavor.
 */
package com.solrevex.extension.concurrency.gui.helper;

import com.solrevex.RepositoryProcessLocation;
import com.solrevex.extension.concurrency.gui.BackgroundExecutionProcessesController;
import com.solrevex.gui.dnd.RepositoryLocationList;
import com.solrevex.gui.dnd.TransferableOperator;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;

import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.logging.Level;

/**
 * The Drop Listener for the process list.
 * This will listen for drop events from the repository browser etc and show the possible drop actions.
 * If a drop event occurs we load the corresponding process and start it for the background execution.
 *
 */
public class ProcessDropListener extends DropTargetAdapter {


	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// A drag carrying one location is allowed when that location resolves to a process;
		// returning early skips the rejection at the end.
		if (dtde.isDataFlavorSupported(TransferableOperator.LOCAL_TRANSFERRED_REPOSITORY_LOCATION_FLAVOR)) {
			try {
				RepositoryLocation repositoryLocation = (RepositoryLocation) dtde
						.getTransferable()
						.getTransferData(
								TransferableOperator.LOCAL_TRANSFERRED_REPOSITORY_LOCATION_FLAVOR);
				Entry locateEntry = repositoryLocation.locateEntry();
				if (locateEntry instanceof ProcessEntry) {
					return;
				}
			}catch (Exception e) {
				// Any failure to read or resolve the data is printed, and the drag then falls
				// through to rejection.
				e.printStackTrace();
			}
		}else if (dtde.isDataFlavorSupported(TransferableOperator.LOCAL_TRANSFERRED_REPOSITORY_LOCATION_LIST_FLAVOR)) {
			try {
				RepositoryLocationList repositoryLocationList = (RepositoryLocationList) dtde
						.getTransferable()
						.getTransferData(
								TransferableOperator.LOCAL_TRANSFERRED_REPOSITORY_LOCATION_LIST_FLAVOR);
				// For a list, one process among the entries is enough to allow the drag, even if
				// the other entries are not processes.
				for (RepositoryLocation loc : repositoryLocationList.getAll()) {
					Entry locateEntry = loc.locateEntry();
					if (locateEntry instanceof ProcessEntry) {
						return;
					}
				}
				
				RepositoryLocation repositoryLocation = (RepositoryLocation) dtde
						.getTransferable()
						.getTransferData(
								TransferableOperator.LOCAL_TRANSFERRED_REPOSITORY_LOCATION_FLAVOR);
				Entry locateEntry = repositoryLocation.locateEntry();
				if (locateEntry instanceof ProcessEntry) {
					return;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reached for unsupported flavors, non-process entries and failures alike.
		dtde.rejectDrag();
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		// The drop is accepted with the user's chosen action before its data is read; success
		// stays false unless a process is actually submitted.
		dtde.acceptDrop(dtde.getDropAction());
		boolean success = false;
		if (dtde.isDataFlavorSupported(TransferableOperator.LOCAL_TRANSFERRED_REPOSITORY_LOCATION_FLAVOR)) {
			try {
				RepositoryLocation repositoryLocation = (RepositoryLocation) dtde
						.getTransferable()
						.getTransferData(
								TransferableOperator.LOCAL_TRANSFERRED_REPOSITORY_LOCATION_FLAVOR);
				Entry locateEntry = repositoryLocation.locateEntry();
				if (locateEntry instanceof ProcessEntry) {
					// The process is rebuilt from the entry's stored XML, and its location is set
					// so it stays tied to the repository entry it came from.
					com.solrevex.Process process = new com.solrevex.Process(((ProcessEntry) locateEntry).retrieveXML());
					process.setProcessLocation(new RepositoryProcessLocation(repositoryLocation));
					
					BackgroundExecutionProcessesController.INSTANCE.executeProcess(process);
					success = true;
				}else {
					LogService.getRoot().info("Droped object is not a Process");
				}
			}catch (Exception e) {
				// Reading, resolving or submitting may fail; the drop is then reported as
				// unsuccessful.
				LogService.getRoot().log(Level.WARNING, "Failed to submit process for background execution.", e);
			} 
		}else if (dtde.isDataFlavorSupported(TransferableOperator.LOCAL_TRANSFERRED_REPOSITORY_LOCATION_LIST_FLAVOR)) {
			try {
				RepositoryLocationList repositoryLocationList = (RepositoryLocationList) dtde
						.getTransferable()
						.getTransferData(
								TransferableOperator.LOCAL_TRANSFERRED_REPOSITORY_LOCATION_LIST_FLAVOR);
				// Each process entry in the list is submitted as its own background run, and other
				// entry types are skipped. If an entry throws, runs already submitted keep going
				// and the rest of the list is not processed.
				for (RepositoryLocation loc : repositoryLocationList.getAll()) {
					Entry locateEntry = loc.locateEntry();
					if (locateEntry instanceof ProcessEntry) {
						com.solrevex.Process process = new com.solrevex.Process(((ProcessEntry) locateEntry).retrieveXML());
						process.setProcessLocation(new RepositoryProcessLocation(loc));
						
						BackgroundExecutionProcessesController.INSTANCE.executeProcess(process);
						success = true;
					}
				}

			}catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Failed to submit process for background execution.", e);
			}
		} 
		// Tells the drag source whether at least one process was submitted.
		dtde.dropComplete(success);

	}

}
