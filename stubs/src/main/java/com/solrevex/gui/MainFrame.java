// Stand-in for the SolreVex Studio core: the main window: menus, tool bar and the result area that extensions add to.
package com.solrevex.gui;

import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import com.solrevex.Process;
import com.solrevex.gui.flow.ProcessPanel;
import com.solrevex.gui.processeditor.ExtendedProcessEditor;
import com.solrevex.repository.gui.RepositoryBrowser;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private final JMenu fileMenu = new JMenu("File");
	private final JMenu editMenu = new JMenu("Edit");
	private final JMenu processMenu = new JMenu("Process");
	private final JMenu toolsMenu = new JMenu("Tools");
	private final JMenu viewMenu = new JMenu("View");
	private final JMenu extensionsMenu = new JMenu("Extensions");
	private final JMenu helpMenu = new JMenu("Help");
	private final JToolBar toolBar = new JToolBar();
	private final ResultDisplay resultDisplay = new ResultDisplay();

	public MainFrame() {
		super("SolreVex Studio");
		JMenuBar menuBar = new JMenuBar();
		for (JMenu menu : new JMenu[] { fileMenu, editMenu, processMenu, viewMenu, toolsMenu, extensionsMenu, helpMenu }) {
			menuBar.add(menu);
		}
		setJMenuBar(menuBar);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(resultDisplay, BorderLayout.CENTER);
		getContentPane().add(repositoryBrowser, BorderLayout.WEST);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setSize(1024, 768);
	}

	public JMenu getFileMenu() {
		return fileMenu;
	}

	public JMenu getEditMenu() {
		return editMenu;
	}

	public JMenu getProcessMenu() {
		return processMenu;
	}

	public JMenu getToolsMenu() {
		return toolsMenu;
	}

	public JMenu getViewMenu() {
		return viewMenu;
	}

	public JMenu getExtensionsMenu() {
		return extensionsMenu;
	}

	public JMenu getHelpMenu() {
		return helpMenu;
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	public ResultDisplay getResultDisplay() {
		return resultDisplay;
	}

	private transient Process process = new Process();
	private final ProcessPanel processPanel = new ProcessPanel();
	private final transient List<ExtendedProcessEditor> processEditors = new CopyOnWriteArrayList<>();

	/** The displayed process. */
	public Process getProcess() {
		return process;
	}

	/** Displays a process and tells the process editors. */
	public void setOpenedProcess(Process process) {
		this.process = process;
		for (ExtendedProcessEditor editor : processEditors) {
			editor.processChanged(process);
		}
	}

	public void addExtendedProcessEditor(ExtendedProcessEditor editor) {
		processEditors.add(editor);
	}

	public ProcessPanel getProcessPanel() {
		return processPanel;
	}

	private final RepositoryBrowser repositoryBrowser = new RepositoryBrowser();

	public RepositoryBrowser getRepositoryBrowser() {
		return repositoryBrowser;
	}
}
