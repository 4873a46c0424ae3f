package com.solrevex.extension.window;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import com.solrevex.connection.gui.ConnectionEditDialog;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryTree;

/** Drives the main window's repository tree and dialogs as a user would, for the window tests. */
public final class WindowDriver {

	private WindowDriver() {}

	/** Waits (at most 30 seconds) until the condition, checked on the event thread, holds. */
	public static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (!SwingTools.invokeAndWaitWithResult(condition::getAsBoolean) && System.nanoTime() < end) {
			Thread.sleep(100);
		}
		assertTrue(SwingTools.invokeAndWaitWithResult(condition::getAsBoolean), what);
	}

	/** The shown edit dialog of the connection of that name (other than the one given). */
	public static ConnectionEditDialog shownConnection(String name, ConnectionEditDialog other) throws InterruptedException {
		ConnectionEditDialog[] shown = new ConnectionEditDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog d && w.isShowing() && name.equals(d.getTitle())
						&& d.getRootPane().getClientProperty(ConnectionEditDialog.class) != other) {
					shown[0] = (ConnectionEditDialog) d.getRootPane().getClientProperty(ConnectionEditDialog.class);
				}
			}
			return shown[0] != null;
		}, "the dialog of connection " + name);
		return shown[0];
	}

	/** Selects the node of the entry at the location (made visible) and returns its row bounds. */
	public static Rectangle select(RepositoryTree tree, String location) {
		return SwingTools.invokeAndWaitWithResult(() -> {
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			for (var e = root.depthFirstEnumeration(); e.hasMoreElements();) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
				if (String.valueOf(node.getUserObject()).equals(location)) {
					TreePath treePath = new TreePath(node.getPath());
					tree.makeVisible(treePath);
					tree.setSelectionPath(treePath);
					return tree.getPathBounds(treePath);
				}
			}
			throw new AssertionError("not in the tree: " + location);
		});
	}

	/** The context menu's entries for the entry at the location. */
	public static List<Action> contextMenu(RepositoryTree tree, String location) {
		select(tree, location);
		return SwingTools.invokeAndWaitWithResult(tree::getContextActions);
	}

	/** Runs the context menu entry of that name later on the event thread (it may ask in a modal dialog); true once done. */
	public static AtomicBoolean choose(RepositoryTree tree, String location, String name) {
		Action action = contextMenu(tree, location).stream().filter(a -> name.equals(a.getValue(Action.NAME))).findFirst()
				.orElseThrow(() -> new AssertionError("no entry " + name + " for " + location));
		AtomicBoolean done = new AtomicBoolean();
		SwingUtilities.invokeLater(() -> {
			action.actionPerformed(null);
			done.set(true);
		});
		return done;
	}

	/** Types the text into the shown input dialog and presses OK; a null text presses Cancel. */
	public static void answer(String text) throws InterruptedException {
		JDialog[] dialog = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog d && w.isShowing() && find(d, JOptionPane.class) != null) {
					dialog[0] = d;
				}
			}
			return dialog[0] != null;
		}, "an input dialog");
		SwingUtilities.invokeLater(() -> {
			if (text == null) {
				button(dialog[0], "Cancel").doClick();
			} else {
				find(dialog[0], JTextField.class).setText(text);
				button(dialog[0], "OK").doClick();
			}
		});
	}

	/** A folder, not yet made, for a new repository in the repositories folder (the start holds it as a repository). */
	public static File newRepositoryFolder(String prefix) {
		return new File(RepositoryManager.getRepositoriesFolder(), prefix + System.nanoTime());
	}

	/** Closes the window, deletes the repository's folder and lets the repository manager drop it. */
	public static void close(MainFrame frame, File repositoryFolder) throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
		try (var paths = Files.walk(repositoryFolder.toPath())) {
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		RepositoryManager.getInstance(null);
	}

	public static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			T inner = c instanceof Container ? find((Container) c, type) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** The components of the type below the root (at any depth) that pass the test. */
	public static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(findAll((Container) child, type, test));
			}
		}
		return found;
	}

	public static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton b && text.equals(b.getText())) {
				return b;
			}
			AbstractButton inner = c instanceof Container ? button((Container) c, text) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}
}
