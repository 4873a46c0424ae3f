package com.solrevex.extension.admin.operator.projects;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.admin.AssertUtility;
import com.solrevex.extension.admin.connection.AIHubConnectionManager;
import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsException;
import com.solrevex.extension.admin.rest.RequestPath;
import com.solrevex.extension.admin.rest.RestUtility;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.ColumnInfoBuilder;
import com.solrevex.operator.ports.metadata.table.TableMetaDataBuilder;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.FileSystemService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;

/**
 * Allow to move all or part of a development project from its repository into a deploy project
 * using their respective AI Hub, it looks at all files and folder in the root directory
 * of the development project and copies them to the production project.
 */
public class DeployProjectOperator extends Operator {

    public static final String PARAMETER_COMMIT_MESSAGE = "commit_message";
    public static final String PARAMETER_DEVELOPMENT_PROJECT = "development_project";
    public static final String PARAMETER_PRODUCTION_PROJECT = "production_project";
    public static final String PARAMETER_DEPLOY_CONNECTIONS = "deploy_connections";
    public static final String PARAMETER_USE_REG_EX = "use_regular_expression";
    public static final String PARAMETER_REG_EX = "regular_expression";
    /**
     * Labels and types are paired by index. The row written in doWork fills the same six
     * positions, the last with an Instant for the DATE_TIME column.
     */
    private static final List<String> columnLabels = Arrays.asList("DevelopmentProjectName", "DeploymentProjectName", "DevelopmentAIHubURL", "DeploymentAIHubURL", "DevelopmentCommitHash", "TimeStamp");
    private static final List<Column.TypeId> columnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.DATE_TIME);

    private static final String HEAD = "HEAD";

    public InputPort developmentInput = getInputPorts().createPort("development_connection");
    public InputPort productionInput = getInputPorts().createPort("production_connection");
    public OutputPort exaOutput = getOutputPorts().createPort("exa");
    public OutputPort developmentOutput = getOutputPorts().createPort("development_connection");
    public OutputPort productionOutput = getOutputPorts().createPort("production_connection");

    public DeployProjectOperator(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(developmentInput, developmentOutput);
        getTransformer().addPassThroughRule(productionInput, productionOutput);

        // Design-time metadata is built from the same two lists, so the declared schema matches
        // the table delivered at run time.
        getTransformer().addRule(() -> {
            TableMetaDataBuilder builder = new TableMetaDataBuilder(0);
            for (int i = 0; i < DeployProjectOperator.columnLabels.size(); i++) {
                ColumnInfoBuilder columnInfoBuilder = new ColumnInfoBuilder(ColumnType.forId(DeployProjectOperator.columnTypes.get(i)));
                builder.add(DeployProjectOperator.columnLabels.get(i), columnInfoBuilder.build());
            }
            this.exaOutput.deliverMD(builder.build());
        });
    }

    @Override
    public void doWork() throws OperatorException {
        ConnectionInformationContainerIOObject developmentCon = developmentInput.getData(ConnectionInformationContainerIOObject.class);
        ConnectionInformationContainerIOObject productionCon = productionInput.getData(ConnectionInformationContainerIOObject.class);
        developmentOutput.deliver(developmentCon);
        productionOutput.deliver(productionCon);

        AIHubConnectionManager developmentManager = new AIHubConnectionManager(developmentCon);
        AIHubConnectionManager productionManager = new AIHubConnectionManager(productionCon);

        String developmentProjectName = this.getParameterAsString(PARAMETER_DEVELOPMENT_PROJECT);
        // Both names must end with .git because each is appended to the AI Hub git endpoint to
        // form the clone URL, e.g. "<hub url><git path>/development-project.git".
        if(!developmentProjectName.endsWith(".git")) {
            throw new UserError(this, "admin.needs_to_end_with_git", PARAMETER_DEVELOPMENT_PROJECT, developmentProjectName);
        }
        String productionProjectName = this.getParameterAsString(PARAMETER_PRODUCTION_PROJECT);
        if(!productionProjectName.endsWith(".git")) {
            throw new UserError(this, "admin.needs_to_end_with_git", PARAMETER_PRODUCTION_PROJECT, productionProjectName);
        }
        String developmentURL;
        String productionURL;
        try {
            developmentURL = String.format("%s%s/%s", developmentManager.getAIHubUrl(), RestUtility.getEndpointPath(RequestPath.GIT, developmentManager.getServerVersion()), developmentProjectName);
            productionURL = String.format("%s%s/%s", productionManager.getAIHubUrl(), RestUtility.getEndpointPath(RequestPath.GIT, productionManager.getServerVersion()), productionProjectName);
        } catch (AdminToolsException e) {
            throw new OperatorException(e.getMessage());
        }
        // Both clones live in fixed folders under the extension's plugin directory. They are
        // emptied first so leftovers from an earlier run cannot mix into this deployment.
        File pluginDir = FileSystemService.getPluginSolreVexDir("rmx_admin");
        File developmentCloneLocation = new File(pluginDir, "development_repo");
        File productionCloneLocation = new File(pluginDir, "production_repo");
        cleanLocation(developmentCloneLocation);
        cleanLocation(productionCloneLocation);

        // Only the development HEAD hash is kept; it goes into the commit message and the output
        // row.
        String developmentCommitHash = clone(developmentURL, developmentCloneLocation, developmentCon);
        clone(productionURL, productionCloneLocation, productionCon);
        // Emptying production before copying makes files removed from development disappear from
        // production too. Deletion and copying both apply the regular expression, so with the
        // filter on, only matching top-level entries are replaced.
        deleteContentsOfFolderExceptGit(productionCloneLocation);
        copyContentsOfFolderExceptGit(developmentCloneLocation, productionCloneLocation);
        // For example "Project deployed with admin extension. Source: <development URL> Hash:
        // <40-character hash>".
        String commitMessage = this.getParameterAsString(PARAMETER_COMMIT_MESSAGE) + " Source: " + developmentURL + " Hash: " + developmentCommitHash;

        try (Git git = Git.open(productionCloneLocation)) {
            // The production token is obtained here for the push, separately from the one used
            // while cloning.
            String bearerToken = productionManager.getIdentityProviderToken();
            String jwtToken = productionManager.getAuthToken(bearerToken);

            // Adding "." stages new and changed files. setAll(true) additionally stages deletions
            // of tracked files, which the add alone leaves out.
            git.add().addFilepattern(".").call();
            git.commit().setAll(true).setMessage(commitMessage).call();
            git.push().setTransportConfigCallback(productionManager.getTransportConfigCallback(jwtToken)).call();
        } catch (AdminToolsException | IOException | GitAPIException e) {
            throw new OperatorException("Error pushing the update to the production AI Hub: " + e.getMessage());
        } finally {
            cleanLocation(productionCloneLocation);
            cleanLocation(developmentCloneLocation);
        }

        // The result row is only written after a successful push, so the table records a completed
        // deployment.
        MixedRowWriter writer = Writers.mixedRowWriter(DeployProjectOperator.columnLabels, DeployProjectOperator.columnTypes, false);
        writer.move();
        writer.set(0, developmentProjectName);
        writer.set(1, productionProjectName);
        writer.set(2, developmentManager.getAIHubUrl());
        writer.set(3, productionManager.getAIHubUrl());
        writer.set(4, developmentCommitHash);
        // The timestamp is taken after the push has finished.
        writer.set(5, Instant.now());
        exaOutput.deliver(new IOTable(writer.create()));
    }

    /**
     * Remove all contents of the folder if it exists
     * @param file the folder that should be cleaned
     * @throws OperatorException if deleting folder wasn't successful
     */
    public void cleanLocation(File file) throws OperatorException {
        // A null or missing folder is a no-op. Only the contents are removed; the folder itself
        // stays.
        if (file != null && file.exists()){
            try {
                FileUtils.cleanDirectory(file);
            } catch (IOException e) {
                throw new OperatorException("Error while cleaning the clone location: " + e.getMessage());
            }
        }
    }

    /**
     * Deletes the contents of the provided folder
     * @param folder folder which content should be deleted
     * @throws OperatorException is thrown if deleting fails
     */
    public void deleteContentsOfFolderExceptGit(File folder) throws OperatorException {
        if (folder == null) throw new OperatorException("No folder to delete");
        try {
            // listFiles returns null for a non-directory or on an I/O error, which surfaces as a
            // NullPointerException rather than an OperatorException. Only top-level entries are
            // inspected, with the regex filter.
            for (File fileOrFolderToDelete : Objects.requireNonNull(folder.listFiles())) {
                if(shouldTouch(fileOrFolderToDelete, true)) {
                    if (fileOrFolderToDelete.isDirectory()) {
                        log(fileOrFolderToDelete.getName(), 5);
                        FileUtils.deleteDirectory(fileOrFolderToDelete);
                    } else {
                        // A file that cannot be deleted is only logged, not treated as an error.
                        boolean res = FileUtils.deleteQuietly(fileOrFolderToDelete);
                        if(!res) {
                            log(String.format("Could not delete folder %s", fileOrFolderToDelete));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new OperatorException("Error while deleting the old project: " + e.getMessage());
        }
    }

    /**
     * Copies all files and folders in the source to the target while excluding all .git files
     * @param fromFolder folder that should be copied from
     * @param toFolder folder that should be moved to
     * @throws OperatorException is thrown if anything goes wrong in the moving
     */
    public void copyContentsOfFolderExceptGit(File fromFolder, File toFolder) throws OperatorException {
        if (fromFolder == null) throw new OperatorException("No source folder to move");
        try {
            // Only top-level entries are filtered. Directories are copied recursively into a
            // same-named folder in the target, which was emptied beforehand apart from skipped
            // entries.
            for (File fileOrFolderToMove : Objects.requireNonNull(fromFolder.listFiles())) {
                if(shouldTouch(fileOrFolderToMove, true)) {
                    if (fileOrFolderToMove.isDirectory()) {
                        log(fileOrFolderToMove.getName(), 5);
                        FileUtils.copyDirectory(fileOrFolderToMove, Paths.get(toFolder.toString(), fileOrFolderToMove.getName()).toFile());
                    } else {
                        FileUtils.copyFile(fileOrFolderToMove, Paths.get(toFolder.toString(), fileOrFolderToMove.getName()).toFile());
                    }
                }
            }
        } catch (IOException e) {
            throw new OperatorException("Error while copying the new repo contents (on disc with cp): " + e.getMessage());
        }
    }

    /**
     * Wrapper method that clones the repository with the credentials of the provided Connection
     * @param repoURL URL of the repository that should be cloned
     * @param cloneLocation Directory into which the repository should be cloned into
     * @param conObject connection object that stores all credentials needed for the cloning
     * @throws OperatorException is thrown if anything goes wrong in the cloning process
     * @return the hash of the HEAD in the freshly cloned repository
     */
    public String clone(String repoURL, File cloneLocation, ConnectionInformationContainerIOObject conObject) throws OperatorException {
        try {
            AssertUtility.hasText(repoURL, "'repoURL' cannot be blank");
            AssertUtility.notNull(cloneLocation, "'cloneLocation' cannot be null");
            AssertUtility.notNull(conObject, "'conObject' cannot be null");

            AIHubConnectionManager manager = new AIHubConnectionManager(conObject);
            String bearerToken = manager.getIdentityProviderToken();
            // Each clone gets its token from the connection passed in, so the two AI Hubs can use
            // different credentials.
            String jwtToken = manager.getAuthToken(bearerToken);
            // Clone the repository into the clone location
            log("Cloning " + repoURL + " into " + cloneLocation.getAbsolutePath(), 4);
            try (Git git = Git.cloneRepository()
                    .setURI(repoURL)
                    .setDirectory(cloneLocation)
                    .setTransportConfigCallback(manager.getTransportConfigCallback(jwtToken))
                    .call()){
                // A clone whose HEAD cannot be resolved to a commit fails here.
                // RefNotFoundException is a GitAPIException and is reported through the catch
                // below.
                Ref ref = git.getRepository().getAllRefs().get(HEAD);
                if (ref == null) {
                    throw new RefNotFoundException(String.format("Cannot find ref %s", HEAD));
                }
                ObjectId objectId = ref.getObjectId();
                if (objectId == null) {
                    throw new RefNotFoundException(String.format("Cannot find object in ref %s", HEAD));
                }
                // getName gives the full 40-character hex form of the commit id.
                return objectId.getName();
            }
        } catch (AdminToolsException | GitAPIException e) {
            throw new OperatorException("Error while cloning " + repoURL + " :" + e.getMessage());
        }
    }

    /**
     * Method that checks if a file should be treated.
     * @param file                  file that should be evaluated
     * @param useRegexFilter        true if the regex filter should also be used
     * @return                      true if it should be treated
     * @throws UndefinedParameterError is thrown if one of the parameters that needs to exist, isn't found
     */
    private boolean shouldTouch(File file, boolean useRegexFilter) throws UndefinedParameterError {
        String fileOrFolderName = file.getName();
        // The prefix check also skips names such as .gitignore and .gitattributes, along with
        // anything starting with .lfs.
        if (fileOrFolderName.startsWith(".git") || fileOrFolderName.startsWith(".lfs")) return false;
        // With deploy_connections off, the Connections folder is neither deleted nor copied, so
        // production keeps its own connections.
        if (fileOrFolderName.equals("Connections") && !this.getParameterAsBoolean(PARAMETER_DEPLOY_CONNECTIONS)) return false;
        if (useRegexFilter && this.getParameterAsBoolean(PARAMETER_USE_REG_EX)) {
            // String.matches requires the whole name to match. "Processes" matches the folder
            // Processes but not Processes_old; "Proc.*" matches both.
            return fileOrFolderName.matches(this.getParameterAsString(PARAMETER_REG_EX));
        }
        return true;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_COMMIT_MESSAGE, "commit message", "Project deployed with admin extension."));
        types.add(new ParameterTypeString(PARAMETER_DEVELOPMENT_PROJECT, "url of the development project", "development-project.git"));
        types.add(new ParameterTypeString(PARAMETER_PRODUCTION_PROJECT, "production url", "production-project.git"));
        types.add(new ParameterTypeBoolean(PARAMETER_DEPLOY_CONNECTIONS, "if true connections are moved, if false connections aren't touched", true, true));

        ParameterTypeBoolean useRegex = new ParameterTypeBoolean(PARAMETER_USE_REG_EX, "if set to true not all files are used, but only the one where the regex matches", false, true);
        ParameterType regex = new ParameterTypeRegexp(PARAMETER_REG_EX, "regular expression for what to deploy", true, true);
        // The expression field is shown only while use_regular_expression is true.
        regex.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_REG_EX, true, true));

        types.add(useRegex);
        types.add(regex);
        return types;
    }


}
