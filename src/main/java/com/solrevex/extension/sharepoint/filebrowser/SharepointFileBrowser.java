package com.solrevex.extension.sharepoint.filebrowser;

import com.microsoft.graph.models.BaseItem;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveCollectionPage;
import com.microsoft.graph.requests.DriveCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.ListCollectionPage;
import com.microsoft.graph.requests.ListCollectionRequestBuilder;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.sharepoint.client.SharepointAppClient;
import com.solrevex.extension.sharepoint.exception.InvalidConfigurationException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import okhttp3.Request;

import org.jetbrains.annotations.NotNull;

/**
 * Lists drives, lists and drive items of one Sharepoint site through the Graph client. The client
 * is created lazily from the operator's selected connection.
 */
public class SharepointFileBrowser implements AutoCloseable {

	private ConnectionInformationSelector selector;

	private ConnectionInformation connection;

	private SharepointAppClient appClient;

	private GraphServiceClient<Request> graphClient;

	/**
	 * The operator
	 */
	private final WeakReference<Operator> operator;

	/**
	 * A lock for multi-threading synchronization.
	 */
	private final Object LOCK = new Object();

	/**
	 * Create a new Sharepoint connection browser.
	 *
	 * @param op
	 *            the operator
	 */
	public SharepointFileBrowser(Operator op) {
		// The operator is held weakly, so operator.get() can return null once it has been
		// collected.
		this.operator = new WeakReference<>(op);
		// The operator must implement ConnectionSelectionProvider, or this cast fails.
		this.selector = ((ConnectionSelectionProvider) op).getConnectionSelector();
	}

	@Override
	public void close() {
		// Only references are dropped. isConnected() turns false, so the next getFiles call
		// connects again.
		if (graphClient != null) {
			graphClient = null;
			connection = null;
		}
	}

	/**
	 * Initialization of the sharepoint connection
	 *
	 * @throws UserError
	 *             exception of the connection
	 * @throws IOException
	 * @throws InvalidConfigurationException
	 */

	protected void initSharepointConnection() throws UserError, IOException, InvalidConfigurationException {
		appClient = SharepointAppClient.getClient(getConnectionDetails());
		graphClient = appClient.getGraphClient();

	}

	/**
	 * Get the connection details
	 *
	 */
	public Map<String, String> getConnectionDetails() throws UserError {
		// Storing the connection here is the only way getConnection() stops returning null.
		connection = selector.getConnection();
		return ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator.get(), false);
	}

	/**
	 * @return the delimiter character used to separate elements in a Sharepoint file/folder path
	 */
	public char getDelimiterChar() {
		return '/';
	}

	/**
	 * @return the delimiter used to separate elements in a Sharepoint file/folder path
	 */
	public String getDelimiter() {
		return String.valueOf(getDelimiterChar());
	}

	/**
	 * Checks whether the given path has a non-empty parent.
	 *
	 * @param path
	 *            the path to the file or folder
	 * @return whether the parent exists
	 */
	public boolean checkIfParentExists(String path) {
		// make sure we are online
		if (!isConnected()) {
			// While offline, the path is not even parsed.
			return false;
		}

		synchronized (LOCK) {
			// Parsed with the local file system's rules. "a.csv" has no parent and gives false,
			// while "/Docs/a.csv" gives true.
			Path value = Paths.get(path);
			return Optional.ofNullable(value)
					.map(Path::getParent)
					.map(Path::toString)
					.map(str -> !str.isEmpty())
					.orElse(false);

		}

	}

	/**
	 * @return whether the connection to the Sharepoint endpoint is established
	 */
	public boolean isConnected() {
		return graphClient != null;
	}

	/**
	 * @return the connection this browser is using
	 */
	public ConnectionInformation getConnection() throws UserError {
		return connection;
	}

	/**
	 * Returns the next files or folders with given path name
	 *
	 * @param normalizedPathName
	 *            the path name
	 * @return the files and folders relative to the given path name
	 * @throws UserError
	 *             in case a connection error occurs or the container does not exist
	 * @throws IOException
	 */

	public List<SharepointFile> getFiles(String normalizedPathName) throws InvalidConfigurationException, UserError,
			IOException {
		if (!isConnected()) {
			initSharepointConnection();
		}

		String siteID = appClient.getSiteID();

		// Only the exact path "/" is the site root. There, drives come first, followed by lists,
		// and the empty prefix makes entry paths such as "/Documents".
		if (getDelimiter().equals(normalizedPathName)) {
			normalizedPathName = "";
			List<SharepointFile> listDrives = listDrives(siteID, normalizedPathName);
			List<SharepointFile> listContent = listLists(siteID, normalizedPathName);
			return Stream.concat(listDrives.stream(), listContent.stream()).collect(Collectors.toList());
		}

		String drivePath = normalizedPathName;
		drivePath = drivePath.replaceFirst("^/*", "");

		// For example, "/Documents/Reports" becomes "Documents/Reports" and splits into two parts,
		// so it is resolved through the item id. "/Documents" splits into one part and lists the
		// drive's root.
		String[] splits = drivePath.split("/");

		if (splits.length <= 1) {
			return getDriveItems(siteID, normalizedPathName);
		} else {
			return getChildrenByItemID(siteID, drivePath);
		}

	}

	private List<SharepointFile> getChildrenByItemID(String siteId, String drivePath) {

		// At least two split parts guarantee a '/' here, so indexOf never returns -1.
		String driveName = drivePath.substring(0, drivePath.indexOf("/"));

		String driveId = appClient.getDriveIDByPath(driveName, siteId);

		String itemId = getItemIdByPath(driveId, driveName, drivePath);

		// Using Odata select query property for getting childrens
		LinkedList<Option> requestOptions = new LinkedList<>();
		// getSharepointFile reads file, lastModifiedDateTime and size. Removing any of them from
		// the selection leaves that field null on the returned items.
		requestOptions.add(new QueryOption("select", "name,lastModifiedDateTime,size,file,folder"));

		DriveItemCollectionPage driveItemCollectionPage = graphClient.drives(driveId)
				.items(itemId)
				.children()
				.buildRequest(requestOptions)
				.get();

		return IterateOverDriveItemCollectionAndGetFiles(getDelimiter() + drivePath, driveItemCollectionPage);
	}

	private List<SharepointFile> listDrives(String siteID, String normalizedPathName) {
		DriveCollectionPage driveCollectionPage = graphClient.sites()
				.byId(siteID)
				.drives()
				.buildRequest()
				.get();

		List<SharepointFile> sharepointFiles = new ArrayList<>();

		// Follows getNextPage until it is null, so all pages are collected and not just the first.
		do {
			List<Drive> driveList = driveCollectionPage.getCurrentPage();
			sharepointFiles.addAll(driveList.stream().map(driveItem -> getSharepointFile(driveItem, normalizedPathName)).collect(Collectors.toList()));

			DriveCollectionRequestBuilder builder = driveCollectionPage.getNextPage();
			driveCollectionPage = builder == null ? null : builder.buildRequest().get();
		} while (driveCollectionPage != null);

		return sharepointFiles;
	}

	private List<SharepointFile> listLists(String siteID, String normalizedPathName) throws IOException {

		ListCollectionPage listCollectionPage = graphClient.sites()
				.byId(siteID)
				.lists()
				.buildRequest()
				.get();

		List<SharepointFile> sharepointFiles = new ArrayList<>();

		do {

			List<com.microsoft.graph.models.List> driveList = listCollectionPage.getCurrentPage();
			sharepointFiles.addAll(driveList.stream().map(driveItem -> getSharepointFile(driveItem, normalizedPathName)).collect(Collectors.toList()));

			ListCollectionRequestBuilder builder = listCollectionPage.getNextPage();
			listCollectionPage = builder == null ? null : builder.buildRequest().get();
		} while (listCollectionPage != null);

		return sharepointFiles;
	}

	private List<SharepointFile> getDriveItems(String siteId, String normalizedPathName) {

		String drivePath = normalizedPathName;
		drivePath = drivePath.replaceFirst("^/*", "");

		// The path without leading slashes consists of the drive name only
		String driveName = drivePath;
		String driveId = appClient.getDriveIDByPath(driveName, siteId);

		DriveItemCollectionPage driveItemCollectionPage = graphClient.sites()
				.byId(siteId)
				.drives(driveId)
				.root()
				.children()
				.buildRequest()
				.get();

		return IterateOverDriveItemCollectionAndGetFiles(normalizedPathName, driveItemCollectionPage);
	}

	@NotNull
	private List<SharepointFile> IterateOverDriveItemCollectionAndGetFiles(String normalizedPathName, DriveItemCollectionPage driveItemCollectionPage) {
		List<SharepointFile> sharepointFiles = new ArrayList<>();

		do {
			List<DriveItem> driveList = driveItemCollectionPage.getCurrentPage();
			sharepointFiles.addAll(driveList.stream().map(driveItem -> getSharepointFile(driveItem, normalizedPathName)).collect(Collectors.toList()));

			DriveItemCollectionRequestBuilder builder = driveItemCollectionPage.getNextPage();
			driveItemCollectionPage = builder == null ? null : builder.buildRequest().get();
		} while (driveItemCollectionPage != null);
		return sharepointFiles;
	}

	private String getItemIdByPath(String driveId, String driveName, String drivePath) {
		// setting path that does not contain drive name as graphClient only requires path after the drive
		drivePath = drivePath.substring(driveName.length() + 1);

		// Using Odata select query property for getting {item-id}
		LinkedList<Option> requestOptions = new LinkedList<>();
		requestOptions.add(new QueryOption("select", "id"));

		DriveItem driveItem = graphClient.drives(driveId).root().itemWithPath(drivePath).buildRequest(requestOptions).get();
		return driveItem.id;
	}

	/* Private method for getting file or folder with constructor parameters. **/
	private SharepointFile getSharepointFile(BaseItem drive, String normalizedPathName) {

		String drivePath = normalizedPathName;
		// Builds the pattern "%s/%s". With an empty prefix, a drive named "Documents" becomes
		// "/Documents".
		String format_pattern = new StringBuilder("%s").append(getDelimiterChar()).append("%s").toString();
		LogService.getRoot().log(Level.FINE, "Path name is " + String.format(format_pattern, normalizedPathName, drive.name) + "  and ID is " + drive.id);

		SharepointFile sharepointFile = null;
		if (normalizedPathName.equals("")) { // root level: drives and lists
			// At root level, drives are shown as directories and lists as plain entries.
			boolean directoryProperty = !(drive instanceof com.microsoft.graph.models.List);
			sharepointFile = new SharepointFile(String.format(format_pattern, normalizedPathName, drive.name), directoryProperty);
		} else {

			if (drivePath.contains("/")) {// items inside a drive
				DriveItem driveItem = (DriveItem) drive;
				// An item without a file facet is treated as a directory.
				sharepointFile = new SharepointFile(String.format(format_pattern, normalizedPathName, drive.name), Optional.ofNullable(driveItem.file).isEmpty());
				// Converts epoch seconds to milliseconds, dropping any sub-second part. For
				// example, 1,000 s becomes 1,000,000 ms.
				sharepointFile.setLastModified(driveItem.lastModifiedDateTime.toEpochSecond() * 1000);
				sharepointFile.setSizeInBytes(driveItem.size);
			}

		}

		return sharepointFile;
	}

}
