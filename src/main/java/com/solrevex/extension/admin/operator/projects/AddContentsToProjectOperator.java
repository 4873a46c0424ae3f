/*
 * Copies repository contents into a target project on an AI Hub server by packaging them as a ZIP
 * and uploading it as a multipart POST. doWork picks a source from the repository type parameter.
 * A legacy server folder or a project ref is downloaded as a ZIP over the source connection, while
 * a local repository folder is zipped straight from disk. The ZIP, written under the extension's
 * plugin directory, is then posted to the target project's contents endpoint over the target
 * connection, and a one-row table describing the upload is delivered. Temporary ZIP paths go into
 * lists that clean deletes and then empties, on both error and success paths.
 */
package com.solrevex.extension.admin.operator.projects;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.admin.AssertUtility;
import com.solrevex.extension.admin.ZipUtility;
import com.solrevex.extension.admin.connection.AIHubConnectionManager;
import com.solrevex.extension.admin.operator.aihubapi.AbstractAIHubAPIOperator;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.repository.Folder;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.repository.local.SimpleFolder;
import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Operator with a source and a target connection input, each passed through to an output, plus a
 * table output that reports the upload of each run.
 */
public class AddContentsToProjectOperator extends Operator {

    /**
     * The three value constants below are matched literally by the switch in doWork, so changing
     * one changes which branch a saved setting selects.
     */
    public static final String PARAMETER_SOURCE_REPOSITORY_TYPE = "source_repository_type";
    public static final String PARAMETER_SOURCE_REPOSITORY_TYPE_SERVER_LEGACY_VALUE = "LEGACY";
    public static final String PARAMETER_SOURCE_REPOSITORY_TYPE_PROJECT_VALUE = "PROJECT";
    public static final String PARAMETER_SOURCE_REPOSITORY_TYPE_LOCAL_VALUE = "LOCAL";
    public static final String PARAMETER_SOURCE_PROJECT_NAME = "source_project_name";
    public static final String PARAMETER_SOURCE_LOCATION = "source_location";
    public static final String PARAMETER_SOURCE_REF = "source_ref";
    public static final String PARAMETER_SOURCE_REPOSITORY_FOLDER = "source_repository_folder";
    public static final String PARAMETER_TARGET_PROJECT_NAME = "target_project_name";
    public static final String PARAMETER_TARGET_LOCATION = "target_location";
    public static final String PARAMETER_TARGET_REF = "target_ref";

    public static final String PARAMETER_CONNECT_TIMEOUT = "connect_timeout";
    public static final String PARAMETER_READ_TIMEOUT = "read_timeout";
    public static final String PARAMETER_WRITE_TIMEOUT = "write_timeout";
    public static final String PARAMETER_CLEAN_UP_FIRST = "clean_up_first";
    public static final String PARAMETER_FAIL_ON_ERROR = "fail_on_error";

    /**
     * Default for both source and target locations, and the prefix stripped from local folder
     * paths before they are resolved against the repository root.
     */
    private static final String ROOT_SEPARATOR = "/";

    private static final Logger LOGGER = LogService.getRoot();
    /**
     * Read only by the LEGACY and PROJECT branches; the LOCAL branch zips from disk and never
     * takes data from this port.
     */
    public InputPort srcConInput = getInputPorts().createPort("src_aihub_connection", ConnectionInformationContainerIOObject.class);
    public InputPort targetConInput = getInputPorts().createPort("tar_aihub_connection", ConnectionInformationContainerIOObject.class);
    public OutputPort srcConOutput = getOutputPorts().createPassThroughPort("src_aihub_connection");
    public OutputPort targetConOutput = getOutputPorts().createPassThroughPort("tar_aihub_connection");
    /**
     * Receives an IOTable holding the single upload row; its design-time metadata comes from the
     * rule registered in the constructor.
     */
    public OutputPort exaOutput = getOutputPorts().createPassThroughPort("example set");

    public AddContentsToProjectOperator(final OperatorDescription description) {
        super(description);

        // Lets each connection object flow to its matching output port during metadata
        // propagation.
        getTransformer().addPassThroughRule(srcConInput, srcConOutput);
        getTransformer().addPassThroughRule(targetConInput, targetConOutput);

        // Builds zero-row table metadata from getColumnLabels and getColumnTypes, index by index,
        // so the design-time schema matches the row written in doWork.
        getTransformer().addRule(() -> {
            final TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
            for (int i = 0; i < getColumnLabels().size(); i++) {
                final ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId(getColumnTypes().get(i)));
                builder.add(getColumnLabels().get(i), columnInfoBuilder.build());
            }

            exaOutput.deliverMD(builder.build());
        });
    }

    /**
     * Resolves a ZIP for the selected source, checks that it exists and is not empty, uploads it
     * to the target project, and delivers one result row. Any failure before the upload becomes an
     * OperatorException; upload failures depend on fail_on_error.
     */
    @Override
    public void doWork() throws OperatorException {
        // Holds the ZIP only after it passes validation; clean empties the list, so the endpoint
        // error branches and the finally block each delete the file at most once.
        final List<Path> pathsToClean = new ArrayList<>(0);

        Path zipPath = null;
        final String repositoryType = getParameterAsString(PARAMETER_SOURCE_REPOSITORY_TYPE);
        // Each case must either leave zipPath set or throw, because the code after the switch
        // dereferences zipPath directly.
        switch (repositoryType) {
            case PARAMETER_SOURCE_REPOSITORY_TYPE_SERVER_LEGACY_VALUE:
                final ConnectionInformationContainerIOObject srcConObject = srcConInput.getData(ConnectionInformationContainerIOObject.class);
                final AIHubConnectionManager manager = new AIHubConnectionManager(srcConObject);
                final String serverVersion = manager.getServerVersion();

                // Downloading legacy resources is refused when the source server reports
                // "above_10.0"; for such servers only the PROJECT and LOCAL types remain.
                if ("above_10.0".equals(serverVersion)) {
                    throw new OperatorException("AI Hub instances running versions >= 10 only support downloading contents from Projects " +
                            "or Local/Studio");
                }

                // An unset location falls back to "/", while a set but blank value such as "  " is
                // rejected by the check that follows.
                final String sourceLegacyRepositoryLocation = isParameterSet(PARAMETER_SOURCE_LOCATION) ?
                        getParameterAsString(PARAMETER_SOURCE_LOCATION) :
                        ROOT_SEPARATOR;
                if (StringUtils.isBlank(sourceLegacyRepositoryLocation)) {
                    throw new OperatorException("Blank source location is not allowed");
                }
                try {
                    // The location is inserted without URL encoding, so the default "/" yields
                    // "/api/rest/resources//?format=zip".
                    final String legacyRepositoryArchive = String.format("/api/rest/resources/%s?format=zip", sourceLegacyRepositoryLocation);
                    zipPath = downloadZipFrom(legacyRepositoryArchive);
                } catch (AdminToolsException e) {
                    // zipPath is still null here because downloadZipFrom threw before returning
                    // and has already deleted its own file; clean skips null entries.
                    clean(new ArrayList<>(Collections.singletonList(zipPath)));
                    throw new OperatorException(String.format("Cannot construct ZIP download URL from source legacy repository. Reason: %s",
                            e.getMessage()));
                }
                break;
            case PARAMETER_SOURCE_REPOSITORY_TYPE_PROJECT_VALUE:
                final String sourceProjectLocation = isParameterSet(PARAMETER_SOURCE_LOCATION) ?
                        getParameterAsString(PARAMETER_SOURCE_LOCATION) :
                        ROOT_SEPARATOR;
                if (StringUtils.isBlank(sourceProjectLocation)) {
                    throw new OperatorException("Blank source location is not allowed");
                }

                final String sourceProjectName = getParameterAsString(PARAMETER_SOURCE_PROJECT_NAME);
                final String sourceProjectRef = getParameterAsString(PARAMETER_SOURCE_REF);

                try {
                    // The location is URL-encoded as a query value, so project "demo", ref
                    // "master" and location "/" give "<repositories
                    // path>/demo/archive/master?location=%2F". The path prefix depends on the
                    // source server version.
                    final String projectArchiveEndpoint = String.format("%s/%s/archive/%s?location=%s",
                            RestUtility.getEndpointPath(RequestPath.REPOSITORIES, AbstractAIHubAPIOperator.getServerVersion(srcConInput)),
                            sourceProjectName,
                            sourceProjectRef,
                            URLEncoder.encode(sourceProjectLocation, StandardCharsets.UTF_8.toString()));
                    zipPath = downloadZipFrom(projectArchiveEndpoint);
                } catch (AdminToolsException | IOException e) {
                    clean(new ArrayList<>(Collections.singletonList(zipPath)));
                    throw new OperatorException(String.format("Cannot construct ZIP download URL from source project. Reason: %s",
                            e.getMessage()));
                }
                break;
            case PARAMETER_SOURCE_REPOSITORY_TYPE_LOCAL_VALUE:
                try {
                    // This branch needs no connection; the folder comes from a repository location
                    // parameter, and two repository implementations are handled below.
                    final RepositoryLocation repositoryLocation = getParameterAsRepositoryLocationFolder(PARAMETER_SOURCE_REPOSITORY_FOLDER);
                    final Repository repository = repositoryLocation.getRepository();

                    if (repository instanceof FilesystemRepositoryAdapter) {
                        // The normalized absolute root serves both to locate the entry folder and
                        // as the root argument when zipping.
                        final Path rootRepositoryPathOnDisk = ((FilesystemRepositoryAdapter) repository)
                                .getRoot()
                                .normalize()
                                .toAbsolutePath();
                        final Folder repositoryFolder = repositoryLocation.locateFolder();
                        if (repositoryFolder == null) {
                            throw new AdminToolsException("Cannot determine folder source location");
                        }

                        final Path entryPath;
                        // An empty or "/" path means the repository root, so the root directory
                        // itself is zipped and the folder object is not consulted.
                        if ("".equals(repositoryLocation.getPath()) || "/".equals(repositoryLocation.getPath())) {
                            entryPath = rootRepositoryPathOnDisk;
                        } else {
                            // The folder's path relative to the root has its leading "/" stripped
                            // first. Resolving "/a/b" against the root would return that absolute
                            // path unchanged, while "a/b" gives "<root>/a/b".
                            final String relativeEntryPath = ((BasicFolder) repositoryFolder).getFsFolder().getPath();
                            final String strippedRelativeEntryLocation = StringUtils.removeStart(relativeEntryPath, ROOT_SEPARATOR);
                            entryPath = rootRepositoryPathOnDisk.resolve(strippedRelativeEntryLocation);
                        }

                        // Checked here so the message names the resolved disk path before any
                        // zipping starts.
                        if (!entryPath.toFile().exists()) {
                            throw new AdminToolsException(String.format("Source location '%s' does not exist", entryPath));
                        }
                        LOGGER.info(() -> String.format("Found entry path %s", entryPath));

                        zipPath = createZipFromLocalRepositoryFilesystemPath(rootRepositoryPathOnDisk, entryPath);
                        // This break leaves the switch from inside the try; every branch of the if
                        // chain either breaks or throws, so control never reaches default.
                        break;
                    } else if (repository instanceof LocalRepository) {
                        // For this repository kind, the root comes from the repository's file. A
                        // non-root folder is cast to SimpleFolder, which supplies its own File, so
                        // no path joining is needed.
                        final Path rootRepositoryPathOnDisk = ((LocalRepository) repository)
                                .getFile()
                                .toPath()
                                .normalize()
                                .toAbsolutePath();
                        final Folder repositoryFolder = repositoryLocation.locateFolder();
                        if (repositoryFolder == null) {
                            throw new AdminToolsException("Cannot determine folder source location");
                        }

                        final File entryPath;
                        if ("".equals(repositoryLocation.getPath()) || "/".equals(repositoryLocation.getPath())) {
                            entryPath = rootRepositoryPathOnDisk.toFile();
                        } else {
                            entryPath = ((SimpleFolder) repositoryFolder).getFile();
                        }

                        if (!entryPath.exists()) {
                            throw new AdminToolsException(String.format("Source location '%s' does not exist", entryPath));
                        }
                        LOGGER.info(() -> String.format("Found entry path %s", entryPath));

                        zipPath = createZipFromLocalRepositoryFilesystemPath(rootRepositoryPathOnDisk, entryPath.toPath());
                        break;
                    } else {
                        // Any other repository implementation is rejected, and the message names
                        // its class.
                        throw new AdminToolsException(String.format("Unsupported repository class '%s' found for type '%s'",
                                repository.getClass().getSimpleName(), repositoryType));
                    }
                } catch (AdminToolsException | RepositoryException | IOException e) {
                    // Catches failures from location lookup and zipping.
                    // createZipFromLocalRepositoryFilesystemPath deletes its own partial ZIP, so
                    // zipPath is normally still null here.
                    clean(new ArrayList<>(Collections.singletonList(zipPath)));
                    throw new OperatorException(String.format("Cannot handle ZIP creation. Reason: %s", e.getMessage()));
                }
            default:
                // Reached only for a type value that matches none of the three constants.
                throw new OperatorException(String.format("No handler registered for source repository type '%s'", repositoryType));
        }

        // Rejects a missing or empty ZIP. For example, a download whose body had zero bytes leaves
        // a 0-byte file, which is deleted here instead of uploaded.
        if (!zipPath.toFile().exists() || FileUtils.sizeOf(zipPath.toFile()) == 0) {
            clean(new ArrayList<>(Collections.singletonList(zipPath)));
            throw new OperatorException("Content ZIP file does not exist");
        }
        // The ZIP is registered for cleanup only after validation; from here on, every exit path
        // passes pathsToClean to clean.
        pathsToClean.add(zipPath);
        // This effectively-final copy is needed because the logging lambda cannot capture zipPath,
        // which the switch reassigns.
        final Path finalZipPath = zipPath;
        LOGGER.info(() -> String.format("ZIP file located at '%s' with size %s bytes will be uploaded",
                finalZipPath,
                FileUtils.sizeOf(finalZipPath.toFile())
        ));

        // The same value is sent as the targetLocation form field and, URL-encoded, as the
        // location query parameter of the endpoint.
        final String targetLocation = isParameterSet(PARAMETER_TARGET_LOCATION) ? getParameterAsString(PARAMETER_TARGET_LOCATION) : ROOT_SEPARATOR;
        // Three form parts. cleanupFirst is sent as "true" or "false" and defaults to "false" when
        // unset; the file part streams the ZIP from disk with a generic binary media type.
        final RequestBody fileRequestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("targetLocation", targetLocation)
                .addFormDataPart("cleanupFirst", isParameterSet(PARAMETER_CLEAN_UP_FIRST) ?
                        String.valueOf(getParameterAsBoolean(PARAMETER_CLEAN_UP_FIRST)) :
                        String.valueOf(Boolean.FALSE))
                .addFormDataPart("file", zipPath.toFile().getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), zipPath.toFile()))
                .build();

        final String targetProjectName = getParameterAsString(PARAMETER_TARGET_PROJECT_NAME);
        final String targetRef = getParameterAsString(PARAMETER_TARGET_REF);

        final String targetEndpoint;
        try {
            // For example, project "sales", ref "master" and location "/" give "<repositories
            // path>/sales/contents/master?location=%2F", with the prefix chosen by the target
            // server version.
            targetEndpoint = String.format("%s/%s/contents/%s?location=%s",
                    RestUtility.getEndpointPath(RequestPath.REPOSITORIES, AbstractAIHubAPIOperator.getServerVersion(targetConInput)),
                    targetProjectName,
                    targetRef,
                    URLEncoder.encode(targetLocation, StandardCharsets.UTF_8.toString())
            );
        } catch (AdminToolsException e) {
            // Deletes the validated ZIP here because the finally block below has not been entered
            // yet. This branch reports the exception's code rather than its message.
            clean(pathsToClean);
            throw new OperatorException(String.format("Cannot construct endpoint for adding contents to project '%s'. Reason: %s",
                    targetProjectName, e.getCode()));
        } catch (IOException e) {
            clean(pathsToClean);
            throw new OperatorException(String.format("Cannot construct endpoint for adding contents to project '%s'. Reason: %s",
                    targetProjectName, e.getMessage()));
        }
        // Taken before the request call, so the recorded interval covers sending the multipart
        // body and waiting for the response.
        final Instant uploadStarted = Instant.now();
        // try-with-resources closes the response body, and its contents are never read. Success
        // means the call returned without throwing AdminToolsException.
        try (ResponseBody response = AbstractAIHubAPIOperator.runPostFileRequest(targetEndpoint,
                fileRequestBody,
                "multipart/form-data",
                getParameterAsLong(PARAMETER_CONNECT_TIMEOUT),
                getParameterAsLong(PARAMETER_READ_TIMEOUT),
                getParameterAsLong(PARAMETER_WRITE_TIMEOUT),
                targetConInput,
                targetConOutput)) {

            final Instant uploadFinished = Instant.now();

            // Writer for one row using the shared labels and types. move must come before the set
            // calls, and indices 0 to 6 follow the order of getColumnLabels.
            final MixedRowWriter mrw = Writers.mixedRowWriter(getColumnLabels(), getColumnTypes(), 1, false);
            mrw.move();
            mrw.set(0, repositoryType);
            mrw.set(1, targetProjectName);
            mrw.set(2, targetLocation);
            mrw.set(3, targetRef);
            // The size is read again from disk and stored as text because column 4 is declared
            // NOMINAL.
            mrw.set(4, String.valueOf(FileUtils.sizeOf(zipPath.toFile())));
            mrw.set(5, uploadStarted);
            mrw.set(6, uploadFinished);
            exaOutput.deliver(new IOTable(mrw.create()));
        } catch (AdminToolsException e) {
            final String message = String.format("Cannot add contents to project '%s'. Reason: %s", targetProjectName, e.getMessage());
            // When fail_on_error is false, the failure is only logged as a note and nothing is
            // delivered to exaOutput.
            if (getParameterAsBoolean(PARAMETER_FAIL_ON_ERROR)) {
                throw new OperatorException(message);
            } else {
                logNote(message);
            }
        } finally {
            // Runs on success and on failure, deleting the uploaded ZIP; if an earlier branch
            // already cleaned the list, this call has nothing left to delete.
            clean(pathsToClean);
        }
    }

    /**
     * Declares the operator's parameters; which source parameters are shown follows the selected
     * repository type.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        final List<ParameterType> types = super.getParameterTypes();
        // Default index 0 selects PROJECT, the first array entry; this array order is separate
        // from the case order in doWork.
        final ParameterTypeCategory sourceRepositoryType = new ParameterTypeCategory(
                PARAMETER_SOURCE_REPOSITORY_TYPE,
                "repository type",
                new String[]{
                        PARAMETER_SOURCE_REPOSITORY_TYPE_PROJECT_VALUE,
                        PARAMETER_SOURCE_REPOSITORY_TYPE_SERVER_LEGACY_VALUE,
                        PARAMETER_SOURCE_REPOSITORY_TYPE_LOCAL_VALUE
                },
                0
        );
        sourceRepositoryType.setOptional(false);
        sourceRepositoryType.setExpert(false);

        final ParameterTypeString sourceProjectName = new ParameterTypeString(
                PARAMETER_SOURCE_PROJECT_NAME,
                "source project name",
                true
        );
        // The project name, like the source ref below, applies only when the type is PROJECT.
        sourceProjectName.registerDependencyCondition(new EqualStringCondition(this,
                PARAMETER_SOURCE_REPOSITORY_TYPE,
                true,
                PARAMETER_SOURCE_REPOSITORY_TYPE_PROJECT_VALUE
        ));
        sourceProjectName.setExpert(false);
        final ParameterTypeString sourceLocation = new ParameterTypeString(PARAMETER_SOURCE_LOCATION,
                "source location",
                ROOT_SEPARATOR);
        // The location applies to PROJECT and LEGACY, which both build a remote URL from it; LOCAL
        // uses the repository folder parameter instead.
        sourceLocation.registerDependencyCondition(new OrParameterCondition(
                this,
                true,
                new ParameterCondition[]{
                        new EqualStringCondition(this,
                                PARAMETER_SOURCE_REPOSITORY_TYPE,
                                true,
                                PARAMETER_SOURCE_REPOSITORY_TYPE_PROJECT_VALUE
                        ),
                        new EqualStringCondition(this,
                                PARAMETER_SOURCE_REPOSITORY_TYPE,
                                true,
                                PARAMETER_SOURCE_REPOSITORY_TYPE_SERVER_LEGACY_VALUE
                        )
                }));
        sourceLocation.setExpert(false);

        final ParameterTypeRepositoryLocation sourceRepositoryFolder = new ParameterTypeRepositoryLocation(
                PARAMETER_SOURCE_REPOSITORY_FOLDER,
                "source repository folder",
                false,
                true,
                true
        );
        // Shown only for LOCAL; doWork reads it with getParameterAsRepositoryLocationFolder.
        sourceRepositoryFolder.registerDependencyCondition(new EqualStringCondition(this,
                PARAMETER_SOURCE_REPOSITORY_TYPE,
                true,
                PARAMETER_SOURCE_REPOSITORY_TYPE_LOCAL_VALUE
        ));
        sourceRepositoryFolder.setExpert(false);

        final ParameterTypeString sourceRef = new ParameterTypeString(PARAMETER_SOURCE_REF, "source ref", "master");
        sourceRef.registerDependencyCondition(new EqualStringCondition(
                this,
                PARAMETER_SOURCE_REPOSITORY_TYPE,
                true,
                PARAMETER_SOURCE_REPOSITORY_TYPE_PROJECT_VALUE
        ));
        sourceRef.setExpert(false);

        types.add(sourceRepositoryType);
        types.add(sourceProjectName);
        types.add(sourceLocation);
        types.add(sourceRef);
        types.add(sourceRepositoryFolder);
        types.add(new ParameterTypeString(PARAMETER_TARGET_PROJECT_NAME, "target project name", false));
        types.add(new ParameterTypeString(PARAMETER_TARGET_LOCATION, "target location", ROOT_SEPARATOR, false));
        types.add(new ParameterTypeString(PARAMETER_TARGET_REF, "target ref", "master", false));
        // When left unset, doWork sends "false" for cleanupFirst.
        types.add(new ParameterTypeBoolean(PARAMETER_CLEAN_UP_FIRST, "clean up location first", false, true));
        // Default true makes upload errors fail the operator; false turns them into log notes.
        types.add(new ParameterTypeBoolean(PARAMETER_FAIL_ON_ERROR,
                "fail if there is an error in adding contents to the Project",
                true));

        // Each timeout is bounded from 0 to 2147483, with defaults of 10 for connect and 30 for
        // read and write. The same three values go to both the download GET and the upload POST.
        types.add(new ParameterTypeLong(PARAMETER_CONNECT_TIMEOUT, "connection timeout", 0L, 2147483L, 10L, true));
        types.add(new ParameterTypeLong(PARAMETER_READ_TIMEOUT, "read timeout", 0L, 2147483L, 30L, true));
        types.add(new ParameterTypeLong(PARAMETER_WRITE_TIMEOUT, "write timeout", 0L, 2147483L, 30L, true));
        return types;
    }

    /**
     * Column i pairs with getColumnTypes().get(i) and with mrw.set(i, ...) in doWork, so these
     * three must be added to or reordered together.
     */
    public List<String> getColumnLabels() {
        return Arrays.asList("sourceRepositoryType",
                "targetProjectName", "targetLocation", "targetRef", "bytesUploaded",
                "uploadStarted", "uploadFinished");
    }

    /**
     * Five nominal columns, followed by two date-time columns that hold the upload start and
     * finish Instants.
     */
    public List<Column.TypeId> getColumnTypes() {
        return Arrays.asList(Column.TypeId.NOMINAL,
                Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL,
                Column.TypeId.DATE_TIME, Column.TypeId.DATE_TIME);
    }

    /**
     * Fetches an endpoint over the source connection into a ZIP under the extension directory,
     * named with the current epoch milliseconds, and returns its path. On any failure the file is
     * deleted and the error is rewrapped as AdminToolsException, so a caller never gets a path
     * back after a failed download.
     */
    private Path downloadZipFrom(final String endpoint) throws AdminToolsException {
        AssertUtility.hasText(endpoint, "'endpoint' cannot be blank");

        final File extensionDir = FileSystemService.getPluginSolreVexDir("rmx_admin");
        final File downloadedDeploymentZip = new File(extensionDir, String.format("deployment-%s.zip", Instant.now().toEpochMilli()));
        LOGGER.fine(() -> String.format("ZIP will be placed into '%s'", downloadedDeploymentZip));

        // The request runs before the output file is opened, so the file is created only once a
        // response has arrived; the resources close in reverse order.
        try (final ResponseBody body = AbstractAIHubAPIOperator.runGetRequest(endpoint,
                getParameterAsLong(PARAMETER_CONNECT_TIMEOUT),
                getParameterAsLong(PARAMETER_READ_TIMEOUT),
                getParameterAsLong(PARAMETER_WRITE_TIMEOUT),
                srcConInput,
                srcConOutput); FileOutputStream fileOutputStream = new FileOutputStream(downloadedDeploymentZip)) {
            if (body == null) {
                // A missing body becomes an IOException, which the catch below turns into deletion
                // of the empty file.
                throw new IOException("Did not receive any response body, expected a ZIP file for downloading source project");
            }
            LOGGER.fine(() -> String.format("Writing ZIP to '%s'", downloadedDeploymentZip));
            // bytes() reads the whole body into memory, and it is then written to disk in a single
            // call.
            fileOutputStream.write(body.bytes());
            LOGGER.info(() -> String.format("Downloaded contents from source '%s' to '%s' which are %s bytes large", endpoint,
                    downloadedDeploymentZip.getAbsolutePath(), FileUtils.sizeOf(downloadedDeploymentZip)));
            return downloadedDeploymentZip.toPath();
        } catch (AdminToolsException | OperatorException | IOException e) {
            FileUtils.deleteQuietly(downloadedDeploymentZip);
            throw new AdminToolsException(String.format("Cannot handle ZIP download from source project. Reason: %s", e.getMessage()));
        }
    }

    /**
     * Zips the entry folder into a new timestamped ZIP in the extension directory. rootPath is
     * used only for an existence check. The entry must be an existing directory with at least one
     * child.
     */
    private Path createZipFromLocalRepositoryFilesystemPath(final Path rootPath, final Path entryPath) throws AdminToolsException, IOException {
        AssertUtility.notNull(rootPath, "'rootPath' cannot be null");
        AssertUtility.notNull(entryPath, "'entryPath' cannot be null");

        if (!rootPath.toFile().exists()) {
            throw new AdminToolsException(String.format("Cannot find root folder of repository at '%s'", rootPath));
        }
        LOGGER.info(() -> String.format("Found local repository root folder at '%s'", rootPath));

        if (!entryPath.toFile().isDirectory() || !entryPath.toFile().exists()) {
            throw new AdminToolsException(String.format("Location at '%s' is not a folder or does not exist", entryPath));
        }
        LOGGER.info(() -> String.format("Found folder for entry at '%s'", entryPath));

        // entry path is a folder and exists
        final File[] filesInEntryPath = entryPath.toFile().listFiles();
        // listFiles returns null when the directory cannot be read, and an empty folder is
        // rejected as well, so an empty local folder never produces an upload.
        if (filesInEntryPath == null || CollectionUtils.isEmpty(Arrays.asList(filesInEntryPath))) {
            throw new AdminToolsException(String.format("Location at '%s' is not a folder", entryPath));
        }

        // zip to store it in
        final File extensionFolder = FileSystemService.getPluginSolreVexDir("rmx_admin");
        // Creates the extension folder when it is missing and fails if mkdirs reports false.
        if (!extensionFolder.exists()) {
            final boolean res = extensionFolder.mkdirs();
            if (!res) {
                throw new AdminToolsException(String.format("Could not create directories in '%s'",
                        extensionFolder.toPath()));
            }
        }
        final Path zipPath = Paths.get(extensionFolder.getPath(), String.format("project-contents-%s.zip", Instant.now().toEpochMilli()));
        LOGGER.info(() -> String.format("ZIP file will be stored in '%s", zipPath));
        try {
            // Creates the empty target file before ZipUtility writes to it.
            FileUtils.touch(zipPath.toFile());

            return ZipUtility.zip(entryPath, zipPath, Collections.emptyList()).toPath();
        } catch (IOException e) {
            // Removes a partially written ZIP, then rethrows so that doWork reports the failure.
            FileUtils.deleteQuietly(zipPath.toFile());
            throw e;
        }
    }

    /**
     * Deletes each existing non-null path, logging a warning when deletion fails, then clears the
     * list so a later call on the same list does nothing. Callers wrap singletonList in a new
     * ArrayList because clear throws UnsupportedOperationException on an immutable list.
     */
    private void clean(final List<Path> paths) {
        if (paths == null) {
            return;
        }
        for (final Path path : paths) {
            if (path != null && path.toFile().exists()) {
                final boolean res = FileUtils.deleteQuietly(path.toFile());
                if (!res) {
                    LOGGER.warning(() -> String.format("Could not delete '%s' after execution", path.normalize().toAbsolutePath()));
                } else {
                    LOGGER.fine(() -> String.format("Deleted temporary file '%s'", path));
                }
            }
        }
        paths.clear();
    }
}
