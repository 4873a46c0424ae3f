/*
 * A dockable Swing panel that lists the stored revisions of a process kept in a remote repository
 * and lets the user open any one of them as a process. A process or repository entry sets the
 * current repository and location, and isServerCompatible then checks the server version and
 * switches the panel between a message and the revision table. While the panel is displayed, a job
 * on the update queue loads the history as JSON over HTTP, sorts it newest first and rebuilds the
 * table model on the event dispatch thread. Clicking a row loads that revision's contents and
 * opens them after the running process is stopped.
 */
package com.solrevex.extension.remote.gui.tools.history;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rapid_i.repository.wsimport.ProcessContentsResponse;
import com.solrevex.ProcessStorageListener;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.extension.remote.repository.remote.DefaultRemoteProcessEntry;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.processeditor.ExtendedProcessEditor;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ExtendedJTable;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.UpdateQueue;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.gui.tools.dialogs.ConfirmDialog;
import com.solrevex.operator.Operator;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.internal.remote.RemoteContentManager;
import com.solrevex.repository.internal.remote.RemoteInfoService;
import com.solrevex.repository.internal.remote.RemoteRepository;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.PasswordInputCanceledException;
import com.solrevex.tools.WebServiceTools;
import com.solrevex.tools.XMLException;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * The HistoryViewer enables the user to see and restore previous revisions of a process on the RapidAnalytics server.
 *
 */
public class HistoryViewer extends JPanel implements Dockable {

	private static final long serialVersionUID = -9196920760241729834L;
	/**
	 * Appended to "api/rest/" and then directly to the location path with no separator, so the
	 * location path supplies any slash between them.
	 */
	private static final String HISTORY_URL = "resources";

	private static final String VERSION = I18N.getGUILabel("history.version");
	private static final String DATE = I18N.getGUILabel("history.date");
	private static final String CHANGED_BY = I18N.getGUILabel("history.changed_by");
	private static final String ACTIONS = I18N.getGUILabel("history.actions");
	private static final String OPEN = I18N.getGUILabel("history.open");

	/**
	 * The icon paths are kept as strings because showInformation embeds them as img sources in the
	 * error label's HTML.
	 */
	private static final String INFORMATION_ICON_URL = SwingTools.getIconPath("24/" + I18N.getGUILabel("history.information.icon")).toString();
	private static final String WARNING_ICON_URL = SwingTools.getIconPath("24/" + I18N.getGUILabel("history.warning.icon")).toString();
	private static final String NO_PROCESS_MESSAGE = I18N.getGUILabel("history.no_process_in_history");

	/** The thread local Date format. */
	private static final ThreadLocal<DateFormat> SERVER_DATE_FORMAT = new ThreadLocal<DateFormat>() {

		// SimpleDateFormat is not thread-safe, so each thread gets its own instance; this one
		// parses the server's timestamps, whose XXX part reads ISO 8601 offsets such as "+01:00"
		// or "Z".
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ssXXX");
		}
	};

	/** The thread local Date format. */
	private static final ThreadLocal<DateFormat> SIMPLE_DATE_FORMAT = new ThreadLocal<DateFormat>() {

		// Display format for the date column; formatting uses the JVM default time zone, so server
		// times are shown in local time.
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	/**
	 * Servers reporting a version below 2.3 are rejected by isServerCompatible, and the history is
	 * not requested from them.
	 */
	private static final VersionNumber MINIMUM_SOLREVEX_SEVER_VERSION = new VersionNumber(2, 3);

	public static final String HISTORY_VIEWER_DOCK_KEY = "history";

	/**
	 * Orders versions newest first. Null revisions come before all others, and two nulls are
	 * equal. When both parse as integers, "10", "9", "2" sort in that order.
	 */
	private class ProcessVersionComparator implements Comparator<ProcessVersion> {

		@Override
		public int compare(ProcessVersion o1, ProcessVersion o2) {
			String revisionStr1 = o1.getRevision();
			String revisionStr2 = o2.getRevision();
			if (revisionStr1 == null && revisionStr2 == null) return 0;
			if (revisionStr1 == null && revisionStr2 != null) return -1;
			if (revisionStr1 != null && revisionStr2 == null) return 1;
			// If either revision is not an integer, the strings are compared in reverse, so "9"
			// then comes before "10".
			try {
				int revision1 = Integer.parseInt(revisionStr1);
				int revision2 = Integer.parseInt(revisionStr2);
				// invert output to sort in descending order
				return Integer.compare(revision1, revision2) * -1;
			} catch (NumberFormatException e) {
				// if revision numbers could not be parsed: compare strings, invert output
				return revisionStr1.compareTo(revisionStr2) * -1;
			}
		}
	}

	/**
	 * The column order matters: fillModel adds row values in this order, and the constructor sets
	 * widths by the indices 0, 1 and 3.
	 */
	private class HistoryTableModel extends DefaultTableModel {

		private static final long serialVersionUID = 1L;

		private HistoryTableModel() {
			addColumn(VERSION);
			addColumn(DATE);
			addColumn(CHANGED_BY);
			addColumn(ACTIONS);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}

	private final DockKey dockKey = new ResourceDockKey(HISTORY_VIEWER_DOCK_KEY);
	/**
	 * Started at the end of the constructor; every history fetch is submitted to it as a
	 * background job.
	 */
	private final UpdateQueue updateQueue;
	/**
	 * Maps each server name to whether its next warning may be logged. It is set to false once a
	 * warning is logged and to true after a successful check, so a server that keeps failing is
	 * logged only once.
	 */
	private Map<String, Boolean> logAccess = new HashMap<>();
	private ExtendedJTable table;
	private RepositoryLocation currentRepositoryLocation;
	private RemoteRepository currentRemoteRepository;
	private com.solrevex.Process currentProcess;
	private JLabel locationLabel = new JLabel(NO_PROCESS_MESSAGE);
	private JLabel errorLabel = new JLabel();
	/**
	 * True only while the panel sits in a displayed component hierarchy. Background fetches are
	 * skipped while it is false, and the flag is volatile because fetch jobs run on other threads.
	 */
	private volatile boolean fetchUpdates = false;

	/**
	 * Without a model, the panel uses a fresh HistoryTableModel.
	 */
	public HistoryViewer(MainFrame mainframe) {
		this(null, mainframe);
	}

	/**
	 * A custom model needs at least four columns, because column widths are set by index up to 3.
	 * Every fetch later replaces the model with a HistoryTableModel, so a custom model lasts only
	 * until the first clear or fill.
	 */
	public HistoryViewer(DefaultTableModel model, MainFrame mainframe) {
		dockKey.setDockGroup(MainFrame.DOCK_GROUP_ROOT);
		this.updateQueue = new UpdateQueue("history-view");
		AbstractTableModel tableModel;
		if (model == null) {
			tableModel = new HistoryTableModel();
		} else {
			tableModel = model;
		}
		setLayout(new BorderLayout());
		table = new ExtendedJTable(tableModel, true, true, true);
		table.setRowHeight(32);
		table.setRowHighlighting(true);
		table.getColumnModel().getColumn(0).setPreferredWidth(80);
		// A maximum this large leaves these columns uncapped while keeping their preferred widths.
		table.getColumnModel().getColumn(0).setMaxWidth(999999);
		table.getColumnModel().getColumn(1).setPreferredWidth(400);
		table.getColumnModel().getColumn(1).setMaxWidth(999999);
		table.getColumnModel().getColumn(3).setPreferredWidth(80);
		table.getColumnModel().getColumn(3).setMaxWidth(999999);
		table.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					int colIndex = table.columnAtPoint(e.getPoint());
					int rowIndex = table.rowAtPoint(e.getPoint());
					// A single click acts only in the column named ACTIONS, a double click only
					// in the other columns. A custom model therefore needs that exact column name
					// for single-click restore.
					if (e.getClickCount() == 1 && ACTIONS.equals(table.getColumnName(colIndex))) {
						// The row index is passed on unchanged, and restoreVersion reads the
						// version cell at that row of the model.
						restoreVersion(rowIndex);
					} else if (e.getClickCount() == 2 && !ACTIONS.equals(table.getColumnName(colIndex))) {
						restoreVersion(rowIndex);
					}
				}
			}
		});

		// show a hand cursor over the actions column
		table.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				int colIndex = table.columnAtPoint(e.getPoint());
				if (ACTIONS.equals(table.getColumnName(colIndex))) {
					table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					table.setCursor(null);
				}
			}
		});

		// Reloads the history each time the panel becomes visible, because fetches requested while
		// it was hidden were dropped.
		addAncestorListener(new AncestorListener() {

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				fetchUpdates = false;
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}

			@Override
			public void ancestorAdded(AncestorEvent event) {
				// Set before the check so that fetchRevisionsInBackground does not return early.
				fetchUpdates = true;
				// Besides returning a result, the check replaces the panel content with either the
				// table or a message.
				if (!isServerCompatible()) {
					return;
				}
				fetchRevisionsInBackground();
			}
		});

		if (mainframe != null) {
			mainframe.addProcessStorageListener(new ProcessStorageListener() {

				@Override
				public void stored(com.solrevex.Process process) {
					// A save can create a new revision, so the history is loaded again for the
					// saved process.
					fetchRevisions(process);
				}

				@Override
				public void opened(com.solrevex.Process process) {

				}
			});
			mainframe.addExtendedProcessEditor(new ExtendedProcessEditor() {

				@Override
				public void setSelection(List<Operator> selection) {

				}

				@Override
				public void processUpdated(com.solrevex.Process process) {

				}

				@Override
				public void processChanged(com.solrevex.Process process) {
					// Switching processes points the viewer at the new process's repository and
					// location.
					fetchRevisions(process);
				}

				@Override
				public void processViewChanged(com.solrevex.Process process) {

				}
			});
		}

		// configure labels
		locationLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		errorLabel.setHorizontalTextPosition(JLabel.CENTER);
		errorLabel.setHorizontalAlignment(JLabel.CENTER);
		// Until a process or entry is supplied, the panel shows the wrong repository type message.
		showInformation(I18N.getGUILabel("history.error.wrong_repository_type"), true);

		// Started only after all listeners and components are set up, so queued jobs find a
		// complete panel.
		updateQueue.start();
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public DockKey getDockKey() {
		return dockKey;
	}

	/**
	 * A null process, or one outside a remote repository, leaves the repository null, and the
	 * check then shows the wrong repository type message.
	 */
	public void fetchRevisions(com.solrevex.Process process) {
		clearModel();
		extractProcessInformation(process);
		if (!isServerCompatible()) {
			return;
		}
		fetchRevisionsInBackground();
	}

	/**
	 * currentProcess is cleared so that openProcess builds a standalone process bound to this
	 * entry's location. The location, and with it the label, is set only after the check passes.
	 */
	public void fetchRevisions(DefaultRemoteProcessEntry entry) {
		clearModel();
		currentProcess = null;
		currentRemoteRepository = entry.getRepository();
		if (!isServerCompatible()) {
			return;
		}
		setCurrentRepositoryLocation(entry.getLocation());
		fetchRevisionsInBackground();
	}

	/**
	 * Returns without doing anything while the panel is hidden; ancestorAdded requests the fetch
	 * again later.
	 */
	private void fetchRevisionsInBackground() {
		if (!fetchUpdates) {
			return;
		}
		final ProgressThread updateThread = new ProgressThread("history.fetch_revisions") {

			@Override
			public void run() {
				clearModel();
				// The fields are copied into locals so that a switch to another process during the
				// request cannot pair one repository with another location.
				final RemoteRepository remoteRepository = currentRemoteRepository;
				final RepositoryLocation repositoryLocation = getCurrentRepositoryLocation();
				if (remoteRepository != null && repositoryLocation != null) {
					try {
						final HttpURLConnection connection = remoteRepository.getHTTPConnection("api/rest/" + HISTORY_URL
								+ repositoryLocation.getPath(), "?format=history", true);
						WebServiceTools.setURLConnectionDefaults(connection);
						// The body is decoded as UTF-8 whatever charset the header names.
						try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
							// A substring test, so a type such as "application/json;charset=UTF-8"
							// is accepted.
							if (connection.getContentType() != null && connection.getContentType().contains("application/json")) {
								StringBuilder response = new StringBuilder();
								String inputStr;
								// readLine drops line breaks, which JSON does not need between
								// tokens.
								while ((inputStr = streamReader.readLine()) != null) {
									response.append(inputStr);
								}
								// Jackson parse and mapping errors are IOExceptions, so malformed
								// JSON ends in the catch below.
								fillModel(parseJsonString(response.toString(), ProcessVersion[].class));
							} else {
								LogService.log(LogService.getRoot(), Level.WARNING, null,
										"com.solrevex.gui.tools.history.HistoryViewer.error_loading_from_ra", remoteRepository.getName(),
										"Wrong content type: Expected 'application/json' but received '" + connection.getContentType() + "'");
								// Swing components are only changed on the event dispatch thread,
								// so the message is posted there.
								SwingUtilities.invokeLater(new Runnable() {

									@Override
									public void run() {
										showInformation(I18N.getGUILabel("history.error.invalid_content", connection.getContentType()), true);
									}
								});
							}
						}
					} catch (IOException | RepositoryException e) {
						// The failure is always logged, unlike the compatibility warnings, which
						// are limited through logAccess.
						LogService.log(LogService.getRoot(), Level.WARNING, e, "com.solrevex.gui.tools.history.HistoryViewer.error_loading_from_ra",
								remoteRepository.getName(), e.toString());
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								showInformation(I18N.getGUILabel("history.error.other", e.getMessage()), true);
							}
						});
					}
				}
			}
		};
		updateQueue.executeBackgroundJob(updateThread);
	}

	/**
	 * Callable from any thread: it replaces the model directly on the event dispatch thread and
	 * posts the change otherwise.
	 */
	private void clearModel() {
		if (SwingUtilities.isEventDispatchThread()) {
			table.setModel(new HistoryTableModel());
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					table.setModel(new HistoryTableModel());

				}
			});
		}
	}

	/**
	 * The array is sorted in place on the calling thread, and only building the table model is
	 * posted to the event dispatch thread.
	 */
	private void fillModel(final ProcessVersion[] versions) {
		Arrays.sort(versions, new ProcessVersionComparator());

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				HistoryTableModel model = new HistoryTableModel();
				for (ProcessVersion v : versions) {
					String dateString = null;
					try {
						// For example, "2015-03-04T10:20:30+01:00" becomes "2015-03-04 10:20:30"
						// in a +01:00 zone. An unparseable date is shown as received.
						dateString = SIMPLE_DATE_FORMAT.get().format(SERVER_DATE_FORMAT.get().parse(v.getDate()));
					} catch (ParseException e) {
						dateString = v.getDate();
					}
					// The last cell is HTML link text; the mouse listener acts on clicks in that
					// column, and the link itself has no target.
					model.addRow(new String[] { v.getRevision(), dateString, v.getAuthor(), "<html><a href=''>" + OPEN + "</html>" });
				}
				table.setModel(model);
			}
		});
	}

	/**
	 * The fields are reset first, so a null process or a non-remote repository never keeps the
	 * previous repository or location.
	 */
	private void extractProcessInformation(com.solrevex.Process process) {
		currentRemoteRepository = null;
		setCurrentRepositoryLocation(null);
		currentProcess = process;
		if (process != null) {
			setCurrentRepositoryLocation(process.getRepositoryLocation());
			if (getCurrentRepositoryLocation() != null) {
				try {
					Repository repo = getCurrentRepositoryLocation().getRepository();
					if (repo instanceof RemoteRepository) {
						currentRemoteRepository = (RemoteRepository) repo;
					}
				} catch (RepositoryException e) {
					// ignore everything
				}
			}
		}
	}

	/**
	 * Runs on its own ProgressThread and reads the shared fields once. The version column is found
	 * by name, ignoring case, rather than by index, so it is located in either model.
	 */
	private void restoreVersion(final int row) {
		new ProgressThread("history.restore_revision") {

			@Override
			public void run() {
				final RemoteRepository remoteRepository = currentRemoteRepository;
				final RepositoryLocation repositoryLocation = getCurrentRepositoryLocation();
				if (remoteRepository == null || repositoryLocation == null) {
					return;
				}
				int versionIndex = -1;
				for (int i = 0; i < table.getModel().getColumnCount(); i++) {
					if (table.getModel().getColumnName(i).equalsIgnoreCase(VERSION)) {
						versionIndex = i;
						break;
					}
				}
				if (versionIndex != -1) {
					// The cell value is turned into a string and parsed as the revision number
					// sent to the server.
					int version = Integer.parseInt(String.valueOf(table.getModel().getValueAt(row, versionIndex)));
					try {
						RemoteContentManager entryService = remoteRepository.getContentManager();
						ProcessContentsResponse response = entryService.getProcessContents(repositoryLocation.getPath(), version);
						// A server error message is shown to the user instead of opening anything.
						if (response.getErrorMessage() != null) {
							SwingTools.showVerySimpleErrorMessage("history.restore_revision", response.getErrorMessage());
						} else {
							openProcess(response.getContents());
						}
					} catch (PasswordInputCanceledException e) {
						// do nothing
					} catch (RepositoryException e) {
						SwingTools.showSimpleErrorMessage("history.restore_revision", e.getMessage(), e);
					}
				}
			}
		}.start();
	}

	/**
	 * Unknown JSON properties are ignored, so extra fields from the server do not cause a failure;
	 * a new mapper is built on each call.
	 */
	private <T> T parseJsonString(final String jsonString, final Class<T> entityClass) throws JsonParseException, JsonMappingException, IOException {
		final ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper.readValue(jsonString, entityClass);
	}

	/**
	 * If the current process is running or paused, the user must confirm; only NO cancels, and any
	 * other answer continues.
	 */
	private void openProcess(final String processXML) {
		if (SolreVexGUI.getMainFrame().getProcessState() == com.solrevex.Process.PROCESS_STATE_RUNNING
				|| SolreVexGUI.getMainFrame().getProcessState() == com.solrevex.Process.PROCESS_STATE_PAUSED) {
			int answer = SwingTools.showConfirmDialog("close_running_process", ConfirmDialog.YES_NO_OPTION);
			if (answer == ConfirmDialog.NO_OPTION) {
				return;
			}
		}
		// The current process is stopped in every case that reaches this line, running or not.
		SolreVexGUI.getMainFrame().stopProcess();
		final ProgressThread openProgressThread = new ProgressThread("open_file") {

			@Override
			public void run() {
				// Progress runs on a scale of 100, with 10 marked done before the XML is parsed.
				getProgressListener().setTotal(100);
				getProgressListener().setCompleted(10);
				try {
					final com.solrevex.Process historyProcess;
					// If a process is open, the new process is built with it; otherwise it gets a
					// repository location taken from the current location.
					if (currentProcess != null) {
						historyProcess = new com.solrevex.Process(processXML, currentProcess);
					} else {
						historyProcess = new com.solrevex.Process(processXML);
						historyProcess.setProcessLocation(new RepositoryProcessLocation(getCurrentRepositoryLocation()));
					}
					// The flag is stored as user data on the root operator of the opened revision.
					historyProcess.getRootOperator().setUserData("update_revision_on_save",
							new RepositoryProcessLocation.SimpleBooleanUserData(true));
					// Cancellation is checked after the XML is parsed and before the process is
					// handed to the main frame.
					if (isCancelled()) {
						return;
					}
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							SolreVexGUI.getMainFrame().setOpenedProcess(historyProcess, false, historyProcess.getProcessLocation().toString());
						}
					});
				} catch (XMLException ex) {
					// The location passed with the broken XML is derived the same way as above:
					// the open process's location, or else the current repository location.
					SolreVexGUI.getMainFrame().handleBrokenProxessXML(
							currentProcess != null ? currentProcess.getProcessLocation()
									: new RepositoryProcessLocation(getCurrentRepositoryLocation()), processXML, ex);
				} catch (Exception e) {
					SwingTools.showSimpleErrorMessage("while_loading", e, getCurrentRepositoryLocation(), e.getMessage());
				} finally {
					getProgressListener().complete();
				}

			}
		};
		openProgressThread.start();
	}

	/**
	 * Also updates the location label and its tooltip; a null location shows the no-process
	 * message.
	 */
	private void setCurrentRepositoryLocation(final RepositoryLocation currentRepositoryLocation) {
		this.currentRepositoryLocation = currentRepositoryLocation;
		final String locString = currentRepositoryLocation == null ? NO_PROCESS_MESSAGE : currentRepositoryLocation.toString();
		locationLabel.setText(locString);
		locationLabel.setToolTipText(locString);
	}

	private RepositoryLocation getCurrentRepositoryLocation() {
		return this.currentRepositoryLocation;
	}

	/**
	 * Returns whether the history can be loaded, and sets the panel content as it decides. With no
	 * info service it shows a warning and returns false. A server reporting "2.2" gets the minimum
	 * version message, while "2.3" or later shows the table. A non-remote or missing repository
	 * gets the wrong repository type message.
	 */
	private boolean isServerCompatible() {
		if (currentRemoteRepository != null) {
			final RemoteInfoService service = currentRemoteRepository.getInfoService();
			if (service == null) {
				// Logs only when this server's flag allows it, then closes the flag until the next
				// success.
				if (isAllowedToUseLog(currentRemoteRepository.getName())) {
					LogService.log(LogService.getRoot(), Level.WARNING, null,
							"com.solrevex.gui.tools.history.HistoryViewer.error_loading_from_ra", currentRemoteRepository.getName(),
							"Could not connect to server.");
					setLogAccess(currentRemoteRepository.getName(), false);
				}
				showInformation(I18N.getGUILabel("history.error.no_connection"), true);
				return false;
			}
			final VersionNumber serverVersion = new VersionNumber(service.getVersionNumber());
			final boolean isCompatible = serverVersion.isAtLeast(MINIMUM_SOLREVEX_SEVER_VERSION);
			if (!isCompatible) {
				if (isAllowedToUseLog(currentRemoteRepository.getName())) {
					LogService.log(LogService.getRoot(), Level.WARNING, null,
							"com.solrevex.gui.tools.history.HistoryViewer.error_loading_from_ra", currentRemoteRepository.getName(),
							"Incompatible version: The current server version is '" + serverVersion.toString() + "' but at least the version '"
									+ MINIMUM_SOLREVEX_SEVER_VERSION.toString() + "' is required.");
					setLogAccess(currentRemoteRepository.getName(), false);
				}
				showInformation(I18N.getGUILabel("history.error.invalid_version", MINIMUM_SOLREVEX_SEVER_VERSION.toString()), false);
			} else {
				// Reopening the flag lets the next failure of this server be logged again.
				setLogAccess(currentRemoteRepository.getName(), true);
				showRevisionsGUI();
			}
			return isCompatible;
		}
		showInformation(I18N.getGUILabel("history.error.wrong_repository_type"), false);
		return false;
	}

	/**
	 * Replaces every child of the panel with the centred error label, which shows a warning or an
	 * information icon above the message.
	 */
	private void showInformation(String message, boolean isWarning) {
		removeAll();
		String iconUrl = isWarning ? WARNING_ICON_URL : INFORMATION_ICON_URL;
		errorLabel.setText("<html><div style='text-align: center; margin: auto;' ><img src='" + iconUrl + "'/></div>"
				+ "<div style='text-align: center; margin: auto;'>" + message + "</div>" + "</html>");
		add(errorLabel, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	/**
	 * Puts the table in a scroll pane with the location label above it, replacing any message
	 * shown before.
	 */
	private void showRevisionsGUI() {
		removeAll();
		ExtendedJScrollPane scrollPane = new ExtendedJScrollPane(table);
		scrollPane.setBorder(null);
		add(scrollPane, BorderLayout.CENTER);
		add(locationLabel, BorderLayout.NORTH);
		this.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		revalidate();
		repaint();
	}

	/**
	 * A server with no entry yet is allowed to log.
	 */
	private boolean isAllowedToUseLog(String serverName) {
		Boolean isAllowed = logAccess.get(serverName);
		if (isAllowed == null) {
			return true;
		} else {
			return isAllowed;
		}
	}

	private void setLogAccess(String serverName, boolean value) {
		logAccess.put(serverName, value);
	}

}
