/*
 * A dockable Swing panel that shows the cloud executions held in a MonitoringModel and lets the
 * user act on one of them. The table reads straight from the model on every call. An observer on
 * the model reloads the table and the error label after each change. Each button runs its work on
 * a new background thread. Refresh goes through the MonitoringController singleton, which the
 * constructor points at this same model. Show-log and stop call JobMonitorService with the
 * selected row's id and report failures by setting the model's error, which the observer then
 * displays.
 */
package com.solrevex.extension.cloudexecution.gui;

import com.solrevex.extension.cloudexecution.gui.monitoring.controller.MonitoringController;
import com.solrevex.extension.cloudexecution.gui.monitoring.model.MonitoringModel;
import com.solrevex.extension.cloudexecution.job.monitoring.JobMonitorService;
import com.solrevex.extension.cloudexecution.job.monitoring.entity.ExecuteEntry;
import com.solrevex.extension.cloudexecution.job.monitoring.exception.JobMonitoringException;
import com.solrevex.extension.cloudexecution.tools.CloudClientException;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.SwingTools;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;

/**
 * The dockable view of the cloud executions: a table of them, the last error, and buttons to refresh, show an
 * execution's log and stop it.
 */
public class CloudProcessMonitorView extends JPanel implements Dockable {

	private static final long serialVersionUID = 1L;

	public static final String DOCK_KEY = "cloud_process_monitor";

	private static final String[] COLUMNS = { "id", "process", "state", "start", "credits" };

	private final transient DockKey dockKey = new ResourceDockKey(DOCK_KEY);
	private final transient MonitoringModel model;
	/**
	 * A single space rather than empty text, so the label keeps its height when there is no error.
	 */
	private final JLabel error = new JLabel(" ");
	private final JTable table;
	private final JTextArea log = new JTextArea(8, 40);

	public CloudProcessMonitorView(MainFrame mainFrame, MonitoringModel model) {
		super(new BorderLayout());
		this.model = model;
		// Points the shared controller at this view's model, so the controller's refreshes update
		// what this table shows.
		MonitoringController.INSTANCE.init(mainFrame, model);
		AbstractTableModel rows = new AbstractTableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				// Both the row count and the values are read from the model on each call, so the
				// table follows whatever list the model holds when it paints.
				return model.getEntries().size();
			}

			@Override
			public int getColumnCount() {
				return COLUMNS.length;
			}

			@Override
			public String getColumnName(int column) {
				return COLUMNS[column];
			}

			@Override
			public Object getValueAt(int row, int column) {
				ExecuteEntry e = model.getEntries().get(row);
				return switch (column) {
					case 0 -> e.getId();
					case 1 -> e.getProcessLocation();
					case 2 -> e.getState();
					case 3 -> e.getStartDate();
					// Column 4 and any higher index fall to credits; the case order matches
					// COLUMNS.
					default -> e.getCreditsConsumed();
				};
			}
		};
		table = new JTable(rows);
		// Each change, whether new entries or an error, reloads the whole table. The label shows
		// the error, or a blank when setEntries has cleared it.
		model.addObserver((observable, changed) -> {
			rows.fireTableDataChanged();
			error.setText(changed.getError() == null ? " " : changed.getError());
		}, true);
		log.setEditable(false);
		log.setName("log");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(new JButton(new ResourceAction("cloud_monitor.refresh") {

			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// The network call runs off the event thread; the controller writes into the
				// model, and the observer updates the view.
				new Thread(MonitoringController.INSTANCE::refresh).start();
			}
		}));
		buttons.add(onSelected("cloud_monitor.show_log", this::showLog));
		buttons.add(onSelected("cloud_monitor.stop", this::stop));
		buttons.add(error);
		add(buttons, BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(new JScrollPane(log), BorderLayout.SOUTH);
	}

	/** A button that runs the job (in the background) on the selected execution's id. */
	private JButton onSelected(String key, Consumer<String> job) {
		return new JButton(new ResourceAction(key) {

			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				// The id is taken on the event thread at the click, so the background job works on
				// the row that was selected then.
				String id = selectedId();
				if (id != null) {
					new Thread(() -> job.accept(id)).start();
				}
			}
		});
	}

	private String selectedId() {
		int row = table.getSelectedRow();
		List<ExecuteEntry> entries = model.getEntries();
		// Null when nothing is selected (row -1) or when a refresh has shortened the list below
		// the selection, e.g. row 5 with 3 entries.
		return row < 0 || row >= entries.size() ? null : entries.get(row).getId();
	}

	/**
	 * Shows the execution's log below the table.
	 */
	public void showLog(String executeId) {
		try {
			// Called on a background thread from onSelected; the text area is updated back on the
			// event thread through invokeLater.
			String text = JobMonitorService.INSTANCE.getLogContent(executeId);
			SwingTools.invokeLater(() -> log.setText(text));
		} catch (JobMonitoringException | CloudClientException e) {
			// The failure becomes the model's error, which the observer shows in the label.
			model.setError(e.getMessage());
		}
	}

	/**
	 * Stops the execution, then reads the executions again.
	 */
	public void stop(String executeId) {
		try {
			JobMonitorService.INSTANCE.stopExecute(executeId);
			// Refreshes straight after stopping so the table shows the new state; if stopExecute
			// throws, no refresh is made.
			MonitoringController.INSTANCE.refresh();
		} catch (JobMonitoringException | CloudClientException e) {
			model.setError(e.getMessage());
		}
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public DockKey getDockKey() {
		return dockKey;
	}
}
