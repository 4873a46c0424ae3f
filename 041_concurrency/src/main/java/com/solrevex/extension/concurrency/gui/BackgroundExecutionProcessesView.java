/*
 * Shows background process and operator executions in a dockable panel, with a filtered list on
 * the left and, on the right, the selected execution's details above its log tables. The list's
 * model and the running, pending and finished visibility flags are static in
 * BackgroundExecutionsFilterControl, so every instance of this view shares them, and each toggle
 * reapplies the filter. A listener on BackgroundExecutionService adds and removes list entries as
 * executions come and go. Selecting an entry stores it in selectedProcess, which the detail,
 * toolbar and popup code all read. A single-threaded scheduler rebuilds the detail area once a
 * second on the Swing event thread; removeNotify shuts it down and addNotify restarts it. Dropping
 * a repository location onto the panel starts that process in the background.
 */
package com.solrevex.extension.concurrency.gui;

import com.solrevex.datatable.DataTable;
import com.solrevex.extension.concurrency.execution.BackgroundExecution;
import com.solrevex.extension.concurrency.execution.BackgroundExecutionService;
import com.solrevex.extension.concurrency.execution.BackgroundExecutionServiceListener;
import com.solrevex.extension.concurrency.execution.BackgroundExecutionsFilterControl;
import com.solrevex.extension.concurrency.execution.OperatorBackgroundExecution;
import com.solrevex.extension.concurrency.execution.ProcessBackgroundExecution;
import com.solrevex.extension.concurrency.execution.ProcessBackgroundExecutionState;
import com.solrevex.extension.concurrency.execution.ProcessExecutionStackEntry;
import com.solrevex.extension.concurrency.gui.action.OpenExecutionProcessAction;
import com.solrevex.extension.concurrency.gui.action.OpenExecutionResultAction;
import com.solrevex.extension.concurrency.gui.action.RemoveExecutionAction;
import com.solrevex.extension.concurrency.gui.action.RemoveFinishedExecutionsAction;
import com.solrevex.extension.concurrency.gui.action.StopExecutionAction;
import com.solrevex.gui.actions.ToggleAction;
import com.solrevex.gui.dnd.TransferableOperator;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJToolBar;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceActionAdapter;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.components.DropDownPopupButton;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObject;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryLocation;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A view object for the background execution processes.
 */
public class BackgroundExecutionProcessesView extends JPanel implements Dockable {

	/** the selected process/operator execution process */
	private BackgroundExecution selectedProcess = null;

	/** container for result / stack / logsview */
	private JSplitPane infoPanel;

	/** the processList JList view */
	private JList<BackgroundExecution> backgroundExecutionsView = new JList<BackgroundExecution>();

	/** root node of the subtask tree */
	private DefaultMutableTreeNode root = new DefaultMutableTreeNode("SubTasks");

	/** view panel */
	JPanel executionInfoPanel;

	/** view panel */
	JTree subtaskPanel = new JTree(root);

	/** view panel */
	JList<ProcessExecutionStackEntry> stackPanel = new JList<ProcessExecutionStackEntry>();

	/** view panel */
	JList<DataTable> logPanel = new JList<DataTable>();

	/** view panel */
	JList<Object> resultPanel = new JList<Object>();

	/** toggles the visibility of running executions */
	private final transient ToggleAction SHOW_RUNNING_EXECUTIONS_ACTION = new ToggleAction(true,
			"toolkit.show_running_executions") {

		private static final long serialVersionUID = 1L;

		{
			// Runs during field initialisation, before the constructor body, so the static flag
			// and the filter already match the selected state before the list is given its model.
			setSelected(true);
			actionToggled(null);
		}

		@Override
		public void actionToggled(ActionEvent e) {
			// The flag is static, so toggling it in one view changes the filter for every view
			// that uses the shared filtered list.
			BackgroundExecutionsFilterControl.SHOW_RUNNING_EXECUTIONS = isSelected();
			revalidateFilter();
		}
	};

	/** toggles the visibility of pending executions */
	private final transient ToggleAction SHOW_PENDING_EXECUTIONS_ACTION = new ToggleAction(true,
			"toolkit.show_pending_executions") {

		private static final long serialVersionUID = 1L;

		{
			setSelected(true);
			actionToggled(null);
		}

		@Override
		public void actionToggled(ActionEvent e) {
			BackgroundExecutionsFilterControl.SHOW_PENDING_EXECUTIONS = isSelected();
			revalidateFilter();
		}
	};

	/** toggles the visibility of finished executions */
	private final transient ToggleAction SHOW_FINISHED_EXECUTIONS_ACTION = new ToggleAction(true,
			"toolkit.show_finished_executions") {

		private static final long serialVersionUID = 1L;

		{
			setSelected(true);
			actionToggled(null);
		}

		@Override
		public void actionToggled(ActionEvent e) {
			BackgroundExecutionsFilterControl.SHOW_FINISHED_EXECUTIONS = isSelected();
			revalidateFilter();
		}
	};

	/**
	 * Starts disabled; when fired it calls the static open method of OpenExecutionProcessAction
	 * and reports a UserError in a dialog instead of letting it propagate.
	 */
	private final transient Action CHOSE_PROCESS_ACTION = new ResourceAction(true, "toolkit.import_process") {

		private static final long serialVersionUID = 1L;

		{
			setEnabled(false);
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			try {
				OpenExecutionProcessAction.open();
			} catch (UserError e) {
				showUserError(e);
			}
		}

	};

	/** removes the selected process execution */
	private final transient Action REMOVE_PROCESS_ACTION = new ToggleAction(true, "toolkit.remove_process") {

		private static final long serialVersionUID = 1L;

		{
			setEnabled(false);
		}

		@Override
		public void actionToggled(ActionEvent e) {

			// Disabled at once; it is enabled again only when a refresh finds a selected process
			// execution that has ended or been stopped.
			setEnabled(false);

			// Deferred to the event thread, so selectedProcess is read when the task runs, not
			// when the button was pressed.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {

					// Operator executions and a null selection are ignored; only process
					// executions are removed through the service.
					if (selectedProcess instanceof ProcessBackgroundExecution) {

						ProcessBackgroundExecution process = (ProcessBackgroundExecution) selectedProcess;

						BackgroundExecutionService.removeProcessExecution(process);
					}
				}
			});

		}
	};

	/** stops execution of selected process */
	private final transient Action STOP_PROCESS_ACTION = new ToggleAction(true, "toolkit.stop_process") {

		private static final long serialVersionUID = 1L;

		{
			setEnabled(false);
		}

		@Override
		public void actionToggled(ActionEvent e) {
			if (selectedProcess != null && selectedProcess instanceof ProcessBackgroundExecution) {
				BackgroundExecutionService.stopProcessExecution((ProcessBackgroundExecution) selectedProcess);
				// The next one-second refresh sets the enabled state again from the execution's
				// state, so this only holds until then.
				setEnabled(false);
			}
		}
	};

	private static final long serialVersionUID = 1L;

	private ResourceDockKey resourceDockKey = new ResourceDockKey("toolkit.background_processes");

	/**
	 * Scheduled in the constructor; addNotify replaces it with a new executor if removeNotify has
	 * already shut it down.
	 */
	private ScheduledExecutorService updateExecutor = Executors.newSingleThreadScheduledExecutor();

	/** the periodic refresh task run by updateExecutor */
	private transient Runnable updateTask;

	/**
	 * Builds the list, detail and log components, wires the selection, mouse, service and drop
	 * listeners, and starts the one-second refresh. The toggle actions have already applied their
	 * filter flags by the time this runs.
	 */
	public BackgroundExecutionProcessesView() {
		this.setLayout(new BorderLayout());

		// creates the processList view
		backgroundExecutionsView.setModel(BackgroundExecutionsFilterControl.filteredList);

		// renderer for the process list (backgroundExecutionsView)
		BackgroundExecutionListCellRenderer renderer = new BackgroundExecutionListCellRenderer();

		// renderer for the selected process view
		BackgroundExecutionListCellRenderer rendererInfo = new BackgroundExecutionListCellRenderer();

		createPopUpForJList(backgroundExecutionsView);

		// here we decide what happens if we select element in list
		backgroundExecutionsView.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Fires for every selection change, including the one made when a popup trigger
				// selects the row under the pointer.
				setSelectedProcess(backgroundExecutionsView.getSelectedValue());
			}
		});

		// With single selection, getSelectedValue always returns the one chosen execution or null.
		backgroundExecutionsView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		backgroundExecutionsView.setCellRenderer(renderer);
		backgroundExecutionsView.setOpaque(false);

		// One renderer instance is shared by the result, log and stack lists.
		resultPanel.setCellRenderer(rendererInfo);
		logPanel.setCellRenderer(rendererInfo);
		stackPanel.setCellRenderer(rendererInfo);

		// add mouse listener for results
		resultPanel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {

				super.mouseReleased(e);
				// A double click opens the selected value only when it is a ResultObject or
				// DataTable; any other entry, such as an exception placed in the list by
				// updateResults, is ignored.
				if (e.getClickCount() == 2) {
					Object value = resultPanel.getSelectedValue();
					if (value instanceof ResultObject || value instanceof DataTable) {
						Action openResultAction = new OpenExecutionResultAction(value);
						openResultAction.actionPerformed(null);
					}
				}
				// The row under the pointer is selected first, so the menu acts on the row that
				// was right-clicked rather than on an earlier selection.
				if (e.isPopupTrigger()) {
					// select element in list
					resultPanel.setSelectedIndex(resultPanel.locationToIndex(e.getPoint()));
					
					Object value = resultPanel.getSelectedValue();
			
					JPopupMenu menu = new JPopupMenu();
					
					// The menu always holds the open entry, and the next check greys it out for
					// values it cannot open.
					Action openResultAction = new OpenExecutionResultAction(value);
					menu.add(openResultAction);
					
					menu.addSeparator();
					
					openResultAction.setEnabled(value instanceof ResultObject || value instanceof DataTable);
					
					
					// show the menu later on the event dispatch thread
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							menu.show(resultPanel, e.getX(), e.getY());
						}
					});

				}

			}

		});

		// add mouse listener for logs
		logPanel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {

				super.mouseReleased(e);
				if (e.getClickCount() == 2) {
					// Same double-click handling as the result list; log entries are DataTable
					// objects, so any selected row can be opened.
					Object value = logPanel.getSelectedValue();
					if (value instanceof ResultObject || value instanceof DataTable) {
						Action openResultAction = new OpenExecutionResultAction(value);
						openResultAction.actionPerformed(null);
					}
				}
				// Same popup handling as the result list, shown over logPanel instead.
				if (e.isPopupTrigger()) {
					// select element in list
					logPanel.setSelectedIndex(logPanel.locationToIndex(e.getPoint()));
					
					Object value = logPanel.getSelectedValue();
			
					JPopupMenu menu = new JPopupMenu();
					
					Action openResultAction = new OpenExecutionResultAction(value);
					menu.add(openResultAction);
					
					menu.addSeparator();
					
					openResultAction.setEnabled(value instanceof ResultObject || value instanceof DataTable);
					
					
					// show the menu later on the event dispatch thread
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							menu.show(logPanel, e.getX(), e.getY());
						}
					});

				}

			}

		});

		// The root node is hidden, so each task shows as a top-level node with an expand handle
		// and its stack entries beneath it.
		subtaskPanel.setCellRenderer(new BackgroundExecutionTreeCellRenderer());
		subtaskPanel.setRootVisible(false);
		subtaskPanel.setShowsRootHandles(true);

		// Additions go straight into the filtered list, while removals are deferred to the event
		// thread by removeBackgroundProcessView.
		BackgroundExecutionService.addListener(new BackgroundExecutionServiceListener() {

			@Override
			public void processRemoved(BackgroundExecution execution) {
				removeBackgroundProcessView(execution);
			}

			@Override
			public void processAdded(BackgroundExecution execution) {
				addBackgrundProcessesView(execution);
			}

		});

		ExtendedJScrollPane processPanelContainer = new ExtendedJScrollPane();
		processPanelContainer.setViewportView(backgroundExecutionsView);;
		
		// Criar o menu popup para o botão de toggle
		DropDownPopupButton.PopupMenuProvider menuProvider = new DropDownPopupButton.PopupMenuProvider() {

			@Override
			public JPopupMenu getPopupMenu() {
				// A new menu with fresh toggle buttons is built each time the drop-down opens, so
				// the buttons show the actions' current selected state.
				JPopupMenu popupMenu = new JPopupMenu();

				popupMenu.add(SHOW_PENDING_EXECUTIONS_ACTION.createToggleButton());
				popupMenu.add(SHOW_RUNNING_EXECUTIONS_ACTION.createToggleButton());
				popupMenu.add(SHOW_FINISHED_EXECUTIONS_ACTION.createToggleButton());

				return popupMenu;
			}

		};

		// Opens the popup from menuProvider, holding the pending, running and finished visibility
		// toggles.
		DropDownPopupButton filterMenuButton = new DropDownPopupButton(new ResourceActionAdapter(true, "toolkit.filter_menu"), menuProvider);

		// toolbar for process view
		JToolBar toolBar = new ExtendedJToolBar();
		toolBar.add(CHOSE_PROCESS_ACTION);
		toolBar.add(STOP_PROCESS_ACTION);
		toolBar.add(REMOVE_PROCESS_ACTION);
		toolBar.addSeparator();
		toolBar.add(new RemoveFinishedExecutionsAction());
		toolBar.add(filterMenuButton);

		JPanel leftPanel = new JPanel();

		leftPanel.setLayout(new BorderLayout());
		leftPanel.add(processPanelContainer, BorderLayout.CENTER);

		this.add(toolBar, BorderLayout.NORTH);

		// create panels
		executionInfoPanel = new JPanel();
		executionInfoPanel.setOpaque(false);
		executionInfoPanel.setLayout(new BoxLayout(executionInfoPanel, BoxLayout.Y_AXIS));
		executionInfoPanel.setAlignmentX(LEFT_ALIGNMENT);

		ExtendedJScrollPane scrollableView = new ExtendedJScrollPane();
		scrollableView.setViewportView(executionInfoPanel);

		executionInfoPanel.setBorder(null);

		// Top pane is the scrollable detail area (results, stack or subtasks); bottom pane is the
		// log list.
		infoPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollableView, logPanel);
		// A resize weight of 0.8 gives 80 percent of any extra height to the detail area and 20
		// percent to the logs.
		infoPanel.setResizeWeight(0.8f);
		infoPanel.setBorder(null);

		subtaskPanel.setOpaque(false);
		subtaskPanel.setAlignmentX(LEFT_ALIGNMENT);
		subtaskPanel.setBorder(null);

		logPanel.setOpaque(false);
		logPanel.setAlignmentX(LEFT_ALIGNMENT);
		logPanel.setBorder(null);

		resultPanel.setOpaque(false);
		resultPanel.setAlignmentX(LEFT_ALIGNMENT);
		resultPanel.setBorder(null);
		
		stackPanel.setOpaque(false);
		stackPanel.setAlignmentX(LEFT_ALIGNMENT);
		stackPanel.setBorder(null);

		JPanel rightPanel = new JPanel();

		rightPanel.setLayout(new BorderLayout());
		rightPanel.add(infoPanel, BorderLayout.CENTER);

		// This local split pane shadows the resultPanel field; from here to the end of the
		// constructor the name means the split pane, not the result list.
		JSplitPane resultPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);

		// With weight 0.5, extra width is shared equally between the execution list and the detail
		// side.
		resultPanel.setResizeWeight(0.5f);
		resultPanel.setBorder(null);
		
		this.add(resultPanel, BorderLayout.CENTER);

		// executes processes dropped from the repository
		new DropTarget(this, new DropTargetAdapter() {
			@Override
			public void drop(DropTargetDropEvent dtde) {
				// The drop is accepted before the flavor is checked; a drop of any other flavor is
				// then reported as failed through dropComplete(false).
				dtde.acceptDrop(dtde.getDropAction());
				boolean success = false;
				// Only repository locations dragged from within the application start an
				// execution.
				if (dtde.isDataFlavorSupported(TransferableOperator.LOCAL_TRANSFERRED_REPOSITORY_LOCATION_FLAVOR)) {
					try {
						RepositoryLocation repositoryLocation = (RepositoryLocation) dtde.getTransferable()
								.getTransferData(TransferableOperator.LOCAL_TRANSFERRED_REPOSITORY_LOCATION_FLAVOR);

						try {
							BackgroundExecutionService.executeProcess(repositoryLocation);
							success = true;
						} catch (UserError e) {
							showUserError(e);
						}

					} catch (UnsupportedFlavorException e) {
					} catch (IOException e) {
					}
				}
				// success becomes true only when executeProcess returns without a UserError; a
				// flavor or IO failure while reading the data also ends as false.
				dtde.dropComplete(success);
			}
		});

		// update process views every second
		updateTask = new Runnable() {

			@Override
			public void run() {

				try {
					// invokeAndWait blocks the scheduler thread until the event-thread work ends,
					// so slow refreshes cannot pile up. Exceptions are caught because a scheduled
					// task that throws is never run again; the InterruptedException comes from
					// shutdownNow in removeNotify.
					SwingUtilities.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							// Reinstalling the list's UI forces every row to be rendered again, so
							// state changes in the executions show without a model event.
							backgroundExecutionsView.updateUI();
							updateBackgroundProcessInformations();
						}

					});
				} catch (InvocationTargetException e) {
				} catch (InterruptedException e) {
				}

			}

		};
		// Starts immediately, then runs every 1000 ms for as long as the executor is not shut
		// down.
		updateExecutor.scheduleAtFixedRate(updateTask, 0, 1000, TimeUnit.MILLISECONDS);

	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public DockKey getDockKey() {
		return resourceDockKey;
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// A shut-down executor cannot accept tasks, so a view that was removed and added again
		// gets a new executor running the same task.
		if (updateExecutor.isShutdown()) {
			updateExecutor = Executors.newSingleThreadScheduledExecutor();
			updateExecutor.scheduleAtFixedRate(updateTask, 0, 1000, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void removeNotify() {
		// shutdownNow stops further ticks and interrupts a tick that is waiting in invokeAndWait.
		updateExecutor.shutdownNow();
		super.removeNotify();
	}

	public void addBackgrundProcessesView(BackgroundExecution execution) {

		// add if it's a process or operator execution
		if (isProcess(execution)) {
			// Executions of any other kind are never listed.
			BackgroundExecutionsFilterControl.addFilteredElement(execution);
		}

	}

	public void removeBackgroundProcessView(BackgroundExecution execution) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// removeElement returns false when the execution is not in the list, and then
				// neither the selection nor the filter is touched.
				if (!BackgroundExecutionsFilterControl.filteredList.removeElement(execution))
					return;

				// checks if it's the selected item
				if (selectedProcess == execution) {
					// Clearing the selection queues a refresh that empties the detail area and the
					// logs for the removed execution.
					setSelectedProcess(null);
				}

				// recalculate filter
				revalidateFilter();
			}

		});
	}

	public void updateBackgroundProcessInformations() {

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				// The detail area is emptied and rebuilt on every call, holding at most one of the
				// result, stack or subtask views.
				executionInfoPanel.removeAll();

				// always update logs
				updateLogs();

				if (selectedProcess instanceof ProcessBackgroundExecution) {

					ProcessBackgroundExecution process = (ProcessBackgroundExecution) selectedProcess;

					ProcessBackgroundExecutionState state = process.getBackgroundExecutionState();

					// check if stopped or ended for results
					if (state != null && (state.isEnded() || state.isStopped())) {
						// An ended or stopped execution can be removed but not stopped, and shows
						// its results instead of its stack.
						STOP_PROCESS_ACTION.setEnabled(false);
						REMOVE_PROCESS_ACTION.setEnabled(true);
						updateResults();
						executionInfoPanel.add(resultPanel);
					} else {
						// A null state also lands here, so a pending execution gets the stop
						// button and the stack view.
						STOP_PROCESS_ACTION.setEnabled(true);
						REMOVE_PROCESS_ACTION.setEnabled(false);
						updateStackView();
						executionInfoPanel.add(stackPanel);
					}

				} else if (selectedProcess instanceof OperatorBackgroundExecution) {

					// Operator executions show their subtask tree, and both toolbar actions are
					// disabled for them.
					updateSubTasks();
					executionInfoPanel.add(subtaskPanel);
					REMOVE_PROCESS_ACTION.setEnabled(false);
					STOP_PROCESS_ACTION.setEnabled(false);
				}

				// always re-render for repaint
				infoPanel.revalidate();
				infoPanel.repaint();

			}

		});
	}

	/**
	 * Checks whether the given object is a process or an operator background execution.
	 * 
	 * @param value
	 * @return
	 */
	private boolean isProcess(Object value) {
		if (value instanceof ProcessBackgroundExecution) {
			return true;
		}
		if (value instanceof OperatorBackgroundExecution) {
			return true;
		}
		return false;
	}

	public void setSelectedProcess(BackgroundExecution execution) {
		// The field changes at once, but the detail area refreshes only in a later event-thread
		// turn.
		selectedProcess = execution;
		selectedProcessChanged();
	}

	private void selectedProcessChanged() {
		// updateBackgroundProcessInformations queues its own invokeLater, so the rebuild runs two
		// event-thread turns after the selection changes.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				updateBackgroundProcessInformations();
			}
		});
	}

	private void updateLogs() {

		// The log list is cleared for a null selection, an operator execution, or a process
		// execution whose state is still null.
		boolean clearPanel = false;

		if (selectedProcess == null)
			clearPanel = true;

		if (!clearPanel && selectedProcess instanceof ProcessBackgroundExecution) {
			ProcessBackgroundExecution processExecution = (ProcessBackgroundExecution) selectedProcess;
			ProcessBackgroundExecutionState state = processExecution.getBackgroundExecutionState();

			if (state != null) {
				// The log list is read now, but logPanel takes its contents in a later
				// event-thread task; a null list becomes an empty one.
				List<DataTable> data = state.getProcessLogs();

				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						if (data != null)
							logPanel.setListData(data.toArray(new DataTable[0]));
						else
							logPanel.setListData(new DataTable[0]);
					}
				});
			} else 
				clearPanel = true;
		} else
			clearPanel = true;

		// Clearing is also queued on the event thread, so it stays in order with the other queued
		// list updates.
		if (clearPanel) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					logPanel.setListData(new DataTable[0]);
				}
			});
		}

	}

	private void updateResults() {

		// With nothing selected, the result list is emptied.
		if (selectedProcess == null) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					resultPanel.setListData(new Object[0]);
				}
			});
			return;
		}

		ProcessBackgroundExecution processExecution = null;
		OperatorBackgroundExecution operatorExecution = null;

		if (selectedProcess instanceof ProcessBackgroundExecution) {
			processExecution = (ProcessBackgroundExecution) (selectedProcess);
		} else if (selectedProcess instanceof ProcessBackgroundExecution) {
			operatorExecution = (OperatorBackgroundExecution) (selectedProcess);
		}

		// If neither variable was set, the result list is emptied and nothing is read from a
		// state.
		if (operatorExecution == null && processExecution == null) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					resultPanel.setListData(new Object[0]);
				}
			});
			return;
		}

		if (processExecution != null) {
			// Only called from the ended-or-stopped branch, where the state has already been
			// checked for null.
			List<IOObject> results = processExecution.getBackgroundExecutionState().getResults();
			Throwable e = processExecution.getBackgroundExecutionState().getException();

			// With no results, a failed execution shows only its exception; for example, a stopped
			// run with no results and no exception shows an empty list.
			if (results == null) {

				if (e != null) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							resultPanel.setListData(new Object[] { e });
						}
					});
				} else {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							resultPanel.setListData(new Object[0]);
						}
					});
				}

				return;
			}

			// On success each result object becomes one row in the list.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					resultPanel.setListData(results.toArray(new Object[0]));
				}
			});

		}

	}

	private void updateSubTasks() {

		// The tree is rebuilt from scratch on every refresh, so no nodes remain from a previous
		// selection or tick.
		root.removeAllChildren();

		if (selectedProcess != null && selectedProcess instanceof OperatorBackgroundExecution) {

			OperatorBackgroundExecution operatorExecution = (OperatorBackgroundExecution) selectedProcess;

			List<OperatorBackgroundExecution.OperatorBackgroundTask> tasks = operatorExecution.getTasks();

			if (tasks != null) {
				for (OperatorBackgroundExecution.OperatorBackgroundTask task : tasks) {

					// Each task node gets one child per entry in that task's current stack, in
					// stack order.
					DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(task);

					for (ProcessExecutionStackEntry stackEntry : task.getState().getStack()) {
						DefaultMutableTreeNode stackEntryNode = new DefaultMutableTreeNode(stackEntry);
						newNode.add(stackEntryNode);
					}

					root.add(newNode);

					// Each task node is expanded as it is added, so its stack entries are visible
					// without clicking.
					subtaskPanel.expandPath(new TreePath(newNode.getPath()));

				}
			}
		}

		// The nodes are changed without model events, so reinstalling the tree's UI makes it
		// redraw from the rebuilt nodes.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				subtaskPanel.updateUI();
			}

		});

	}

	private void updateStackView() {

		if (selectedProcess != null && selectedProcess instanceof ProcessBackgroundExecution) {

			ProcessBackgroundExecution process = (ProcessBackgroundExecution) selectedProcess;

			ProcessBackgroundExecutionState state = process.getBackgroundExecutionState();

			if (state != null) {

				// When the state or the stack is null, stackPanel keeps whatever it showed before.
				List<ProcessExecutionStackEntry> stack = state.getStack();

				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						if (stack != null)
							stackPanel.setListData(stack.toArray(new ProcessExecutionStackEntry[0]));
					}
				});
			}

		}

	}



	private void createPopUpForJList(JList<BackgroundExecution> view) {

		// add mouse listener
		view.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				// The body acts on backgroundExecutionsView rather than on view; the only caller
				// passes that same list.
				super.mouseReleased(e);

				if (e.isPopupTrigger()) {
					// select element in list
					backgroundExecutionsView.setSelectedIndex(backgroundExecutionsView.locationToIndex(e.getPoint()));
					// The row under the pointer is selected first, which also fires the selection
					// listener, so the menu acts on the right-clicked entry.
					BackgroundExecution value = backgroundExecutionsView.getSelectedValue();

					// setSelectedProcess is also called directly, so selectedProcess is updated
					// for the two execution kinds even before the listener's queued refresh runs.
					if (value instanceof ProcessBackgroundExecution || value instanceof OperatorBackgroundExecution) {
						setSelectedProcess(value);
					}

					// Both stay null for an operator execution or an empty spot, so all three menu
					// actions are then built with a null execution.
					ProcessBackgroundExecution execution = null;
					ProcessBackgroundExecutionState executionState = null;

					if (value instanceof ProcessBackgroundExecution) {
						execution = (ProcessBackgroundExecution) value;
						executionState = execution.getBackgroundExecutionState();
					}

					JPopupMenu menu = new JPopupMenu();

					// Worked example: a running process (started, not ended, not stopped) enables
					// stop and open but not remove; a finished one enables remove and open; an
					// operator execution enables none.
					Action stopAction = new StopExecutionAction(execution);
					menu.add(stopAction);

					Action removeAction = new RemoveExecutionAction(execution);
					menu.add(removeAction);

					Action openProcessAction = new OpenExecutionProcessAction(execution);
					menu.add(openProcessAction);

					menu.addSeparator();

					// The null check comes first, so executionState is never read when no process
					// execution was clicked or its state is not yet set (pending).
					stopAction.setEnabled(executionState != null
							&& (executionState.isStarted() && !executionState.isEnded() && !executionState.isStopped()));
					removeAction.setEnabled(executionState != null && (executionState.isEnded() || executionState.isStopped()));
					openProcessAction.setEnabled(execution != null);
					
					
					// show the menu later on the event dispatch thread
					SwingUtilities.invokeLater(new Runnable() {
						
						@Override
						public void run() {
							menu.show(backgroundExecutionsView, e.getX(), e.getY());
						}
					});
				}
			}

		});
	}



	private void revalidateFilter() {
		// The filter acts on the static filtered list, so every view that shows it is affected.
		BackgroundExecutionsFilterControl.applyFilter();
	}

	protected void showUserError(UserError e) {
		// The dialog has no owner component; its info text is replaced with the error's message.
		ConfirmDialog confirmDialog = new ConfirmDialog(null, "toolkit.background_execution_view.user_error",
				0, false) {

			private static final long serialVersionUID = 1L;

			@Override
			protected String getInfoText() {
				return e.getMessage();
			}

		};
		confirmDialog.setVisible(true);

	}

}
