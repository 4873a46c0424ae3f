package com.solrevex.extension.saas_migration.migration;

import com.solrevex.adaption.belt.IODataTable;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.backend.commons.exception.SimpleServiceException;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.ConnectionInformationSerializer;
import com.solrevex.connection.catalog.client.ConnectionCatalogClientImpl;
import com.solrevex.connection.catalog.client.ConnectionCatalogClientV1;
import com.solrevex.extension.saas_migration.migration.client.DataCatalogClient;
import com.solrevex.extension.saas_migration.migration.client.ProjectCatalogClient;
import com.solrevex.extension.saas_migration.migration.client.response.ProjectInfoResponse;
import com.solrevex.extension.saas_migration.migration.dto.MigrationResult;
import com.solrevex.extension.saas_migration.migration.dto.UploadResult;
import com.solrevex.extension.saas_migration.migration.exception.ClientAuthException;
import com.solrevex.extension.saas_migration.migration.exception.FurtherActionRequiredException;
import com.solrevex.extension.saas_migration.migration.exception.UploadFailedException;
import com.solrevex.extension.saas_migration.migration.utils.ConfigReader;
import com.solrevex.extension.saas_migration.migration.utils.FileUtil;
import com.solrevex.extension.saas_migration.migration.utils.RepositoryUtil;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.ConnectionEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.versioned.FilesystemRepositoryFactory;
import com.solrevex.repository.versioned.IOObjectSuffixRegistry;
import com.solrevex.storage.hdf5.IOTableHdf5Writer;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.TempFileTools;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.belt.BeltConversionTools;
import com.solrevex.tools.plugin.Plugin;
import com.solrevex.versioning.repository.GeneralFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.springframework.http.HttpStatus;

/**
 * Utility for creating Projects in a user's AI Cloud and uploading the user's local SolreVex repository.
 *
 */
public class CloudMigrationUtil {

	/** Overall expected steps at the start */
	public static final int FIXED_STEPS = 8;
	/** Expected steps before uploading all individual files */
	public static final int FIXED_STEPS_BEFORE = 5;

	/** Overall expected steps at the start when only uploading a single file */
	public static final int FIXED_STEPS_SINGLE_FILE = 5;

	/** Expected steps before uploading a single file */
	public static final int FIXED_STEPS_SINGLE_FILE_BEFORE = 3;

	/** matches breakpoint attributes on operator tags so they can be stripped from processes */
	private static final Pattern BREAKPOINTS_PATTERN = Pattern.compile("(^\\s*<operator [^\\n]*)( breakpoints=\"before\"| breakpoints=\"after\"| breakpoints=\"before,after\")([^\\n]*>$)", Pattern.MULTILINE);
	private static final String BREAKPOINTS_REPLACEMENT = "$1$3";
	private static final String DATA_TABLE_SUFFIX = ".rmhdf5table";
	public static final Logger LOGGER = LogService.getRoot();

	private final List<ProgressListener> listeners = new ArrayList<>();

	private int totalSteps = FIXED_STEPS;

	private int completed;
	/**
	 * Atomic so abort() can be called from another thread than the one running the migration.
	 * Nothing here clears the flag again, so once it is set, later runs on this instance stop at
	 * their first progress update.
	 */
	private final AtomicBoolean aborted = new AtomicBoolean();

	private final DataCatalogClient dataCatalogClient;

	private final ProjectCatalogClient projectCatalogClient;

	private final ConnectionCatalogClientV1 connectionCatalogClient;

	/**
	 * Create a new {@link CloudMigrationUtil}
	 *
	 * @param cloudJWT
	 * 		the JWT to use for the cloud authentication
	 * @throws IOException
	 * 		if setting up the clients fails
	 */
	public CloudMigrationUtil(Supplier<String> cloudJWT) throws IOException {
		dataCatalogClient = new DataCatalogClient(cloudJWT);
		projectCatalogClient = new ProjectCatalogClient(cloudJWT);
		String ccUrl = ConfigReader.INSTANCE.readOnce().getConnectionCatalogBackendUrl();
		// strip / at the end
		ccUrl = ccUrl.endsWith("/") ? ccUrl.substring(0, ccUrl.length() - 1) : ccUrl;
		connectionCatalogClient = new ConnectionCatalogClientImpl(new URL(ccUrl), cloudJWT);
	}

	/**
	 * Uploads the supplied repository to a newly created project on SolreVex Cloud
	 *
	 * @param repo     the local repository of users
	 * @param projectName name of the project on cloud
	 * @param projectDescription description of the project on cloud
	 * @return list of results
	 * @throws Exception when upload failed
	 */
	public MigrationResult runMigration(Repository repo, String projectName, String projectDescription) throws Exception {
		dataCatalogClient.reset();
		try {
			return runMigrationInternal(repo, projectName, projectDescription);
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Migration failed", e);
			throw new Exception("Migration failed: " + e.getMessage(), e);
		} catch (Throwable e) {
			LOGGER.log(Level.WARNING, "Migration failed", e);
			throw new Exception("Unexpected error during migration", e);
		}
	}

	/**
	 * Migrate a single file to an AI Cloud project.
	 * @param entry the entry. Not {@code null}
	 * @param project the project to use for migration
	 * @return the migration result. Never {@code null}
	 * @throws InterruptedException
	 * 		if execution is aborted
	 * @throws IOException
	 * 		if anything failed with file retrieval or upload
	 * @throws RepositoryException
	 * 		if repository operations fail
	 * @throws ClientAuthException
	 * 		if authentication fails
	 * @throws FurtherActionRequiredException
	 * 		if an action by the user is required
	 */
	public MigrationResult runSingleFileMigration(DataEntry entry, ProjectInfoResponse project)
			throws InterruptedException, IOException, RepositoryException, ClientAuthException, FurtherActionRequiredException {
		dataCatalogClient.reset();
		totalSteps = 7;
		completed = 0;
		// Listeners get the new total before the first progress update, so the completed count is
		// measured against it.
		listeners.forEach(pl -> pl.setTotal(totalSteps));
		updateProgress(1, "Starting migration");

		ValidationUtilV2.requireNonNull(entry, "No entry chosen for migration");
		ValidationUtilV2.requireNonNull(project, "No project chosen for migration");

		UUID projectId = project.getUid();
		String projectName = project.getDisplayName();

		updateProgress(1, "Check existence in project");
		MigrationResult migrationResult = checkExistence(entry, projectId, project.getGitRepositoryId());
		// A non-null result means the user declined to overwrite, or the check itself failed.
		// Completion has already been reported in both cases.
		if (migrationResult != null) {
			return migrationResult;
		}

		updateProgress(1, "Prepare local storage for migration");
		Path projectsFolder = FileUtil.createTempFolder();
		LogService.getRoot().log(Level.INFO, () -> "TMP project folder: " + projectsFolder.toAbsolutePath());
		// The temp folder is only removed when the JVM exits, not after the upload.
		FileUtils.forceDeleteOnExit(projectsFolder.toFile());

		updateProgress(0, "Storing migrated repository in " + projectsFolder);

		updateProgress(1, "Migrating repository content");
		MigrationResult.Builder result = MigrationResult.builder();
		result.forProject(projectId.toString());

		// A random name keeps repeated runs from clashing with an earlier extract repository.
		Repository targetRepo = FilesystemRepositoryFactory
				.createRepository("extract" + UUID.randomUUID(), projectsFolder, true, true, null);

		try {
			updateProgress(1, "Migrating file '" + entry.getLocation().getAbsoluteLocation() + "'");
			Folder targetFolder = RepositoryUtil.createPath(targetRepo, entry.getContainingFolder().getLocation());
			migrateEntryStoringResult(entry, result, projectId, targetFolder);
		} catch (FurtherActionRequiredException e) {
			throw e;
		} catch (Exception e) {
			result.failed(entry.getLocation().getPath(), e.getMessage());
			String message = "Migrating file " + entry.getLocation().getAbsoluteLocation() + " failed: " + e.getMessage();
			updateProgress(0, message);
			LogService.getRoot().log(Level.WARNING, message, e);
		}

		updateProgress(1, "Preparing AI Cloud Project content upload");
		if (RepositoryUtil.containsFile(projectsFolder)) {
			ZipFile file = FileUtil.getZipFile(projectsFolder, projectId);
			if (file != null) {
				updateProgress(1, "Uploading migrated content to AI Cloud Project '" + projectName + "'");
				projectCatalogClient.uploadZipFile(project, file);
			}
		}

		setCompleted("All done");

		return result.build();
	}

	/**
	 * Check if the passed {@code dataEntry} already exists in the project.
	 * @param dataEntry the entry. Not {@code null}
	 * @param projectId the project's id
	 * @param repositoryID the project's repository id
	 * @return {@code null} if the upload can happen, otherwise {@link MigrationResult} with the exception information
	 * @throws IOException
	 * 		if the remote call fails
	 * @throws InterruptedException
	 * 		if under user's control the operation is aborted
	 */
	private MigrationResult checkExistence(DataEntry dataEntry, UUID projectId, String repositoryID) throws IOException, InterruptedException {
		try {
			boolean exists = false;
			String fullName = getFullName(dataEntry);
			if (isForDataCatalog(dataEntry)) {
				exists = dataCatalogClient.checkExistence(projectId, fullName);
			} else if(!(dataEntry instanceof ConnectionEntry)) {
				exists = projectCatalogClient.checkExistence(repositoryID,
						dataEntry.getLocation().parent().getPath() + "/" + fullName);
			}

			// Any answer other than 0 (the confirming option), including closing the dialog,
			// counts as declining.
			if (exists && SwingTools.showConfirmDialog("saas_migration.overwrite_single_file", 0,
					new Object[]{fullName}) != 0) {
				String reason = "User declined to overwrite already existing file.";
				setCompleted(reason);
				return MigrationResult.builder().forProject(projectId.toString())
						.failed(dataEntry.getLocation().getPath(), reason).build();
			}
		} catch (UploadFailedException | ClientAuthException e) {
			String message = "Checking file " + dataEntry.getLocation().getAbsoluteLocation() + " failed: " + e.getMessage();

			LOGGER.log(Level.WARNING, message, e);

			setCompleted(message);
			return MigrationResult.builder().forProject(projectId.toString())
					.failed(dataEntry.getLocation().getPath(), e.getMessage()).build();
		}
		return null;
	}

	/**
	 * Get the full name for a supplied entry.
	 * @param entry the entry to get name from. Not {@code null}
	 * @return the full name. Never {@code null}
	 */
	private static String getFullName(DataEntry entry) {
		if (entry instanceof GeneralFile) {
			return ((GeneralFile) entry).getFullName();
		} else if (entry instanceof IOObjectEntry) {
			Class<? extends IOObject> objectClass = ((IOObjectEntry) entry).getObjectClass();
			String suffix = IOObjectSuffixRegistry.getSuffix(objectClass);
			// IOObject entries get their registered suffix appended, giving a name of the form
			// name + "." + suffix, so the check compares against stored file names.
			return entry.getName() + "." + suffix;
		} else {
			return entry.getName();
		}
	}

	private void migrateEntryStoringResult(DataEntry dataEntry, MigrationResult.Builder result, UUID projectUuid,
										   Folder targetFolder)
			throws RepositoryException, IOException, UploadFailedException, InterruptedException, FurtherActionRequiredException {

		UploadResult currentResult = migrateDataEntry(projectUuid, targetFolder, dataEntry);
		// Renamed entries are reported as warnings, not successes. Unknown states add nothing to
		// the result.
		switch (currentResult.getResultState()) {
			case SUCCESSFUL:
				result.successful(dataEntry.getLocation().getPath());
				break;
			case RENAMED:
				result.warning("Renamed " + dataEntry.getLocation().getName() + " -> " + currentResult
						.getFileName(), "File was renamed to '" + currentResult.getFileName() + "' to make sure names are unique.");
				break;
			case FAILED:
				result.failed(dataEntry.getLocation().getName(), "Migration failed");
				break;
			default:
				break;
		}
	}

	/**
	 * Add a progress listener for the current operation
	 * @param progressListener the progress listener to add. Can be {@code null}
	 */
	public void addProgressListener(ProgressListener progressListener) {
		// A listener added mid-run gets the current total at once. A null listener is ignored.
		if (progressListener != null) {
			progressListener.setTotal(totalSteps);
			listeners.add(progressListener);
		}
	}

	/**
	 * Remove the progress listener from future updates
	 * @param progressListener the progress listener to remove. Can be {@code null}
	 */
	public void removeProgressListener(ProgressListener progressListener) {
		listeners.remove(progressListener);
	}

	/**
	 * Send an abort signal to abort the current operation
	 */
	public void abort() {
		// Only raises the flag; work stops at the next progress update or entry check.
		aborted.set(true);
	}

	/**
	 * Get the associated {@link DataCatalogClient}
	 * @return the data catalog client. Never {@code null}
	 */
	public DataCatalogClient getDataCatalogClient() {
		return dataCatalogClient;
	}

	/**
	 * Get the associated {@link ProjectCatalogClient}
	 * @return the project catalog client. Never {@code null}
	 */
	public ProjectCatalogClient getProjectCatalogClient() {
		return projectCatalogClient;
	}

	/**
	 * Get the associated {@link ConnectionCatalogClientV1}
	 * @return the connection catalog client. Never {@code null}
	 */
	public ConnectionCatalogClientV1 getConnectionCatalogClient() {
		return connectionCatalogClient;
	}

	/**
	 * Updates the connection with identifier {@code connectionId} in the connection catalog to the content from {@code connectionToUpdate}.
	 *
	 * @param connectionToUpdate the connection to use to update the destination. Not {@code null}
	 * @param connectionId the id identifying the destination connection to be overwritten. Not {@code null}
	 */
	public void updateConnection(ConnectionInformationContainerIOObject connectionToUpdate, String connectionId) {
		File tempFile = null;
		try {
			tempFile = TempFileTools.createTempFile(connectionToUpdate.getName(), ".conninfo").toFile();
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Temp file creation failed", e);
			return;
		}

		// Failures while writing or updating are logged and not thrown, so the caller gets no
		// signal that the update did not happen.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile))) {
			ConnectionInformationSerializer.INSTANCE.serialize(connectionToUpdate.getConnectionInformation(), out, null);

			connectionCatalogClient.updateConnection(connectionId, tempFile);
		} catch (IOException | SimpleServiceException e) {
			LogService.getRoot().log(Level.WARNING, "Writing temp file failed", e);
		} finally {
			if (tempFile != null) {
				FileUtils.deleteQuietly(tempFile);
			}
		}
	}

	private MigrationResult runMigrationInternal(Repository repo, String projectName,
									   String projectDescription)
			throws IOException, RepositoryException, InterruptedException, ClientAuthException {
		ValidationUtilV2.requireNonNull(repo, "repo");

		int countFiles = RepositoryUtil.countFiles(repo);
		// Every file counts as one step on top of the fixed steps, so the listeners' total grows
		// with the repository size.
		totalSteps = countFiles + FIXED_STEPS;
		completed = 0;
		listeners.forEach(pl -> pl.setTotal(totalSteps));
		updateProgress(1, "Starting migration");

		ValidationUtilV2.requireNonNull(projectName, "projectName");

		updateProgress(1, "Prepare local storage for migration");
		Path projectsFolder = FileUtil.createTempFolder();
		LogService.getRoot().log(Level.INFO, () -> "TMP project folder: " + projectsFolder.toAbsolutePath());
		FileUtils.forceDeleteOnExit(projectsFolder.toFile());

		updateProgress(0, "Storing migrated repository in " + projectsFolder);

		int oneFileStep = 1;

		updateProgress(oneFileStep, "Creating Project in AI Cloud");
		ProjectInfoResponse project = projectCatalogClient.createProject(projectName, projectDescription);
		UUID projectId = project.getUid();
		updateProgress(oneFileStep, "AI Cloud Project '" + projectName + "' was successfully created on AI Cloud");

		updateProgress(oneFileStep, "Migrating repository content");
		MigrationResult.Builder result = MigrationResult.builder();
		result.forProject(projectId.toString());

		Repository targetRepo = FilesystemRepositoryFactory
				.createRepository("extract" + UUID.randomUUID(), projectsFolder, true, true, null);

		// Breadth-first walk: folders are taken from the head and their subfolders appended to the
		// tail. Each folder's target path is created before its entries are written.
		LinkedList<Folder> folderList = new LinkedList<>(List.of(repo));

		while (!folderList.isEmpty()) {
			Folder currentFolder = folderList.pop();
			List<Folder> subFolders = currentFolder.getSubfolders();
			folderList.addAll(subFolders);

			Folder targetFolder = RepositoryUtil.createPath(targetRepo, currentFolder.getLocation());

			updateProgress(0, "Migrating folder " + currentFolder.getLocation().getAbsoluteLocation());
			for (DataEntry x : currentFolder.getDataEntries()) {
				// The abort check sits outside the try, so an abort ends the whole loop instead of
				// being recorded as a failed entry.
				checkForStop();
				try {
					updateProgress(oneFileStep, "Migrating file '" + x.getLocation().getAbsoluteLocation() + "'");
					migrateEntryStoringResult(x, result, projectId, targetFolder);
				} catch (Exception e) {
					result.failed(x.getLocation().getPath(), e.getMessage());
					String message = "Migrating file " + x.getLocation().getAbsoluteLocation() + " failed: " + e.getMessage();
					updateProgress(0, message);
					LOGGER.log(Level.WARNING, message, e);
				}
			}
		}

		// skip empty repositories
		updateProgress(oneFileStep, "Preparing AI Cloud Project content upload");
		// Only entries written into the temp repository end up in the zip (local IOObjects and
		// processes). Tables, binaries, blobs and connections were already sent to their catalogs
		// while migrating. An empty folder therefore means nothing is left to upload.
		if (RepositoryUtil.containsFile(projectsFolder)) {
			ZipFile file = FileUtil.getZipFile(projectsFolder, projectId);
			if (file == null) {
				LOGGER.log(Level.INFO, "No content found to upload to the new Project, skipping.");
			} else {
				updateProgress(oneFileStep, "Uploading migrated content to AI Cloud Project '" + projectName + "'");
				projectCatalogClient.uploadZipFile(project, file);
			}
		} else {
			LOGGER.log(Level.INFO, "No content found to upload to the new Project, skipping.");
		}

		setCompleted("Upload finished");

		return result.build();
	}

	/**
	 * Binaries and blobs always go to the data catalog. IOObject entries only go there when they
	 * hold a data table, judged by the ".rmhdf5table" suffix for general files and by the object
	 * class otherwise.
	 */
	private boolean isForDataCatalog(DataEntry dataEntry) {
		if (dataEntry instanceof BinaryEntry || dataEntry instanceof BlobEntry) {
			return true;
		} else if (dataEntry instanceof IOObjectEntry) {
			if (dataEntry instanceof GeneralFile) {
				String name = ((GeneralFile) dataEntry).getFullName();
				return name.endsWith(DATA_TABLE_SUFFIX);
			} else {
				return IODataTable.class.isAssignableFrom(((IOObjectEntry) dataEntry).getObjectClass());
			}
		}
		return false;
	}


	/**
	 * Routes each entry by type. Connections, tables, binaries and blobs are uploaded directly.
	 * Other IOObjects and processes are written into targetFolder and reported as successful here,
	 * but are only uploaded later inside the project zip.
	 */
	private UploadResult migrateDataEntry(UUID projectId, Folder targetFolder, DataEntry dataEntry)
			throws RepositoryException, IOException, UploadFailedException, InterruptedException, FurtherActionRequiredException {
		if (dataEntry instanceof ConnectionEntry) {
			IOObject ioObject = ((ConnectionEntry) dataEntry).retrieveData(null);
			if (ioObject instanceof ConnectionInformationContainerIOObject) {
				ConnectionInformationContainerIOObject connectionIoo = (ConnectionInformationContainerIOObject) ioObject;
				File tempFile = TempFileTools.createTempFile(connectionIoo.getName(), ".conninfo").toFile();

				try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile))) {
					ConnectionInformationSerializer.INSTANCE.serialize(connectionIoo.getConnectionInformation(), out, null);

					connectionCatalogClient.uploadConnection(projectId.toString(), tempFile);
					return new UploadResult(MigrationResult.ResultState.SUCCESSFUL, null, dataEntry.getName());
				} catch (SimpleServiceException e) {
					// 409 conflict is returned in case we migrate a connection and one with the same name existed already
					if (Integer.toString(HttpStatus.CONFLICT.value()).equals(e.getHttpStatus())) {
						// The last i18n argument of the conflict response is passed on, and the
						// connection itself is attached, so that whoever handles the exception can
						// ask the user and then act on that connection.
						String argument = e.getI18nArgs()[e.getI18nArgs().length - 1];
						throw new FurtherActionRequiredException(argument, "saas_migration.connection_update",
								connectionIoo);
					} else {
						throw new IOException("Failed to upload connection " + dataEntry.getName(), e);
					}
				} finally {
					// The temp file is removed in every outcome, including a conflict.
					FileUtils.deleteQuietly(tempFile);
				}
			} else {
				throw new IOException("Connection expected but found object of type " + ioObject.getClass().getName());
			}
		} else if (dataEntry instanceof IOObjectEntry) {
			IOObject ioObject = ((IOObjectEntry) dataEntry).retrieveData(null);

			String name = dataEntry.getName();
			if (dataEntry instanceof GeneralFile) {
				name = ((GeneralFile) dataEntry).getFullName();
			}
			// A trailing ".ioo" is removed, since full names of general files carry the extension:
			// "model.ioo" becomes "model".
			name = name.endsWith(".ioo") ? name.substring(0, name.length() - 4) : name;

			if (ioObject instanceof IODataTable) {
				return uploadToDataCatalog((IODataTable) ioObject, projectId, name,
						RepositoryUtil.getParentFolders(dataEntry));
			} else {
				checkLegacyIOObject(ioObject);
				targetFolder.createIOObjectEntry(name, ioObject, null, null);
			}
		} else if (dataEntry instanceof ProcessEntry) {
			String processXml = ((ProcessEntry) dataEntry).retrieveXML();
			// Strips breakpoint attributes from operator tags while keeping the rest of the tag,
			// so `<operator name="a" breakpoints="after" class="b">` becomes `<operator name="a"
			// class="b">`. Only tags that sit on one line and end that line with `>` are matched.
			// Tags spread over several lines keep their breakpoints.
			processXml = BREAKPOINTS_PATTERN.matcher(processXml).replaceAll(BREAKPOINTS_REPLACEMENT);
			targetFolder.createProcessEntry(dataEntry.getName(), processXml);
		} else if (dataEntry instanceof BinaryEntry) {
			Path myPath = ((BinaryEntry) dataEntry).toPath();
			try {
				updateProgress(0, "Uploading " + dataEntry.getName() + " to AI Cloud Catalog");
				return dataCatalogClient.uploadFile(projectId, myPath, RepositoryUtil.getParentFolders(dataEntry));
			} catch (IOException | UploadFailedException | InterruptedException e) {
				throw new IOException("Upload failed", e);
			}
		} else if (dataEntry instanceof BlobEntry) {
			try (InputStream inputStream = ((BlobEntry) dataEntry).openInputStream()) {
				return dataCatalogClient.uploadFile(projectId, inputStream, dataEntry.getName(),
						RepositoryUtil.getParentFolders(dataEntry));
			} catch (IOException | UploadFailedException | InterruptedException e) {
				throw new IOException("Upload failed", e);
			}
		} else {
			throw new IOException("unsupported data type of class " + dataEntry.getClass().getName());
		}

		return new UploadResult(MigrationResult.ResultState.SUCCESSFUL, null, dataEntry.getName());
	}

	private static void checkLegacyIOObject(IOObject ioObject) throws IOException {
		// objects whose suffix is "ioo" use the old serialization and cannot be uploaded
		String suffix = IOObjectSuffixRegistry.getSuffix(ioObject);
		// A suffix of "ioo" marks the old serialization. Such objects are refused with an
		// IOException, so the entry ends up as failed.
		if ("ioo".equals(suffix)) {
			Plugin plugin = Plugin.getPluginForObject(ioObject);
			String pluginMsg = "";
			if (plugin != null) {
				// The extension hint is only added when the object's plugin can be found.
				pluginMsg = " Contact extension developer for the " + plugin.getName() + " extension to update IOObjects.";
			}
			throw new IOException("Cannot upload IOObject of " + ioObject.getClass()
					+ " because it is using old serialization." + pluginMsg);
		}
	}

	private UploadResult uploadToDataCatalog(IODataTable ioDataTable, UUID projectId, String name, String[] tags)
			throws IOException, UploadFailedException, InterruptedException {
		// The table is converted and written to a temporary HDF5 file first, and that file is what
		// gets uploaded.
		IOTable ioTable = BeltConversionTools.asIOTableOrNull(ioDataTable, new SequentialConcurrencyContext());
		IOTableHdf5Writer ioTableHdf5Writer = new IOTableHdf5Writer(ioTable);
		String suffix = ".rmhdf5table";
		Path ioTableFile = TempFileTools.createTempFile("iotable", suffix);
		ioTableHdf5Writer.write(ioTableFile);
		String prefix = name.endsWith(".ioo") ? name.substring(0, name.length() - 4) : name;
		// Example: "sales.ioo" gives "sales.rmhdf5table", and a name already ending in
		// ".rmhdf5table" is kept as it is.
		String fileName = prefix.endsWith(suffix) ? prefix : prefix + suffix;
		try (InputStream in = new FileInputStream(ioTableFile.toFile())) {
			return dataCatalogClient.uploadFile(projectId, in, fileName, tags);
		}
	}

	private void updateProgress(int steps, String message) throws InterruptedException {
		// Every progress update is also an abort point. After abort() has been called, the next
		// update throws InterruptedException instead of reporting.
		checkForStop();
		if (steps > 0) {
			// The count is capped at totalSteps, so extra progress calls never push listeners past
			// their total. A step count of 0 only changes the message.
			completed = Math.min(completed + steps, totalSteps);
		}
		for (ProgressListener listener : listeners) {
			try {
				listener.setCompleted(completed);
				listener.setMessage(message);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "ProgressListener failed during execution", e);
			}
		}
	}

	private void setCompleted(String message) throws InterruptedException {
		// Completion also checks for abort, so an abort that arrives just before the end still
		// surfaces as InterruptedException rather than "done".
		checkForStop();
		for (ProgressListener listener : listeners) {
			try {
				listener.complete();
				listener.setMessage(message);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "ProgressListener failed during execution", e);
			}
		}
	}

	private void checkForStop() throws InterruptedException {
		if (aborted.get()) {
			throw new InterruptedException();
		}
	}
}
