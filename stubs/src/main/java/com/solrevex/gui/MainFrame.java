// Stand-in for the SolreVex Studio core: the main window: menus, tool bar (Run), repository tree and the result area that extensions add to.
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

	/** Told that the displayed process was saved (the title here shows no unsaved mark). */
	public void processHasBeenSaved() {}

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
		javax.swing.JSplitPane operatorsView = new javax.swing.JSplitPane(javax.swing.JSplitPane.VERTICAL_SPLIT,
				new javax.swing.JScrollPane(operatorList), propertyPanel);
		operatorsView.setPreferredSize(new java.awt.Dimension(420, 0));
		getContentPane().add(operatorsView, BorderLayout.EAST);
		operatorList.setCellRenderer((list, operator, index, selected, focused) -> new javax.swing.DefaultListCellRenderer()
				.getListCellRendererComponent(list, operator.getName(), index, selected, focused));
		operatorList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && operatorList.getSelectedValue() != null) {
				selectOperator(operatorList.getSelectedValue());
				propertyPanel.setSelection(List.of(operatorList.getSelectedValue()));
			}
		});
		fileMenu.add(newFromTemplateAction);
		fileMenu.add(SAVE_ACTION);
		toolsMenu.add(settingsAction);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setSize(1024, 768);
	}

	/** The operators of the displayed process, its subprocesses' included, by name; the selected one's parameters are shown. */
	private final javax.swing.JList<com.solrevex.operator.Operator> operatorList = new javax.swing.JList<>();

	/** File > New process from template: the chosen template of the template manager's becomes the displayed process. */
	private final javax.swing.Action newFromTemplateAction = new com.solrevex.gui.tools.ResourceAction("new_process_from_template") {

		private static final long serialVersionUID = 1L;

		@Override
		protected void loggedActionPerformed(java.awt.event.ActionEvent e) {
			Object[] names = com.solrevex.template.TemplateManager.INSTANCE.getTemplates().keySet().stream().sorted().toArray();
			Object name = javax.swing.JOptionPane.showInputDialog(MainFrame.this,
					com.solrevex.tools.I18N.getGUIMessage("gui.dialog.input.new_process_from_template.message"),
					(String) getValue(NAME), javax.swing.JOptionPane.QUESTION_MESSAGE, null, names, null);
			if (name != null) {
				try {
					setOpenedProcess(com.solrevex.template.TemplateManager.INSTANCE.createProcess((String) name));
				} catch (java.io.IOException | com.solrevex.tools.XMLException ex) {
					com.solrevex.gui.tools.SwingTools.showSimpleErrorMessage("cannot_open_process", ex);
				}
			}
		}
	};

	/** Tools > Settings: the settings dialog on every group of settings. */
	private final javax.swing.Action settingsAction = new com.solrevex.gui.tools.ResourceAction("settings") {

		private static final long serialVersionUID = 1L;

		@Override
		protected void loggedActionPerformed(java.awt.event.ActionEvent e) {
			new com.solrevex.gui.properties.SettingsDialog(null).setVisible(true);
		}
	};

	public JMenu getFileMenu() {
		return fileMenu;
	}

	public JMenu getProcessMenu() {
		return processMenu;
	}

	public JMenu getExtensionsMenu() {
		return extensionsMenu;
	}

	public JMenu getHelpMenu() {
		return helpMenu;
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

	/** Displays a process (its location in the title) and tells the process editors and storage listeners. */
	public void setOpenedProcess(Process process) {
		this.process = process;
		operatorList.setListData(process.getRootOperator().getAllInnerOperators().toArray(new com.solrevex.operator.Operator[0]));
		propertyPanel.setSelection(List.of());
		setTitle("SolreVex Studio" + (process.getProcessLocation() != null ? " - " + process.getProcessLocation() : ""));
		for (ExtendedProcessEditor editor : processEditors) {
			editor.processChanged(process);
		}
		storageListeners.forEach(l -> l.opened(process));
	}

	/** Displays the process in place of the current one. */
	public void setProcess(Process process, boolean newProcess) {
		setOpenedProcess(process);
	}

	private final transient List<com.solrevex.ProcessStorageListener> storageListeners = new CopyOnWriteArrayList<>();

	public void addProcessStorageListener(com.solrevex.ProcessStorageListener listener) {
		storageListeners.add(listener);
	}

	/** Tells the storage listeners that the process was stored. */
	public void fireProcessStored(Process process) {
		storageListeners.forEach(l -> l.stored(process));
	}

	public void addExtendedProcessEditor(ExtendedProcessEditor editor) {
		processEditors.add(editor);
	}

	private final javax.swing.JPanel newOperatorEditor = new javax.swing.JPanel();

	/** The operator tree (a plain panel: the stand-in lists no operators in the window). */
	public javax.swing.JComponent getNewOperatorEditor() {
		return newOperatorEditor;
	}

	/** Whether the displayed process has unsaved edits; the stand-in has no process editor, so it never has. */
	public boolean isChanged() {
		return false;
	}

	private final com.solrevex.gui.actions.Actions actions = new com.solrevex.gui.actions.Actions();

	public com.solrevex.gui.actions.Actions getActions() {
		return actions;
	}

	private final com.solrevex.gui.properties.PropertyPanel propertyPanel = new com.solrevex.gui.properties.PropertyPanel();

	public com.solrevex.gui.properties.PropertyPanel getPropertyPanel() {
		return propertyPanel;
	}

	/** Checks the displayed process again: its meta data rules run and its operators collect their setup errors. */
	public void validateProcess(boolean force) {
		if (getProcess() != null) {
			getProcess().getRootOperator().transformMetaData();
		}
	}

	public ProcessPanel getProcessPanel() {
		return processPanel;
	}

	private final RepositoryBrowser repositoryBrowser = new RepositoryBrowser();

	public RepositoryBrowser getRepositoryBrowser() {
		return repositoryBrowser;
	}

	/** The dock group of the main window's views. */
	public static final com.vlsolutions.swing.docking.DockGroup DOCK_GROUP_ROOT = new com.vlsolutions.swing.docking.DockGroup("root");

	private final java.util.Map<String, com.vlsolutions.swing.docking.Dockable> dockables = new java.util.concurrent.ConcurrentHashMap<>();
	private javax.swing.JTabbedPane dockArea;

	/** Inserts a menu into the menu bar at the index (-1: at the end). */
	public void addMenu(int index, JMenu menu) {
		getJMenuBar().add(menu, index);
		getJMenuBar().revalidate();
	}

	/** Registers a view that can be opened by its dock key. */
	public void registerDockable(com.vlsolutions.swing.docking.Dockable dockable) {
		dockables.put(dockable.getDockKey().getKey(), dockable);
		if (dockingDesktop != null && dockingDesktop.getContext().getDockableByKey(dockable.getDockKey().getKey()) == null) {
			dockingDesktop.registerDockable(dockable);
		}
	}

	private com.vlsolutions.swing.docking.DockingDesktop dockingDesktop;

	/**
	 * The docking desktop of the perspectives' views: a tab "Views" of the view area (made when first asked for); the
	 * views registered with it are also the window's, shown by key.
	 */
	public com.vlsolutions.swing.docking.DockingDesktop getDockingDesktop() {
		if (dockingDesktop == null) {
			dockingDesktop = new com.vlsolutions.swing.docking.DockingDesktop() {

				private static final long serialVersionUID = 1L;

				@Override
				public void registerDockable(com.vlsolutions.swing.docking.Dockable dockable) {
					super.registerDockable(dockable);
					MainFrame.this.registerDockable(dockable);
				}
			};
			if (dockArea == null) {
				dockArea = new javax.swing.JTabbedPane();
				dockArea.setPreferredSize(new java.awt.Dimension(800, 250));
				getContentPane().add(dockArea, BorderLayout.SOUTH);
			}
			dockArea.addTab("Views", dockingDesktop);
			for (com.vlsolutions.swing.docking.Dockable dockable : dockables.values()) {
				registerDockable(dockable);
			}
		}
		return dockingDesktop;
	}

	public com.vlsolutions.swing.docking.Dockable getDockable(String key) {
		return dockables.get(key);
	}

	/** Shows the registered view of that key in the view area at the bottom of the window. */
	public void showDockable(String key) {
		com.vlsolutions.swing.docking.Dockable dockable = dockables.get(key);
		if (dockable == null) {
			return;
		}
		if (dockArea == null) {
			dockArea = new javax.swing.JTabbedPane();
			dockArea.setPreferredSize(new java.awt.Dimension(800, 250));
			getContentPane().add(dockArea, BorderLayout.SOUTH);
		}
		if (dockArea.indexOfComponent(dockable.getComponent()) < 0) {
			dockArea.addTab(dockable.getDockKey().getName(), dockable.getComponent());
		}
		dockArea.setSelectedComponent(dockable.getComponent());
		getContentPane().revalidate();
	}

	public void removeExtendedProcessEditor(ExtendedProcessEditor editor) {
		processEditors.remove(editor);
	}

	/** Selects the operator and tells the process editors. */
	public void selectOperator(com.solrevex.operator.Operator operator) {
		for (ExtendedProcessEditor editor : processEditors) {
			editor.setSelection(java.util.Collections.singletonList(operator));
		}
	}

	/** Runs the displayed process in the background and shows its results (or its error). */
	public void runProcess() {
		Process running = process;
		new com.solrevex.gui.tools.ProgressThread("run_process") {

			@Override
			public void run() {
				try {
					com.solrevex.operator.IOContainer results = running.run();
					com.solrevex.gui.tools.SwingTools.invokeLater(() -> resultDisplay.showResults(results));
				} catch (com.solrevex.operator.OperatorException | RuntimeException e) {
					com.solrevex.gui.tools.SwingTools.showSimpleErrorMessage("process_failed", e);
				}
			}
		}.start();
	}

	/** Runs the opened process: Process > Run and the tool bar. */
	private final javax.swing.Action runAction = new com.solrevex.gui.tools.ResourceAction("run") {

		private static final long serialVersionUID = 1L;

		@Override
		protected void loggedActionPerformed(java.awt.event.ActionEvent e) {
			runProcess();
		}
	};

	{
		processMenu.add(runAction);
		toolBar.add(runAction);
	}

	public javax.swing.Action getRunAction() {
		return runAction;
	}

	private final com.solrevex.repository.gui.RepositoryTree repositoryTree = new com.solrevex.repository.gui.RepositoryTree();

	{
		repositoryTree.setVisibleRowCount(12);
		repositoryBrowser.add(new javax.swing.JScrollPane(repositoryTree), BorderLayout.SOUTH);
	}

	/** The tree of the entries of the repositories on disk, below the repository browser. */
	public com.solrevex.repository.gui.RepositoryTree getRepositoryTree() {
		return repositoryTree;
	}

	private final com.solrevex.gui.tools.logging.LogViewer logViewer = new com.solrevex.gui.tools.logging.LogViewer();
	private final PerspectiveController perspectiveController = new PerspectiveController();

	/** The process state while nothing runs (1: paused, 2: running). */
	public static final int PROCESS_STATE_STOPPED = 0;

	/** The application's window, or null without a GUI. */
	public static javax.swing.JFrame getApplicationFrame() {
		return ApplicationFrame.getApplicationFrame();
	}

	public com.solrevex.gui.tools.logging.LogViewer getLogViewer() {
		return logViewer;
	}

	public PerspectiveController getPerspectiveController() {
		return perspectiveController;
	}

	/** Closes the displayed process; false if the user keeps it (the stand-in has no unsaved changes to ask about). */
	public boolean close() {
		return true;
	}

	/** Closes the window (the studio would restart where asked; the stand-in only closes). */
	public void exit(boolean relaunch) {
		dispose();
	}

	/** The state of the displayed process's run, one of the PROCESS_STATE values. */
	public int getProcessState() {
		return PROCESS_STATE_STOPPED;
	}

	/** Asks the displayed process to stop. */
	public void stopProcess() {
		process.stop();
	}

	/** Displays a process (showInfo and sourceName only concern the studio's messages). */
	public void setOpenedProcess(Process process, boolean showInfo, String sourceName) {
		setOpenedProcess(process);
	}

	private final JMenu importMenu = new JMenu("Import Data");
	private final transient com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizardRegistry dataImportWizardRegistry =
			new com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizardRegistry(importMenu);

	{
		fileMenu.add(importMenu);
	}

	/** The data import wizards; their actions are in File > Import Data. */
	public com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizardRegistry getDataImportWizardRegistry() {
		return dataImportWizardRegistry;
	}

	/** Saves the opened process (enabled where it has unsaved changes). */
	public final javax.swing.Action SAVE_ACTION = new javax.swing.AbstractAction("Save") {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
			com.solrevex.gui.actions.SaveAction.save(getProcess());
		}
	};
}
