package com.solrevex.extension.insightshub.client;

import com.solrevex.extension.insightshub.client.exception.ApiExceptionMapper;
import com.solrevex.extension.insightshub.client.exception.EntityType;
import com.solrevex.extension.insightshub.client.exception.InsightsClientException;
import com.solrevex.extension.insightshub.client.exception.InsightsNotFoundException;
import com.solrevex.extension.insightshub.connection.InsightsCredentials;
import com.solrevex.extension.insightshub.generated.api.datalake.ObjectAccessOperationsApi;
import com.solrevex.extension.insightshub.generated.api.datalake.ObjectListOperationsApi;
import com.solrevex.extension.insightshub.generated.api.datalake.ObjectsMetadataCatalogOperationsApi;
import com.solrevex.extension.insightshub.generated.api.datalake.invoker.ApiClient;
import com.solrevex.extension.insightshub.generated.api.datalake.model.GenerateUrlPayload;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ListFilesResponse;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ListFoldersResponse;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ListObjectResource;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ListObjectResponse;
import com.solrevex.extension.insightshub.generated.api.datalake.model.ObjectMetaDataResponse;
import com.solrevex.extension.insightshub.generated.api.datalake.model.SignedUrlResponse;
import com.solrevex.extension.insightshub.ioobject.DataLakeStreamFileObject;
import com.solrevex.extension.insightshub.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

/**
 * Client for interacting with the Data Lake API.
 *
 * <p>
 * This client consolidates all data lake operations including:
 * <ul>
 * <li>Listing files and folders</li>
 * <li>Getting file metadata</li>
 * <li>Downloading and uploading files</li>
 * </ul>
 *
 */
public class DataLakeClient extends BaseInsightsClient {

	private static final Logger log = Logger.getLogger(DataLakeClient.class.getName());

	private final ObjectListOperationsApi listClient;
	private final ObjectAccessOperationsApi accessClient;
	private final ObjectsMetadataCatalogOperationsApi metadataClient;

	/**
	 * Creates a new DataLakeClient authenticated with the given access token.
	 *
	 * @param accessToken the access token to use
	 */
	public DataLakeClient(String accessToken) {
		super(accessToken);

		OkHttpClient httpClient = createHttpClient();

		// Create ApiClient with custom configuration
		ApiClient apiClient = configureApiClient(new ApiClient(httpClient));

		// All three API wrappers share this one ApiClient, so they use the same HTTP client, token
		// and whatever configuration configureApiClient applied.
		listClient = new ObjectListOperationsApi(apiClient);
		accessClient = new ObjectAccessOperationsApi(apiClient);
		metadataClient = new ObjectsMetadataCatalogOperationsApi(apiClient);
	}

	public DataLakeClient(InsightsCredentials credentials) throws InsightsClientException {
		// The token is acquired once, before any client is built, so a failure in acquireToken
		// ends construction with an InsightsClientException and no half-built client.
		this (acquireToken(credentials));
	}

	/**
	 * Lists all files and folders in the specified path.
	 *
	 * @param path the path to list files from; {@code null} or empty lists the root
	 * @param subtenantId the subtenant ID (can be {@code null})
	 * @return list of files, with folders included as zero-size entries whose keys end with '/'
	 * @throws InsightsClientException when the list operation fails
	 */
	public List<ListFilesResponse> listFiles(String path, String subtenantId) throws InsightsClientException {
		log.fine(() -> String.format("Listing files in path: %s", path));

		// Sanitize caller-supplied path:
		// - strip absolute storage prefixes like /data/ten=<tenant>/
		// - ensure we send a path relative to the container
		String apiPath;
		// A null or blank path sends "/" so the container root is listed.
		if (path == null || path.trim().isEmpty()) {
			apiPath = "/"; // default to container root
		} else {
			// With tenant "t1", "/data/ten=t1/_airbyte/x" becomes "_airbyte/x", and "/data/ten=t1"
			// becomes "", which the next check turns into the root.
			String cleaned = stripStoragePrefix(path);
			if (cleaned == null || cleaned.trim().isEmpty()) {
				apiPath = "/"; // treat as root
			} else {
				// Avoid leading slash
				apiPath = cleaned.startsWith("/") ? cleaned.substring(1) : cleaned;
			}
		}

		// Effectively final copy so the logging lambda below can capture it.
		final String finalApiPath = apiPath;

		ListObjectResource response;
		try {
			// Do NOT append an extra slash
			response = listClient.listObjects(finalApiPath, null, null, subtenantId);
		} catch (Exception e) {
			// Every failure, including runtime exceptions from the generated client, leaves
			// through the mapper.
			throw ApiExceptionMapper.map(e);
		}

		List<ListFilesResponse> result = new ArrayList<>();

		// A null response or missing objects yields an empty list, not an exception.
		if (response != null && response.getObjects() != null) {
			ListObjectResponse obj = response.getObjects();

			// Always include files
			result.addAll(obj.getFiles());

			// Include folders as pseudo file entries with zero size
			for (ListFoldersResponse folder : obj.getFolders()) {
				ListFilesResponse pseudo = new ListFilesResponse();
				// Ensure key ends with '/'
				String folderKey = folder.getKey();
				// Folder keys get a trailing '/' so callers can tell them from files by the suffix
				// alone.
				if (!folderKey.endsWith("/")) {
					folderKey = folderKey + "/";
				}
				pseudo.setKey(folderKey);
				pseudo.setContentSize(BigDecimal.ZERO);
				result.add(pseudo);
			}
		}

		// Normalize all returned keys by stripping the /data/ten=<tenant>/ prefix, if present
		for (ListFilesResponse r : result) {
			// Keys are rewritten in place on the returned response objects, after folders were
			// added, so folder keys are stripped too.
			if (r == null) continue;
			String k = r.getKey();
			String clean = stripStoragePrefix(k);
			if (clean != null && !clean.equals(k)) {
				r.setKey(clean);
			}
		}
		log.fine(() -> String.format("Found %d entries in path: %s", result.size(), finalApiPath));
		return result;
	}

	/**
	 * Strips storage-specific prefixes from a path so that API calls are container-relative.
	 * Examples:
	 *  - /data/ten=<tenant>/_airbyte/...  -> _airbyte/...
	 *  - _airbyte/stream/... -> _airbyte/stream/...
	 *  - /    -> (empty string)
	 */
	private String stripStoragePrefix(String key) {
		// A null key stays null; without a tenant only one leading slash is removed.
		if (key == null) return null;
		String k = key;
		// Remove leading slash for easier prefix handling
		if (k.startsWith("/")) {
			k = k.substring(1);
		}
		// If starts with data/ten=<tenant>/ remove it
		if (tenant != null && !tenant.trim().isEmpty()) {
			// The trailing slash keeps tenant "t1" from matching "data/ten=t10/x", which is
			// returned unchanged apart from its leading slash.
			String candidate = "data/ten=" + tenant + "/";
			if (k.startsWith(candidate)) {
				return k.substring(candidate.length());
			}
			// Additionally remove 'data/ten=<tenant>' if key ends without trailing slash
			String candidateNoSlash = "data/ten=" + tenant;
			if (k.equals(candidateNoSlash)) {
				return ""; // becomes root for API usage
			}
			if (k.startsWith(candidateNoSlash + "/")) {
				return k.substring((candidateNoSlash + "/").length());
			}
		}
		return k;
	}

	/**
	 * Gets metadata for a specific file.
	 *
	 * @param path the file path
	 * @param subtenantId the subtenant ID (can be {@code null})
	 * @return the file metadata
	 * @throws IllegalArgumentException if path is {@code null} or empty
	 * @throws InsightsNotFoundException if the file is not found
	 * @throws InsightsClientException when the metadata retrieval fails
	 */
	public ObjectMetaDataResponse getFileMetadata(String path, String subtenantId)
			throws InsightsClientException {
		log.fine(() -> String.format("Retrieving metadata for file: %s", path));

		// Blank paths are rejected before any request; the path is sent as given, without prefix
		// stripping.
		if (path == null || path.trim().isEmpty()) {
			throw new IllegalArgumentException("File path cannot be null or empty");
		}

		try {
			ObjectMetaDataResponse metadata = metadataClient.retrieveObjectMetadata(path, subtenantId);
			log.fine(() -> String.format("Retrieved metadata for file: %s", path));
			return metadata;
		} catch (Exception e) {
			// Only 404 becomes a typed not-found carrying the entity and path; every other status
			// goes through the generic mapper.
			if (ApiExceptionMapper.getStatusCode(e) == 404) {
				throw new InsightsNotFoundException(EntityType.DATA_LAKE_FILE, path, e);
			}
			throw ApiExceptionMapper.map(e);
		}
	}

	/**
	 * Gets a single file by its path.
	 *
	 * <p>
	 * This method lists the given path and returns the entry whose key matches the path exactly. This is a convenience method for
	 * operations that need metadata about a specific file.
	 *
	 * @param path the exact file path to search for
	 * @param subtenantId the subtenant ID (can be {@code null})
	 * @return the ListFilesResponse for the file, or {@code null} if not found
	 * @throws InsightsClientException when the list operation fails
	 */
	public ListFilesResponse getSingleFile(String path, String subtenantId) throws InsightsClientException {
		log.fine(() -> String.format("Getting single file: %s", path));

		// List entries at the given path (listFiles handles cleaning)
		List<ListFilesResponse> files = listFiles(path, subtenantId);
		// Listed keys have the leading slash and tenant prefix removed and folders end in '/', so
		// only a path in that same form matches.
		for (ListFilesResponse file : files) {
			if (path.equals(file.getKey())) {
				log.fine(() -> String.format("Found file: %s", path));
				return file;
			}
		}

		log.warning(() -> "File not found: " + path);
		// A missing entry gives null rather than an exception; listing failures still throw.
		return null;
	}

	/**
	 * Downloads a file from the data lake into a temporary file.
	 *
	 * @param filePath the path to the file
	 * @param subtenantId the subtenant ID (can be {@code null})
	 * @return the File object containing the downloaded data
	 * @throws InsightsClientException when the download fails
	 * @throws IOException when stream or file operations fail
	 */
	public File downloadFile(String filePath, String subtenantId) throws InsightsClientException, IOException {
		log.fine(() -> String.format("Downloading file: %s", filePath));

		// Get the actual stream from the download URL
		try (InputStream inputStream = getFileStream(filePath, subtenantId)) {
			final String fileName = extractFileName(filePath);
			// The file name is kept as a suffix, so "a/b/x.csv" gives a name like
			// "datalake_<random>_x.csv" with its extension.
			final Path tempFile = Files.createTempFile("datalake_", "_" + fileName);
			// createTempFile has already created an empty file, so without REPLACE_EXISTING the
			// copy would throw FileAlreadyExistsException.
			Files.copy(inputStream, tempFile, StandardCopyOption.REPLACE_EXISTING);
			final File resultFile = tempFile.toFile();
			log.fine(() -> String.format("Successfully downloaded file: %s to temporary location", filePath));
			return resultFile;
		}
	}

	/**
	 * Extracts the filename from a file path, using forward slashes as separators.
	 *
	 * @param filePath the full file path
	 * @return the filename portion of the path
	 */
	private String extractFileName(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return "unknown";
		}

		// Find the last occurrence of a forward slash
		int lastSlash = filePath.lastIndexOf('/');

		// If we found a slash and it's not at the end, extract the filename
		if (lastSlash >= 0 && lastSlash < filePath.length() - 1) {
			return filePath.substring(lastSlash + 1);
		}

		// No path separator found or path ends with separator
		return filePath;
	}

	/**
	 * Gets a file as an InputStream for streaming operations.
	 *
	 * @param filePath    the path to the file
	 * @param subtenantId the subtenant ID (can be {@code null})
	 * @return the input stream (caller must close)
	 * @throws InsightsClientException when the stream retrieval fails
	 */
	public InputStream getFileStream(String filePath, String subtenantId) throws InsightsClientException, IOException {
		log.fine(() -> String.format("Getting file stream for: %s", filePath));

		List<com.solrevex.extension.insightshub.generated.api.datalake.model.Path> paths = new ArrayList<>();
		com.solrevex.extension.insightshub.generated.api.datalake.model.Path pathObj = new com.solrevex.extension.insightshub.generated.api.datalake.model.Path();
		pathObj.setPath(filePath);
		paths.add(pathObj);

		GenerateUrlPayload payload = new GenerateUrlPayload();
		payload.setPaths(paths);
		// A blank subtenant is left out of the payload instead of being sent empty.
		if (subtenantId != null && !subtenantId.trim().isEmpty()) {
			payload.setSubtenantId(subtenantId);
		}

		SignedUrlResponse urlResponse;
		try {
			urlResponse = accessClient.generateDownloadObjectUrls(payload);
		} catch (Exception e) {
			if (ApiExceptionMapper.getStatusCode(e) == 404) {
				throw new InsightsNotFoundException(EntityType.DATA_LAKE_FILE, filePath, e);
			}
			throw ApiExceptionMapper.map(e);
		}
		if (urlResponse.getObjectUrls() != null && !urlResponse.getObjectUrls().isEmpty()) {
			// Only one path was requested, so only the first URL is used.
			String downloadUrl = urlResponse.getObjectUrls().get(0).getSignedUrl();
			log.fine(() -> String.format("Generated download URL for streaming file: %s", filePath));
		
			try {
				// The signed URL is opened through URL.openStream, so the OkHttp client's timeouts
				// and logging do not apply to this download.
				InputStream stream = new URL(downloadUrl).openStream();
				log.fine(() -> String.format("Successfully opened stream for file: %s", filePath));
				return stream;
			} catch (IOException e) {
				log.severe(() -> String.format("Failed to open stream for file: %s", filePath));
				throw e;
			}
		}
		// An empty URL list is reported as not found, the same type as a 404.
		throw new InsightsNotFoundException(EntityType.DATA_LAKE_FILE, filePath);
	}

	/**
	 * Uploads a file to the data lake.
	 *
	 * @param uploadPath  the destination path in the data lake
	 * @param fileStream  the file input stream
	 * @param fileName    the file name
	 * @param subtenantId the subtenant ID (can be {@code null})
	 * @throws InsightsClientException when the upload fails
	 * @throws IOException             when stream operations fail
	 */
	public void uploadFile(String uploadPath, InputStream fileStream, String fileName, String subtenantId)
			throws InsightsClientException, IOException {
		log.fine(() -> String.format("Uploading file to path: %s", uploadPath));

		// Ensure upload path starts with '/'
		final String normalizedPath = PathUtils.ensureLeadingSlash(uploadPath);

		// Generate upload URL
		GenerateUrlPayload payload = new GenerateUrlPayload();
		payload.setPaths(Collections.singletonList(new com.solrevex.extension.insightshub.generated.api.datalake.model.Path().path(normalizedPath)));
		if (subtenantId != null && !subtenantId.trim().isEmpty()) {
			payload.setSubtenantId(subtenantId);
		}

		SignedUrlResponse urlResponse;
		try {
			urlResponse = accessClient.generateUploadObjectUrls(payload);
		} catch (Exception e) {
			throw ApiExceptionMapper.map(e);
		}
		if (urlResponse.getObjectUrls() != null && !urlResponse.getObjectUrls().isEmpty()) {
			String uploadUrl = urlResponse.getObjectUrls().get(0).getSignedUrl();

			log.fine(() -> String.format("Generated upload URL for path: %s", normalizedPath));
			try {
				// Upload file to the signed URL
				uploadFileToSignedUrl(uploadUrl, fileStream, fileName);
				log.fine(() -> String.format("Successfully uploaded file to path: %s", normalizedPath));
			} catch (IOException e) {
				log.severe(() -> String.format("Failed to upload file to path: %s", uploadPath));
				throw e;
			}
		} else {
			throw new InsightsNotFoundException("Upload URL could not be generated for path: " + normalizedPath);
		}
	}

	/**
	 * Uploads file content to a signed URL.
	 *
	 * @param signedUrl the signed URL
	 * @param fileStream    the file input stream
	 * @param fileName  the file name for content type detection
	 * @throws IOException when upload fails
	 */
	private void uploadFileToSignedUrl(String signedUrl, InputStream fileStream, String fileName) throws IOException {
		// A plain HttpURLConnection is used; the signed URL carries its own authorization, so no
		// token header is added.
		HttpURLConnection connection = (HttpURLConnection) new URL(signedUrl).openConnection();
		connection.setRequestMethod("PUT");
		// Required before getOutputStream, which otherwise throws.
		connection.setDoOutput(true);

		// Determine content type from file name using a map
		String contentType = detectContentType(fileName);
		// Only a null file name leaves the header unset; unknown extensions still get
		// application/octet-stream.
		if (contentType != null) {
			connection.setRequestProperty("Content-Type", contentType);
		}

		// Stream the file content
		try (OutputStream outputStream = connection.getOutputStream()) {
			byte[] buffer = new byte[8192];

			int bytesRead;
			while ((bytesRead = fileStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		}

		int responseCode = connection.getResponseCode();
		// Only 2xx counts as success; the status line text is included in the exception.
		if (responseCode < 200 || responseCode >= 300) {
			throw new IOException("Upload failed with response code: " + responseCode + " - " + connection.getResponseMessage());
		}
	}

	/**
	 * Static map of file extensions to their corresponding content types.
	 */
	private static final Map<String, String> EXTENSION_TO_CONTENT_TYPE = Map.of(
			".csv", "text/csv",
			".json", "application/json",
			".xml", "application/xml",
			".txt", "text/plain",
			".pdf", "application/pdf",
			".parquet", "application/octet-stream"
	);

	/**
	 * Detects the content type based on the file extension.
	 *
	 * @param fileName the file name
	 * @return the content type, {@code application/octet-stream} if unknown, or {@code null} if the file name is {@code null}
	 */
	private String detectContentType(String fileName) {
		if (fileName == null) {
			return null;
		}

		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex < 0) {
			return "application/octet-stream";
		}

		// The extension keeps its dot and is lowercased with Locale.ROOT: "Data.CSV" gives ".csv",
		// "a.tar.gz" gives ".gz" and falls back to application/octet-stream.
		String extension = fileName.substring(dotIndex).toLowerCase(Locale.ROOT);
		return EXTENSION_TO_CONTENT_TYPE.getOrDefault(extension, "application/octet-stream");
	}

	/**
	 *     Use files from date range
	 *     for Instance /TSI/<insightsSpaceName>/<asset-name>/<aspect-name>/<date>/day.parquet
	 * @param destination  the path in data lake storage without tenant specific prefix
	 * @param assetId    the asset id
	 * @param aspectId   the aspect id
	 * @param fromDate    the start date of the range
	 * @param toDate      the end date of the range
	 * @return the streamed files found in the date range
	 * @throws InsightsClientException when the listing fails
	 */
	public List<DataLakeStreamFileObject> discoverImportJobFiles(String destination, String assetId, String aspectId, LocalDate fromDate, LocalDate toDate) throws InsightsClientException {
		List<DataLakeStreamFileObject> files = new ArrayList<>();
		// The base path always starts and ends with '/', so the day folder can be appended without
		// a separator.
		String basePath = buildDataLakeTsiPath(destination, assetId, aspectId);

		try {
			List<ListFilesResponse> entries = listFiles(basePath, null);

			for (ListFilesResponse entry : entries) {
				String key = entry.getKey();
				if (key == null) {
					continue;
				}

				String folderName = PathUtils.extractLastPathSegment(key);

				if (!isDateFormat(folderName)) {
					continue;
				}

				try {
					LocalDate folderDate = LocalDate.parse(folderName, DateTimeFormatter.ISO_LOCAL_DATE);
					// Both bounds are inclusive; fromDate equal to toDate selects exactly one day
					// folder.
					if (!folderDate.isBefore(fromDate) && !folderDate.isAfter(toDate)) {
						// Built from basePath, not from the stripped key, e.g.
						// "/TSI/space/a1/asp/<yyyy-MM-dd>/day.parquet".
						String filePath = String.format("%s%s/day.parquet", basePath, folderName);

						try {
							// Streams are opened eagerly, one per matching day, and stay open
							// inside the returned objects; the caller must close them.
							InputStream stream = getFileStream(filePath, null);
							if (stream != null) {
								files.add(new DataLakeStreamFileObject(filePath, stream));
							}
						} catch (Exception e) {
							// A missing or unreadable day file is logged and skipped, and the
							// remaining days are still processed.
							log.log(Level.WARNING, e, () -> String.format("File not found or inaccessible: %s", filePath));
						}
					}
				} catch (DateTimeParseException e) {
					log.fine(() -> String.format("Skipping non-date folder: %s", key));
				}
			}

		} catch (InsightsClientException e) {
			// A listing failure is passed on so it is not mistaken for an empty range.
			throw e;
		} catch (Exception e) {
			// Any other failure is logged and an empty or partial list is returned.
			log.log(Level.WARNING, e, () -> String.format("Failed to list files in %s", basePath));
		}

		return files;

	}

	/**
	 * Builds the base path for TSI data in the data lake storage.
	 *
	 * <p>Constructs path in format: {@code /TSI/[destination]/[assetId]/[aspectId]/}
	 *
	 * <p>Example:
	 * <pre>{@code
	 * buildDataLakeTsiPath("my-space", "asset-01", "engine_001")
	 * // Returns: "/TSI/my-space/asset-01/engine_001/"
	 *       }</pre>
	 *
	 * @param destination   the path in data lake storage without tenant specific prefix
	 * @param assetId   TSI asset identifier
	 * @param aspectName aspect/measurement name
	 * @return formatted base path for data lake storage
	 */
	private static String buildDataLakeTsiPath(String destination, String assetId, String aspectName) {
		String normalizedDestination = PathUtils.trimSlashes(destination);
		// An empty destination drops that segment: ("", "a1", "x") gives "/TSI/a1/x/".
		if (normalizedDestination.isEmpty()) {
			return String.format("/TSI/%s/%s/", assetId, aspectName);
		}
		return String.format("/TSI/%s/%s/%s/", normalizedDestination, assetId, aspectName);
	}

	private static boolean isDateFormat(String str) {
		// The length check restricts input to yyyy-MM-dd; ISO_LOCAL_DATE alone would also accept
		// longer signed years.
		if (str == null || str.length() != 10) {
			return false;
		}
		try {
			LocalDate.parse(str, DateTimeFormatter.ISO_LOCAL_DATE);
			return true;
		} catch (DateTimeParseException e) {
			return false;
		}
	}

}
