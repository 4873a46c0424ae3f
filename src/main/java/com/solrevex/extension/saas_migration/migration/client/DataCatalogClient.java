package com.solrevex.extension.saas_migration.migration.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.saas_migration.migration.client.request.DataCatalogMultipartUploadSuccessRequest;
import com.solrevex.extension.saas_migration.migration.client.request.DataTagRequest;
import com.solrevex.extension.saas_migration.migration.client.response.DataCatalogMultipartUploadResult;
import com.solrevex.extension.saas_migration.migration.client.response.DataEntryExistsResponse;
import com.solrevex.extension.saas_migration.migration.dto.MigrationResult;
import com.solrevex.extension.saas_migration.migration.dto.UploadResult;
import com.solrevex.extension.saas_migration.migration.exception.IORuntimeException;
import com.solrevex.extension.saas_migration.migration.exception.UploadFailedException;
import com.solrevex.extension.saas_migration.migration.utils.ConfigReader;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.container.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.compress.utils.BoundedInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.TempFile;

/**
 * This class is used to interact with the DataCatalog endpoints. It handles authorization and uploading files to
 * projects in DataCatalog.
 *
 */
public class DataCatalogClient {

	/**
	 * Paths are appended directly to the configured backend URL, so each one starts with a slash.
	 */
	private static final String API_DATA_UPLOAD = "/api/data/upload";
	private static final String API_DATA_EXISTS = "/api/data/getFileExistStatus";
	private static final String API_DATA_UPLOAD_SUCCESS = "/api/data/upload/successMultipartUpload";
	private static final String API_DATA_UPLOAD_PREPARE = "/api/data/upload/prepareMultipartUpload";
	private static final String API_DATA_UPLOAD_PREPARE_PROJECT = "/api/data/upload/prepareMultipartUpload/project/%s";
	/**
	 * Filled in by getUploadInfo: the same name goes into both fileName and name, then entryId,
	 * the part count and the zero-based offset of the first part.
	 */
	private static final String UPLOAD_REQUEST = "{\n" +
			"    \"fileName\": \"%s\",\n" +
			"    \"name\": \"%s\",\n" +
			"    \"entryId\": \"%s\",\n" +
			"    \"parts\": %d,\n" +
			"    \"offset\": %d\n" +
			"}";
	private static final String UPLOAD_REQUEST_NO_ID = "{\n" +
			"    \"fileName\": \"%s\",\n" +
			"    \"name\": \"%s\",\n" +
			"    \"parts\": %d,\n" +
			"    \"offset\": %d\n" +
			"}";

	/**
	 * The single %s sits inside one pair of quotes, so several names are joined with "\", \"" to
	 * form the list ["a", "b"].
	 */
	private static final String EXISTS_REQUEST = "{\n" +
			"    \"fileNames\": [\n" +
			"        \"%s\"\n" +
			"    ],\n" +
			"    \"targetEntryId\": \"%s\",\n" +
			"    \"isProject\": true\n" +
			"}";

	private static final String MESSAGE_JSON_KEY = "message";

	private static final int MAX_TAG_AMOUNT = 10;
	private static final char[] blacklistedFilenameChars = new char[]{'/', '\\', ':', '<', '>', '*', '?', '"', '|'};
	private static final char replaceChar = ' ';

	private static final int minPrefixLength = 1;
	private static final int maxPrefixLength = 64;
	private static final int maxSuffixLength = 16;

	/**
	 * 5 MiB is 5,242,880 bytes. Together with MAX_PARTS, files up to about 5000 MiB keep this part
	 * size.
	 */
	private static final int PART_SIZE = 5 * 1024 * 1024; // 5 MiB
	private static final int MAX_PARTS = 1000;

	private final Supplier<String> cloudJWT;

	private final ObjectMapper mapper = new ObjectMapper();


	private final HttpClient client;
	private final File tmpFolder;
	/**
	 * Names handed out by this client, so repeated names within one project get numbered. Only
	 * reset() clears it; the server is not asked.
	 */
	private final Set<String> uploadedFilenames = new HashSet<>();

	/**
	 * Constructor
	 * @param cloudJWT the supplier to retrieve the JWT
	 * @throws IOException in case the tmp folder could not be created
	 */
	public DataCatalogClient(Supplier<String> cloudJWT) throws IOException {
		this.client = HttpClient.newBuilder().build();

		ValidationUtilV2.requireNonNull(cloudJWT, "'cloudJWT' cannot be blank");
		this.cloudJWT = cloudJWT;
		// The directory holds stream copies for uploadFile(UUID, InputStream, ...) and is removed
		// when the JVM exits.
		this.tmpFolder = TempFile.createTempDirectory("solrevex-migration-dc");
		FileUtils.forceDeleteOnExit(this.tmpFolder);
	}

	/**
	 * Function to upload a file from an InputStream in a project in DataCatalog.
	 * If the file is already exists, the filename will be renamed and returned.
	 * If set, the optional tags will be added to the uploaded file.
	 *
	 * @param projectId Project where the given file should be uploaded.
	 * @param stream    Stream of the file to upload
	 * @param fileName  Name of the file to upload
	 * @param tags      Optional tags that are set for the uploaded file
	 * @return the unique uploadResult of upload
	 * @throws IOException when the stream could not be parsed
	 */
	public UploadResult uploadFile(UUID projectId, InputStream stream, String fileName, String[] tags) throws IOException, UploadFailedException, InterruptedException {
		// The copy is named after fileName, so a second stream with the same name overwrites the
		// earlier copy.
		File file = tmpFolder.toPath().resolve(FilenameUtils.getName(fileName)).toFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			IOUtils.copy(stream, out);
		}
		return uploadFile(projectId, file.toPath(), tags);
	}

	/**
	 * Function to upload the given file in a project in DataCatalog.
	 * If the file is already exists, the filename will be renamed and returned.
	 * If set, the optional tags will be added to the uploaded file.
	 *
	 * @param projectId Project where the given file should be uploaded.
	 * @param filePath  File path which should be uploaded
	 * @param tags Optional tags that are set for the uploaded file
	 * @return the unique uploadResult of upload
	 */
	public UploadResult uploadFile(UUID projectId, Path filePath, String[] tags) throws IOException, UploadFailedException, InterruptedException {
		ValidationUtilV2.requireNonNull(projectId, "'projectId' cannot be null");
		ValidationUtilV2.requireNonNull(filePath, "'filePath' cannot be null");
		String origFileName = filePath.getFileName().toString();
		// Sanitising and numbering both count as a rename. Any change from the original name
		// yields RENAMED rather than SUCCESSFUL.
		String fileName = makeFileNameCompatible(origFileName);
		fileName = getUniqueFilename(fileName);

		String uuid = uploadFile(projectId.toString(), filePath, fileName);
		// Tags are set after the upload finishes. A tag failure throws even though the file is
		// already stored.
		if (tags != null && tags.length > 0) {
			setTags(uuid, tags);
		}
		//determine result
		if (origFileName.equals(fileName)) {
			return new UploadResult(MigrationResult.ResultState.SUCCESSFUL, uuid, fileName);
		} else {
			return new UploadResult(MigrationResult.ResultState.RENAMED, uuid, fileName);
		}
	}

	/**
	 * Resets the state of the client. Useful when uploading files to a new project
	 */
	public void reset(){
		uploadedFilenames.clear();
	}

	/**
	 * Checks if the given file already exists in the given project in DataCatalog
	 *
	 * @param projectId ID of the project where the file should be checked
	 * @param fileName  File name which should be found
	 * @return <code>true</code> if the file exists in the given project
	 */
	public boolean checkExistence(UUID projectId, String fileName) throws UploadFailedException, IOException {
		ValidationUtilV2.requireNonNull(fileName, "'fileName' cannot be null");
		// An empty server answer counts as "does not exist".
		List<DataEntryExistsResponse> dataEntryExistsResponses = checkExistence(projectId, List.of(fileName));
		if (dataEntryExistsResponses.isEmpty()) {
			return false;
		} else {
			return dataEntryExistsResponses.get(0).isExists();
		}
	}

	private List<DataEntryExistsResponse> checkExistence(UUID projectId, List<String> fileNames) throws UploadFailedException, IOException {
		ValidationUtilV2.requireNonNull(projectId, "'projectId' cannot be null");
		ValidationUtilV2.requireNonNull(fileNames, "'fileNames' cannot be null");
		// DataCatalog does require an exact match of the input name: It does not ignore additional spaces. (e.g. "file.txt " != file.txt)
		// So we ensure that the file name only has compatible characters
		StringJoiner joiner = new StringJoiner("\", \"");
		for (String fileName : fileNames) {
			// Names are sanitised the same way as on upload, so the lookup matches the stored
			// name.
			fileName = makeFileNameCompatible(fileName);
			joiner.add(fileName);
		}
		String body = String.format(EXISTS_REQUEST, joiner, projectId);

		String result = contactDataCatalog(API_DATA_EXISTS, body);
		return Arrays.asList(mapper.readValue(result, DataEntryExistsResponse[].class));
	}

	/**
	 * First use returns the name unchanged. Later uses get " (1)", " (2)", and so on until a free
	 * name is found.
	 */
	private String getUniqueFilename(String fileName) {
		if (!uploadedFilenames.contains(fileName)) {
			uploadedFilenames.add(fileName);
		} else {
			int count = 1;
			String myFilename;
			do {
				myFilename = getMyFilename(fileName, count++);
			} while (uploadedFilenames.contains(myFilename));
			uploadedFilenames.add(myFilename);
			return myFilename;
		}
		return fileName;
	}

	private String getMyFilename(String fileName, int count) {
		// The first dot is used, so "a.tar.gz" becomes "a (1).tar.gz" and "data" becomes "data
		// (1)".
		int i = fileName.indexOf(".");
		if (i<0){
			i = fileName.length();
		}
		return fileName.substring(0, i) +" ("+ count +")"+fileName.substring(i);
	}

	/**
	 * Adds the given tags to the given file in DataCatalog
	 *
	 * @param entryID ID of the file which gets tags added
	 * @param tags    Tags which should be added to the file
	 */
	public void setTags(String entryID, String[] tags) throws IOException, UploadFailedException {
		ValidationUtilV2.requireNonNull(entryID);
		ValidationUtilV2.requireNonNull(tags);
		if (tags.length == 0) {
			throw new IllegalArgumentException("no tags given");
		}
		List<String> myTags = new ArrayList<>();
		// At most the first 10 tags are sent. Each is cut to 25 characters, and blank ones are
		// dropped.
		for (int i = 0; i < Math.min(MAX_TAG_AMOUNT, tags.length); i++) {
			String aTag = shorten(tags[i], 25);
			if (aTag != null) {
				myTags.add(aTag);
			}
		}
		String url = "/api/data/tags";
		DataTagRequest dataTagRequest = new DataTagRequest();
		dataTagRequest.setTags(myTags.toArray(new String[0]));
		dataTagRequest.setEntryIds(new String[]{entryID});
		String body = mapper.writeValueAsString(dataTagRequest);
		contactDataCatalog(url, body);
	}


	/**Makes sure the filename is compatible with the restrictions of cloud storage and DataCatalog.
	 *
	 */
	private static String makeFileNameCompatible(String origFileName) {
		if (origFileName == null) {
			return null;
		}
		String myFileName = origFileName;
		for (char rem : blacklistedFilenameChars) {
			myFileName = StringUtils.replaceChars(myFileName, rem, replaceChar);
		}

		// A last dot at index 0, as in ".env", counts neither as an extension nor as a prefix, so
		// such a name is never shortened.
		int i = myFileName.lastIndexOf(".");
		if (i != 0) {
			if (i > 0) {
				// file has extension
				if (i > maxPrefixLength) {
					myFileName = shorten(myFileName.substring(0, i), maxPrefixLength) + myFileName.substring(i);
					// after shorten the name might be much shorter so we should calculate i again
					i = myFileName.lastIndexOf(".");
				}
				// The suffix includes the dot, so it keeps at most 16 characters including the
				// dot.
				if (myFileName.length() - i > maxSuffixLength) {
					//Suffix length is too long
					myFileName = myFileName.substring(0, i) + shorten(myFileName.substring(i), maxSuffixLength);
				}
			} else {
				// filename has no extension
				if (myFileName.length() > maxPrefixLength) {
					myFileName = shorten(myFileName, maxPrefixLength);
				}
			}
		}
		return myFileName;
	}

	/**
	 * Returns null for null or blank input. Longer text keeps its start and end, joined by up to
	 * three dots, for exactly maxLen characters.
	 */
	private static String shorten(String tag, int maxLen) {
		if (StringUtils.trimToNull(tag) == null) {
			return null;
		}
		if (tag.length() <= maxLen) {
			return tag;
		}
		final String dots = "...";
		// The dots never make the result longer. A tag one character too long gets a single dot.
		int additionalChars = Math.min(dots.length(), tag.length() - maxLen);
		int mid = (maxLen - additionalChars) / 2;
		// Example with maxLen 6 and "abcdefghij": mid = 1, the head takes 1 + (9 % 2) = 2, giving
		// "ab...j".
		return tag.substring(0, mid + (maxLen + additionalChars) % 2) + dots.substring(0, additionalChars) + tag.substring(tag.length() - mid);
	}

	private String contactDataCatalog(String url, String body) throws IOException, UploadFailedException {
		ValidationUtilV2.requireNonEmptyString(url, "'url' cannot be blank");
		ValidationUtilV2.requireNonEmptyString(body, "'body' cannot be blank");
		Request request = new Request.Builder()
				.url((ConfigReader.INSTANCE.readOnce().getDataCatalogBackendUrl() + url))
				.header(EndpointConstants.AUTH, EndpointConstants.BEARER + cloudJWT.get())
				.post(RequestBody.create(body, EndpointConstants.JSON_TYPE))
				.build();
		// todo subscribe and read with buffer?
		try (Response res = EndpointConstants.HTTP_CLIENT.newCall(request).execute();
			 ResponseBody resBody = res.body()) {
			// The body is read before the status check, so error responses can supply their
			// message.
			String bodyString = Objects.toString(resBody != null ? resBody.string() : "", "");
			if (!res.isSuccessful()) {
				if (res.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					throw new UploadFailedException("Authorization failed");
				} else if (bodyString.contains(MESSAGE_JSON_KEY)) {
					throw new UploadFailedException("Request failed: " + mapper.readValue(bodyString, Map.class).get(MESSAGE_JSON_KEY));
				} else {
					throw new UploadFailedException("Request failed unknown: " + res.code());
				}
			}

			return bodyString;
		}
	}

	protected DataCatalogMultipartUploadResult getUploadInfo(String name, int parts, int offset, String entryID, String projectId) throws IOException, UploadFailedException {
		ValidationUtilV2.requireNonEmptyString(name, "'name' cannot be blank");
		String json;
		if (entryID == null) {
			json = String.format(UPLOAD_REQUEST_NO_ID, name, name, parts, offset);
		} else {
			json = String.format(UPLOAD_REQUEST, name, name, entryID, parts, offset);
		}
		String result;
		// With a project id the prepare call goes to the project-specific endpoint. Otherwise it
		// uses the general one.
		if (projectId != null) {
			result = contactDataCatalog(String.format(API_DATA_UPLOAD_PREPARE_PROJECT, (projectId)), json);
		} else {
			result = contactDataCatalog(API_DATA_UPLOAD_PREPARE, json);
		}
		return mapper.readValue(result, DataCatalogMultipartUploadResult.class);
	}

	/**
	 * Performs the multipart-upload of the file at the given path for the given name and to the given project
	 *
	 * @param filePath path of the to be uploaded file
	 * @param fileName name to be set for the uploaded file
	 * @param projectId The id of the project which the new file is uploaded to.
	 * @return the entryId (uuid) of the uploaded file
	 */
	public String uploadFile(String projectId, Path filePath, String fileName) throws IOException, InterruptedException, UploadFailedException {
		ValidationUtilV2.requireNonNull(projectId, "'projectId' cannot be null");
		ValidationUtilV2.requireNonNull(filePath, "'filePath' cannot be null");
		ValidationUtilV2.requireNonEmptyString(fileName, "'fileName' cannot be blank");

		long size = Files.size(filePath);
		// Example: 12 MiB gives ceil(12/5) = 3 parts of 5, 5 and 2 MiB. An empty file gives 0
		// parts, so nothing is uploaded and both ids stay null.
		double parts = Math.ceil((double) size / (double) (PART_SIZE));
		long partSize = PART_SIZE;
		if (parts > MAX_PARTS) {
			// calculate a PARTSIZE so the number of parts will be at most MAX_PARTS
			partSize = (long) Math.ceil((double) size / (double) (MAX_PARTS));
			parts = Math.ceil((double) size / (double) (partSize));
		}
		// the last part is smaller than the others and has to be handled differently
		long lastPartSize = size - ((int) parts - 1) * partSize;
		final int numberOfParts = (int) parts;
		LogService.getRoot().finer(() -> "Starting to upload in " + numberOfParts  + " parts");

		List<DataCatalogMultipartUploadSuccessRequest.CompletedPart> completedParts = new ArrayList<>();
		// The returned pair is (uploadId, entryId). The entryId is what callers receive.
		Pair<String, String> uploadPair = uploadParts(projectId, filePath, fileName, numberOfParts, partSize, lastPartSize, completedParts);

		DataCatalogMultipartUploadSuccessRequest successRequest = new DataCatalogMultipartUploadSuccessRequest(uploadPair.getFirst(), uploadPair.getSecond(), completedParts);
		uploadSuccess(successRequest);
		return uploadPair.getSecond();
	}

	private Pair<String, String> uploadParts(final String projectId, Path filePath, String fileName, final int numberOfParts, long partSize, long lastPartSize, List<DataCatalogMultipartUploadSuccessRequest.CompletedPart> completedParts) throws IOException, UploadFailedException, InterruptedException {
		final AtomicBoolean aborted = new AtomicBoolean(false);
		String entryID = null;
		String uploadId = null;
		if (numberOfParts == 1) {
			DataCatalogMultipartUploadResult content = getUploadInfo(fileName, 1, 0, null, projectId);
			entryID = content.getEntryId();
			uploadId = content.getUploadId();
			completedParts.add(uploadPart(filePath, 0, lastPartSize, content.getParts().get(0), aborted));
		} else {
			// start uploading parts to the received presigned URL
			final int partsPerRequest = 30;
			// One pool with at most 5 threads serves all batches. shutdown() stops new tasks but
			// lets running ones finish.
			ExecutorService partsExecutorService = Executors.newFixedThreadPool(Math.max(1, Math.min(numberOfParts, 5)));
			try {
				for (int batchStart = 0; batchStart < numberOfParts; batchStart += partsPerRequest) {
					int batchEnd = Math.min(batchStart + partsPerRequest, numberOfParts);
					int subParts = batchEnd - batchStart;
					// The first batch creates the entry. Later batches pass its entryID so their
					// parts join the same upload.
					DataCatalogMultipartUploadResult content = getUploadInfo(fileName, subParts, batchStart, entryID, projectId);
					if (batchStart == 0) {
						entryID = content.getEntryId();
						uploadId = content.getUploadId();
					}
					int offset = batchStart;
					LogService.getRoot().finer(() -> "Starting to upload of batch from part " + offset + " to part " + (offset + subParts));
					uploadBatch(filePath, content, completedParts, aborted, numberOfParts, partSize, lastPartSize, partsExecutorService);
				}
			} finally {
				partsExecutorService.shutdown();
			}
		}
		return new Pair<>(uploadId, entryID);
	}

	private void uploadBatch(Path filePath, DataCatalogMultipartUploadResult content, List<DataCatalogMultipartUploadSuccessRequest.CompletedPart> completedParts, AtomicBoolean aborted, int numberOfParts, long partSize, long lastPartSize, ExecutorService pool) throws IOException, InterruptedException, UploadFailedException {
		//List of futures, thread is blocked until all futures are successful
		List<Future<DataCatalogMultipartUploadSuccessRequest.CompletedPart>> partFutures = new ArrayList<>();
		for (DataCatalogMultipartUploadResult.Part part : content.getParts()) {
			// Part numbers start at 1, so part n starts at (n - 1) * partSize. Only the highest
			// part number gets the shorter lastPartSize.
			long finalPartSize = part.getPartNumber() == numberOfParts ? lastPartSize : partSize;
			long partStart = (part.getPartNumber() - 1) * partSize;
			partFutures.add(pool.submit(() -> uploadPart(filePath, partStart, finalPartSize, part, aborted)));
		}
		try {
			for (Future<DataCatalogMultipartUploadSuccessRequest.CompletedPart> partFuture : partFutures) {
				// Results are added in submission order, not completion order. get() blocks until
				// each part is done.
				completedParts.add(partFuture.get());
			}
		} catch (ExecutionException e) {
			// stop the remaining part uploads
			aborted.set(true);
			handleExecutionException(e);
		}

	}

	/**
	 * The worker's own exception is rethrown unwrapped. Only checked causes of other types are
	 * wrapped in UploadFailedException.
	 */
	private static void handleExecutionException(ExecutionException e) throws IOException, InterruptedException, UploadFailedException {
		if (e.getCause() instanceof IOException) {
			throw (IOException) e.getCause();
		} else if (e.getCause() instanceof InterruptedException) {
			throw (InterruptedException) e.getCause();
		} else if (e.getCause() instanceof RuntimeException) {
			throw (RuntimeException) e.getCause();
		} else {
			throw new UploadFailedException(e.getMessage(), e.getCause());
		}
	}

	private DataCatalogMultipartUploadSuccessRequest.CompletedPart uploadPart(Path filePath, long partStart, long partSize, DataCatalogMultipartUploadResult.Part part, AtomicBoolean aborted) throws IOException, UploadFailedException, InterruptedException {
		URI uri;
		try {
			uri = new URI(part.getUploadUrl());
		} catch (URISyntaxException e) {
			throw new UploadFailedException("Failed to parse the part url.", e);
		}
		// Each send subscribes to the publisher again, which opens a fresh stream on the file, so
		// every retry re-reads the part from its start.
		final HttpRequest request = HttpRequest.newBuilder()
				.PUT(getBodyPublisher(filePath, partStart, partSize))
				.uri(uri)
				.build();

		try {
			//try 7 times to upload the object
			// wait between retries 100ms, 200ms, 400ms
			for (int retry = 0; retry <= 6 && !aborted.get(); retry++) {
				HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
				// check if the response is success and contains the correct headers
				Optional<String> eTag = response.headers().firstValue("ETag");
				// A 200 status without an ETag counts as a failure, because the ETag is needed to
				// complete the multipart upload.
				if (response.statusCode() == HttpURLConnection.HTTP_OK && eTag.isPresent()) {
					LogService.getRoot().finer(() -> "Successfully uploaded part number " + part.getPartNumber());
					// Quotes around the ETag are stripped before it is sent back.
					return new DataCatalogMultipartUploadSuccessRequest.CompletedPart(part.getPartNumber(), eTag.get().replace("\"", ""));
				}
				// if the upload fails to often, it is very likely that the object store is overloaded and will run into 503 responds
				// send this thread to sleep for a bit to help the store to recover
				int wait = (1 << retry) * 100;
				LogService.getRoot().info(() -> "Part " + part.getPartNumber() + " failed to upload with status code " + response.statusCode() + ", waiting " + wait + " ms before retrying");
				Thread.sleep(wait);
			}
		} catch (IORuntimeException e) {
			// This unwraps file read errors raised inside the stream supplier.
			throw (IOException) e.getCause();
		}
		// This is reached after seven failures or when another part has already aborted. Either
		// way the remaining parts are signalled to stop.
		aborted.set(true);
		LogService.getRoot().warning(() -> "Part " + part.getPartNumber() + " failed to upload, giving up");
		throw new UploadFailedException("Failed to upload Part");
	}

	protected void uploadSuccess(DataCatalogMultipartUploadSuccessRequest request) throws IOException, UploadFailedException {
		ValidationUtilV2.requireNonNull(request);
		contactDataCatalog(API_DATA_UPLOAD_SUCCESS, mapper.writeValueAsString(request));
	}

	/**
	 *
	 * @param filePath file path of the file containing the part
	 * @param partStart position where the part starts
	 * @param partSize size of the part
	 * @return body publisher
	 */
	private static HttpRequest.BodyPublisher getBodyPublisher(Path filePath, long partStart, long partSize) {
		Supplier<InputStream> filePartSupplier = () -> {
			try {
				InputStream inputStream = Files.newInputStream(filePath);
				long skipped = inputStream.skip(partStart);
				// If the file is shorter than partStart, the part body is empty.
				if (skipped < partStart) {
					return new ByteArrayInputStream(new byte[0]);
				}
				return new BoundedInputStream(inputStream, partSize);
			} catch (IOException e) {
				throw new IORuntimeException(e);
			}
		};

		// The declared length becomes the Content-Length of the PUT, so it must equal the bytes
		// the bounded stream yields.
		return HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofInputStream(filePartSupplier), partSize);
	}

}
