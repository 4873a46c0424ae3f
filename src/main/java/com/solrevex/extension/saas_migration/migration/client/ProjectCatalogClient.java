package com.solrevex.extension.saas_migration.migration.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.saas_migration.migration.client.request.ProjCreateRequest;
import com.solrevex.extension.saas_migration.migration.client.response.ProjectContentResponse;
import com.solrevex.extension.saas_migration.migration.client.response.ProjectInfoListResponse;
import com.solrevex.extension.saas_migration.migration.client.response.ProjectInfoResponse;
import com.solrevex.extension.saas_migration.migration.exception.ClientAuthException;
import com.solrevex.extension.saas_migration.migration.utils.ConfigReader;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import net.lingala.zip4j.ZipFile;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * REST client for the Project Catalog endpoints.
 * This client receives a Supplier<String> so it can be tested with a fixed or mocked token.
 */
@SuppressWarnings("PMD.GuardLogStatement")
public class ProjectCatalogClient {

    /**
     * Shared by all calls on this client. The constructor turns off failing on unknown properties,
     * so extra fields sent by the backend do not break parsing of responses.
     */
    private final ObjectMapper MAPPER = new ObjectMapper();

    private final Supplier<String> cloudJWT;

    private static final MediaType ZIP_MEDIA_TYPE = MediaType.parse("application/zip");

    /**
     * Client for the Project Catalog Backend.
     *
     * @param cloudJWT the Supplier to provide auth tokens.
     */
    public ProjectCatalogClient(final Supplier<String> cloudJWT) throws IOException {
        // A null supplier fails here at construction rather than on the first request.
        ValidationUtilV2.requireNonNull(cloudJWT, "'cloudJWT' cannot be blank");
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The supplier is kept, not its value. get() is called once per request, so a supplier
        // that renews tokens is picked up without rebuilding the client.
        this.cloudJWT = cloudJWT;
    }

    /**
     * Creates a project.
     *
     * @param projectName        the display name for the new project.
     * @param description        the description for the new project.
     * @return project info response.
     * @throws IOException             if the prior calls failed.
     * @throws ClientAuthException     if the client was unauthenticated or forbidden to complete the request.
     */
    public ProjectInfoResponse createProject(final String projectName,
                                             final String description)
            throws IOException, ClientAuthException {

        ValidationUtilV2.requireNonNull(projectName, "projectName");
        ValidationUtilV2.requireNonNull(description, "description");

        final ProjCreateRequest createRequest = new ProjCreateRequest();
        createRequest.displayName = projectName;
        createRequest.description = description;
        // Only these three fields are set. initialize keeps its default of true, lfsEnabled stays
        // false and gitRepositoryName stays null in the JSON.
        createRequest.educationProject = false;
        RequestBody reqBody = RequestBody.create(createRequest.toJson(), EndpointConstants.JSON_TYPE);

        // closeImmediate is false because the body is read below. This method owns the body and
        // closes it after parsing.
        ResponseBody response = RestClient.callRESTEndPoint(
                ConfigReader.INSTANCE.readOnce().getProjectCatalogBackendUrl(),
                cloudJWT.get(),
                "api/project",
                null,
                "POST",
                reqBody,
                false,
                "Could not create project");

        // string() consumes the whole body, so it must run before close().
        ProjectInfoResponse projectInfoResponse = MAPPER.readValue(response.string(), ProjectInfoResponse.class);
        response.close();
        return projectInfoResponse;
    }

    /**
     * Uploads the content of a project via the given ZipFile.
     *
     * @param project the project that should be updated
     * @param file    the File with the project's content.
     * @throws IOException         if the prior calls failed.
     * @throws ClientAuthException if the client was unauthenticated or forbidden to complete the request.
     */
    public void uploadZipFile(final ProjectInfoResponse project, final ZipFile file)
            throws IOException, ClientAuthException {
        // The request body is backed by the file on disk. OkHttp reads it only when the request is
        // written, so the file must still exist during the call.
        RequestBody fileBody = RequestBody.create(file.getFile(), ZIP_MEDIA_TYPE);

        // A fixed boundary is used instead of the builder's generated one.
        MultipartBody multipartBody = new MultipartBody.Builder("---MigrationUtilBoundary")
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "migration" + project.getUid() + ".zip", fileBody)
                .build();

        String baseUrl = ConfigReader.INSTANCE.readOnce().getProjectCatalogBackendUrl();
        // Content always goes to the master branch of the project's git repository. The repository
        // id is concatenated without escaping.
        String path = "repositories/" + project.getGitRepositoryId() + "/contents/master";

        // This overload closes the response at once and returns null. Only its status matters
        // here.
        RestClient.callRESTEndPoint(baseUrl,
                                    cloudJWT.get(),
                                    path,
                                    null,
                                    "POST",
                                    multipartBody,
                                    "Could not upload project content");
    }

    /**
     * Lists all projects.
     *
     * @return a list with the projects
     * @throws IOException if the prior calls failed.
     */
    public ProjectInfoListResponse listProjects() throws IOException, ClientAuthException {
        // The body is kept open for parsing and closed after reading.
        ResponseBody response = RestClient.callRESTEndPoint(
                ConfigReader.INSTANCE.readOnce().getProjectCatalogBackendUrl(),
                cloudJWT.get(),
                "api/project",
                null,
                "GET",
                null,
                false,
                "Could not list projects");

        ProjectInfoListResponse result = MAPPER.readValue(response.string(), ProjectInfoListResponse.class);
        response.close();
        return result;
    }

    /**
     * @param repositoryID identifier of the repository.
     * @param fileLocation path of the file inside the repository.
     * @return true if something is already there.
     * @throws IOException         if the prior calls failed.
     * @throws ClientAuthException if the client was unauthenticated or forbidden to complete the request.
     */
    public boolean checkExistence(String repositoryID, String fileLocation)
            throws IOException, ClientAuthException {
        // Only one leading slash is removed, so "/data/a.csv" and "data/a.csv" query the same
        // location.
        if (fileLocation.startsWith("/")) {
            fileLocation = fileLocation.substring(1);
        }
        String path = "repositories/" + repositoryID + "/contents/master";
        // The whole location is encoded as one query value. For example "data/my file.csv" becomes
        // "data%2Fmy+file.csv".
        String replacedFileLocation = URLEncoder.encode(fileLocation, StandardCharsets.UTF_8);
        // The query starts with "?" because RestClient appends it directly after the path.
        String query = "?location=" + replacedFileLocation + "&retrieveCommits=true&translatePath=false";

        ResponseBody response = RestClient.callRESTEndPoint(
                ConfigReader.INSTANCE.readOnce().getProjectCatalogBackendUrl(),
                cloudJWT.get(),
                path,
                query,
                "GET",
                null,
                false,
                "Could not list project content");

        // The endpoint answers with an array. An empty array means nothing exists at the location,
        // so the method returns false.
        ProjectContentResponse[] content = MAPPER.readValue(response.string(), ProjectContentResponse[].class);
        response.close();
        return content.length > 0;
    }
}
