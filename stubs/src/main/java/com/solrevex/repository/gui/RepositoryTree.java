// Stand-in for the SolreVex Studio core: a tree of the entries of the repositories on disk; a double-click opens a process or connection, the context menu offers opening, new connections and the registered repository actions.
package com.solrevex.repository.gui;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.gui.ConnectionEditDialog;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryActionCondition;
import com.solrevex.repository.RepositoryActionConditionImplStandard;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.RepositoryManagerListener;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.repository.gui.actions.CreateFolderAction;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.repository.resource.ResourceRepository;
import com.solrevex.tools.LogService;
import com.solrevex.tools.XMLException;

public class RepositoryTree extends JTree {

	private static final long serialVersionUID = 1L;

	/** An action class registered for the tree's context menu, with the condition under which it is offered. */
	private static final class RegisteredAction {

		private final Class<? extends AbstractRepositoryAction<?>> actionClass;
		private final RepositoryActionCondition condition;

		private RegisteredAction(Class<? extends AbstractRepositoryAction<?>> actionClass, RepositoryActionCondition condition) {
			this.actionClass = actionClass;
			this.condition = condition;
		}
	}

	private static final List<RegisteredAction> ACTIONS = new CopyOnWriteArrayList<>();

	static {
		ACTIONS.add(new RegisteredAction(CreateFolderAction.class,
				new RepositoryActionConditionImplStandard(new Class<?>[] { Folder.class }, new Class<?>[0])));
	}

	/** Registers an action (made with the tree as its only argument) for the context menu, at its end. */
	public static void addRepositoryAction(Class<? extends AbstractRepositoryAction<?>> actionClass, RepositoryActionCondition condition,
			boolean hasSeparatorBefore, boolean hasSeparatorAfter) {
		addRepositoryAction(actionClass, condition, null, hasSeparatorBefore, hasSeparatorAfter);
	}

	/**
	 * Registers an action for the context menu right after the registered action of the anchor class (at the end where
	 * that is not registered). An action class is registered once: the start calls the extensions' GUI hooks for each
	 * main window.
	 */
	public static synchronized void addRepositoryAction(Class<? extends AbstractRepositoryAction<?>> actionClass,
			RepositoryActionCondition condition, Class<? extends Action> insertAfterThisAction, boolean hasSeparatorBefore,
			boolean hasSeparatorAfter) {
		int anchor = -1;
		for (int i = 0; i < ACTIONS.size(); i++) {
			if (ACTIONS.get(i).actionClass == actionClass) {
				return;
			}
			if (ACTIONS.get(i).actionClass == insertAfterThisAction) {
				anchor = i;
			}
		}
		ACTIONS.add(anchor < 0 ? ACTIONS.size() : anchor + 1, new RegisteredAction(actionClass, condition));
	}

	/** Opens the stored process in the main window. */
	public static void openProcess(ProcessEntry entry) {
		try {
			Process process = new RepositoryProcessLocation(entry.getLocation()).load(null);
			if (SolreVexGUI.getMainFrame() != null) {
				SolreVexGUI.getMainFrame().setOpenedProcess(process);
			}
		} catch (IOException | XMLException e) {
			SwingTools.showSimpleErrorMessage("cannot_open_process", e);
		}
	}

	/** Opens the stored connection in its type's edit dialog; null where it cannot be read. */
	public static ConnectionEditDialog openConnection(ConnectionEntry entry) {
		try {
			return ConnectionEditDialog.open(ApplicationFrame.getApplicationFrame(), entry);
		} catch (RepositoryException e) {
			SwingTools.showSimpleErrorMessage("cannot_open_connection", e);
			return null;
		}
	}

	/** Opens a process in the main window, a connection in its edit dialog, a binary entry through its suffix's callback. */
	public static void open(Entry entry) {
		if (entry instanceof ProcessEntry) {
			openProcess((ProcessEntry) entry);
		} else if (entry instanceof ConnectionEntry) {
			openConnection((ConnectionEntry) entry);
		} else if (entry instanceof com.solrevex.repository.BinaryEntry binary) {
			OpenBinaryEntryCallback callback = OpenBinaryEntryActionRegistry.getInstance().getCallback(binary.getName());
			if (callback != null) {
				callback.openEntry(binary);
			}
		}
	}

	/** Asks for a name, stores a new connection of the type in the folder and opens it; null when cancelled. */
	public ConnectionEditDialog createConnection(Folder folder, String type) {
		String name = SwingTools.showRepositoryEntryInputDialog("repository.new_connection", "", type);
		if (name == null) {
			return null;
		}
		try {
			RepositoryLocation location = folder.getLocation();
			LocalRepository repository = LocalRepository.of(RepositoryManager.getInstance(null).getRepository(location.getRepositoryName()));
			if (repository == null) {
				throw new RepositoryException("Repository " + location.getRepositoryName() + " cannot store connections.");
			}
			String path = (location.getPath().endsWith("/") ? location.getPath() : location.getPath() + "/") + name;
			repository.storeConnection(ConnectionHandlerRegistry.getInstance().getHandler(type).createNewConnectionInformation(name), path);
			refresh();
			return openConnection((ConnectionEntry) repository.locate(path));
		} catch (RepositoryException e) {
			SwingTools.showSimpleErrorMessage("cannot_save_connection", e);
			return null;
		}
	}

	/** A tree of the repositories on the given background; the owner and the flags of what is shown are not told apart here. */
	public RepositoryTree(java.awt.Dialog owner, boolean onlyFolders, boolean onlyWritableRepositories, boolean installDraghandler,
			java.awt.Color background) {
		this();
		setBackground(background);
	}

	private boolean popupDisabled;

	/** A tree in a dialog (the stand-in lists all entries: the flags, drag handler and filter are not applied). */
	public RepositoryTree(java.awt.Dialog owner, boolean onlyFolders, boolean onlyWritable, boolean installDragHandler,
			java.awt.Color background, java.util.function.Predicate<Entry> filter) {
		this();
		setBackground(background);
	}

	/** Whether the context menu is not shown. */
	public void setPopupDisabled(boolean disabled) {
		popupDisabled = disabled;
	}

	public RepositoryTree() {
		setRootVisible(false);
		setShowsRootHandles(true);
		setCellRenderer(new RepositoryTreeCellRenderer());
		addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && path != null) {
					open((Entry) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});
		RepositoryManager.getInstance(null).addRepositoryManagerListener(new RepositoryManagerListener() {

			@Override
			public void repositoryWasAdded(Repository repository) {
				SwingUtilities.invokeLater(RepositoryTree.this::refresh);
			}

			@Override
			public void repositoryWasRemoved(Repository repository) {
				SwingUtilities.invokeLater(RepositoryTree.this::refresh);
			}
		});
		refresh();
	}

	/** Reads the repositories on disk anew. */
	public void refresh() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Repositories");
		for (Repository repository : RepositoryManager.getInstance(null).getRepositories()) {
			if (LocalRepository.of(repository) != null) {
				try {
					root.add(node(LocalRepository.of(repository)));
				} catch (RepositoryException e) {
					LogService.getRoot().log(Level.WARNING, "Cannot read repository " + repository.getName(), e);
				}
			} else if (repository instanceof ResourceRepository) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(repository);
				try {
					((ResourceRepository) repository).getEntryNames().forEach(name -> node.add(new DefaultMutableTreeNode(name, false)));
				} catch (IOException e) {
					LogService.getRoot().log(Level.WARNING, "Cannot read repository " + repository.getName(), e);
				}
				root.add(node);
			}
		}
		setModel(new DefaultTreeModel(root));
	}

	private static DefaultMutableTreeNode node(Folder folder) throws RepositoryException {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(folder);
		for (Folder subfolder : folder.getSubfolders()) {
			node.add(node(subfolder));
		}
		for (DataEntry entry : folder.getDataEntries()) {
			node.add(new DefaultMutableTreeNode(entry, false));
		}
		return node;
	}

	/** Reads the repositories again; {@code REFRESH_ACTION.actionPerformed(folder)} does this for a folder. */
	public final RefreshAction REFRESH_ACTION = new RefreshAction();

	/** Refreshes the tree (for the folder whose content changed). */
	public class RefreshAction {

		public void actionPerformed(Folder folder) {
			refresh();
		}
	}

	/** Selects the entry at the location where the tree shows one. */
	public void expandAndSelectIfExists(com.solrevex.repository.RepositoryLocation location) {
		try {
			Entry entry = location.locateEntry();
			if (entry != null) {
				selectEntry(entry);
			}
		} catch (RepositoryException e) {
			LogService.getRoot().log(Level.FINE, "No entry at " + location, e);
		}
	}

	/** Selects the entry's node, where the tree shows it. */
	public void selectEntry(Entry entry) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
		for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			if (entry.equals(node.getUserObject())) {
				setSelectionPath(new TreePath(node.getPath()));
				return;
			}
		}
	}

	/** The first selected entry, or null. */
	public Entry getSelectedEntry() {
		List<Entry> entries = getSelectedEntries();
		return entries.isEmpty() ? null : entries.get(0);
	}

	public List<Entry> getSelectedEntries() {
		List<Entry> entries = new ArrayList<>();
		TreePath[] paths = getSelectionPaths();
		if (paths != null) {
			for (TreePath path : paths) {
				Object object = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				if (object instanceof Entry) {
					entries.add((Entry) object);
				}
			}
		}
		return entries;
	}

	/**
	 * The actions offered for the selected entries: "Open" for one process or connection, "New ... connection" per
	 * registered connection type for one folder, then the registered actions.
	 */
	public List<Action> getContextActions() {
		List<Action> actions = new ArrayList<>();
		List<Entry> selected = getSelectedEntries();
		if (selected.size() == 1 && (selected.get(0) instanceof ProcessEntry || selected.get(0) instanceof ConnectionEntry)) {
			actions.add(new ResourceAction(true, "repository_open") {

				private static final long serialVersionUID = 1L;

				@Override
				protected void loggedActionPerformed(ActionEvent e) {
					open(selected.get(0));
				}
			});
		}
		if (selected.size() == 1 && selected.get(0) instanceof Folder) {
			for (String type : ConnectionHandlerRegistry.getInstance().getAllTypes()) {
				actions.add(new ResourceAction(true, "repository_new_connection", type) {

					private static final long serialVersionUID = 1L;

					@Override
					protected void loggedActionPerformed(ActionEvent e) {
						createConnection((Folder) selected.get(0), type);
					}
				});
			}
		}
		for (RegisteredAction registered : ACTIONS) {
			if (registered.condition.evaluate(selected)) {
				try {
					actions.add(registered.actionClass.getConstructor(RepositoryTree.class).newInstance(this));
				} catch (ReflectiveOperationException e) {
					LogService.getRoot().log(Level.WARNING, "Cannot create repository action " + registered.actionClass.getName(), e);
				}
			}
		}
		return actions;
	}

	private void showPopup(MouseEvent e) {
		if (e.isPopupTrigger() && !popupDisabled) {
			TreePath path = getPathForLocation(e.getX(), e.getY());
			if (path != null) {
				setSelectionPath(path);
			}
			JPopupMenu menu = new JPopupMenu();
			getContextActions().forEach(menu::add);
			if (menu.getComponentCount() > 0) {
				menu.show(this, e.getX(), e.getY());
			}
		}
	}
}
