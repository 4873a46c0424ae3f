package com.solrevex.extension.altair.monarch.operator;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.extension.altair.monarch.metadata.MonarchWorkspaceMetaData;
import com.solrevex.extension.altair.monarch.tools.MonarchTools;
import com.solrevex.extension.altair.monarch.tools.MonarchWorkspaceProvider;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.SimpleOperatorChain;
import com.solrevex.operator.error.ParameterError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ConnectionInformationMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.tools.password.connection.PasswordConnectionHandler;

import java.io.File;
import java.util.List;
import java.util.Objects;

/**
 * Operator chain which provides a DataPrepStudio workspace to the operators it contains,
 * which can then execute the workspace.
 *
 */

public class OpenMonarchWorkspace extends SimpleOperatorChain implements MonarchWorkspaceProvider {

	public static final String PARAMETER_MONARCH_EXE = "monarch_installation";

	/**
	 * The workspace port is made mandatory by the isMandatory override in the constructor.
	 */
	private final InputPort inputWS = getInputPorts().createPort("workspace");

	private volatile MonarchWorkspaceMetaData workspaceMD;

	/**
	 * 10 * 1000 = 10000 ms.
	 */
	private static final long MD_UPDATE_DELAY = 10 * 1000; // 10 seconds in milis

	/**
	 * Shared by every metadata refresh thread; updating() and the dependency in updateMD look for
	 * this ID.
	 */
	private static final String MD_PROGRESS_THREAD_ID = "open_monarch_workspace.fetching_monarch_md";

	/**
	 * Selector allowing the user to choose the password from the vault or an input
	 */
	private final ConnectionInformationSelector connectionSelector = new ConnectionInformationSelector(this, "core:password") {

		// The password is optional; without one, monarchWorkSpacePW returns null.
		@Override
		protected boolean portMandatory() {
			return false;
		}
	};

	public OpenMonarchWorkspace(OperatorDescription description) {
		super(description, "Monarch Data Prep Studio Workspace");
		inputWS.addPrecondition(new SimplePrecondition(inputWS, new MetaData(FileObject.class)) {

			@Override
			protected boolean isMandatory() {
				return true;
			}
		});
		connectionSelector.makeDefaultPortTransformation();
		// Each metadata transformation schedules a background metadata refresh.
		getTransformer().addRule(this::updateMD);
	}

	@Override
	public File monarchExe() throws OperatorException {
		File monarchExe = getParameterAsFile(PARAMETER_MONARCH_EXE);
		// Error 301 names the parameter and the path that was not found.
		if(!monarchExe.exists()){
			throw new ParameterError(this, "301", PARAMETER_MONARCH_EXE, monarchExe);
		}
		return monarchExe;
	}

	@Override
	public File monarchWorkSpace() throws OperatorException {
		// Existence is checked only here, at execution, not when metadata is read.
		File workspace = inputWS.getData(FileObject.class).getFile();
		if(!workspace.exists()){
			throw new PortUserError(inputWS, "301", workspace);
		}
		return workspace;
	}

	@Override
	public ConnectionInformation monarchWorkSpacePW() throws OperatorException {
		if(connectionSelector.isConnectionSpecified()){
			return connectionSelector.getConnection();
		}
		return null;
	}

	@Override
	public MonarchWorkspaceMetaData monarchWorkSpaceMD() {

		// only return the md if it belongs to the current workspace
		File currentWorkspace = fileMetaDataToFile(inputWS.getRawMetaData());
		// Compares absolute path strings, so metadata from an earlier workspace is never returned;
		// callers get null until a refresh finishes.
		MonarchWorkspaceMetaData md = workspaceMD;
		if(currentWorkspace != null && md != null && currentWorkspace.getAbsolutePath().equals(md.workspace())){
			return md;
		}
		return null;
	}

	@Override
	public boolean updating() {
		File currentWorkspace = fileMetaDataToFile(inputWS.getRawMetaData());
		// Without an existing workspace file, no refresh is reported as running.
		if(currentWorkspace == null || !currentWorkspace.exists()){
			return false;
		}

		// Queued threads count as well, so a scheduled refresh that has not started yet still
		// reports true.
		return ProgressThread.getCurrentThreads().stream().map(ProgressThread::getID).anyMatch(MD_PROGRESS_THREAD_ID::equals) ||
				ProgressThread.getQueuedThreads().stream().map(ProgressThread::getID).anyMatch(MD_PROGRESS_THREAD_ID::equals);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The default comes from MonarchTools.findMonarch(), and the file chooser is filtered to
		// "exe".
		ParameterType type = new ParameterTypeFile(PARAMETER_MONARCH_EXE, "Path to Data Prep Studio command line interface executable.", "exe", MonarchTools.findMonarch());
		type.setExpert(false);
		type.setOptional(false);
		type.setPrimary(true);
		types.add(type);
		return types;
	}

	/**
	 * Retrieve the file location from the annotation {@value Annotations#KEY_SOURCE} present in metadata of a FileObject
	 *
	 * @param metaData metadata for the fileobject to extract the source information from
	 * @return the file, if it could be retrieved, {@code null} otherwise
	 */
	private static File fileMetaDataToFile(MetaData metaData) {
		// Returns null if the metadata, its annotations or the source entry is missing.
		if (metaData != null) {
			Annotations annotations = metaData.getAnnotations();
			if (annotations != null) {
				String filepath = annotations.get(Annotations.KEY_SOURCE);
				if (filepath != null) {
					return new File(filepath);
				}
			}
		}
		return null;
	}

	/**
	 * runs a parallel thread, which will on demand retrieve additional metadata from the workspace if possible and
	 * wanted. If not possible (due to workspace or executable not being available) or not wanted (due to no process or
	 * wrong process) or current metadata is deemed up to date, it will not update the metadata.
	 *
	 * Within the thread, it is guaranteed, that the metadata will be replaced by an up-to date version at every point
	 * in time; hence by setting it to {@code null} whenever it is potentially outdated.
	 */
	private synchronized void updateMD() {
		ProgressThread t = new ProgressThread(MD_PROGRESS_THREAD_ID) {
			@Override
			public void run() {
				try {
					File currentWorkspace = fileMetaDataToFile(inputWS.getRawMetaData());
					File monarchExe = getParameterAsFile(PARAMETER_MONARCH_EXE);

					ConnectionInformation currentPassword = monarchWorkSpacePW();

					// Any missing prerequisite, wrong password metadata, or a process other than
					// the one shown clears the metadata.
					if (currentWorkspace == null || !currentWorkspace.exists() ||
							monarchExe == null || !monarchExe.exists() ||
							connectionMetaDataWrongType() ||
							!OpenMonarchWorkspace.isActiveProcess(getProcess())
					) {
						// if one of the requirements is missing, cannot update MD
						workspaceMD = null;
					} else if (workspaceMD != null &&
							workspaceMD.workspace().equals(currentWorkspace.getAbsolutePath()) &&
							Objects.equals(passwordOrNull(currentPassword), passwordOrNull(workspaceMD.password()))
					) {
						// if information is the same, still need to consider timer threshold
						if (!mdRecentlyUpdated(workspaceMD)) {
							// Same workspace and same password: metadata is fetched again only
							// once it is at least MD_UPDATE_DELAY old; otherwise the current
							// metadata is kept.
							workspaceMD = MonarchTools.getWorkspaceMetaData(OpenMonarchWorkspace.this, monarchExe, currentWorkspace, monarchWorkSpacePW(), false, false);
						}
					} else {
						// if workspace has changed, need to generate new metadata as soon as possible
						workspaceMD = null; // already set to null here so that it is possible to tell the difference between not yet updated md and updating currently
						workspaceMD = MonarchTools.getWorkspaceMetaData(OpenMonarchWorkspace.this, monarchExe, currentWorkspace, monarchWorkSpacePW(), false, false);
					}
				} catch (Exception e) {
					// the metadata cannot be set or updated, so workspaceMD must be null
					workspaceMD = null;
				}
			}
		};

		// Depending on its own ID makes this refresh wait until earlier refresh threads have
		// finished.
		t.addDependency(MD_PROGRESS_THREAD_ID);
		// The wait for those threads happens without a popup.
		t.setDependencyPopups(false);
		t.start();
	}

	/**
	 * same as {@link PasswordConnectionHandler#getPassword(ConnectionInformation, com.solrevex.operator.Operator)}, except that it
	 * is null-safe.
	 */
	private String passwordOrNull(ConnectionInformation password){
		if(password == null){
			return null;
		}
		// Passwords are compared by value, so switching to another connection with the same
		// password does not force a fetch.
		return PasswordConnectionHandler.getPassword(password,this);
	}

	/**
	 * Checks whether there is an input on the connectionSelector port and the wrong metadata type
	 * @return false, if there is nothing on the port, or the metadata is of the right type, true otherwise
	 */
	private boolean connectionMetaDataWrongType(){
		// An empty port is never the wrong type; only present data with non-connection metadata
		// is.
		return connectionSelector.getInput().getRawData() != null && !(connectionSelector.getInput().getRawMetaData() instanceof ConnectionInformationMetaData);
	}

	/**
	 * Checks whether the metadata has been updated less than {@link #MD_UPDATE_DELAY}ms ago
	 *
	 * @param workspaceMD metadata to check
	 * @return {@code false} if it has been at least {@code MD_UPDATE_DELAY}ms since last updating the metadata, {@code true} otherwise
	 */
	private static boolean mdRecentlyUpdated(MonarchWorkspaceMetaData workspaceMD){
		// A timestamp 3000 ms old gives true; one 10000 ms or more old gives false.
		return System.currentTimeMillis() - workspaceMD.timestamp() < MD_UPDATE_DELAY;
	}

	/**
	 * Check whether the given {@link com.solrevex.Process} is the process which the user is currently looking at.
	 * Requires a MainFrame to be present.
	 *
	 * @param process the process to check
	 * @return {@code true} if the user is currently looking at the {@code process} itself
	 */
	private static boolean isActiveProcess(com.solrevex.Process process){
		// Compares by reference. It runs inside the refresh thread, where any exception, such as a
		// missing MainFrame, clears the metadata.
		return process == SolreVexGUI.getMainFrame().getProcess();
	}
}
