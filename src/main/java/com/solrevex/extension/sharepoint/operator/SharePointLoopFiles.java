/*
 * Walks a folder in a SharePoint document library through the Graph client and runs the loop body
 * once for each file that passes the inherited filter check. doWork stores the folder parameter in
 * filePath before running the inherited doWork, and iterate reads that field when it is given no
 * parent. iterate resolves the site and drive from the connection and hands a DriveRequestBuilder
 * to the recursive listing. The listing follows every page of a folder's children, descends into
 * subfolders only when recursion is on, and opens a content stream only for matching files.
 * OperatorExceptions raised inside the lambda-based listing travel wrapped in RuntimeException and
 * are unwrapped again in iterate.
 */
package com.solrevex.extension.sharepoint.operator;

import com.microsoft.graph.http.BaseCollectionPage;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.sharepoint.base.ConnectionUtil;
import com.solrevex.extension.sharepoint.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.sharepoint.client.SharepointAppClient;
import com.solrevex.extension.sharepoint.exception.InvalidConfigurationException;
import com.solrevex.extension.sharepoint.filebrowser.SharepointFileSystemView;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.UserError;
import com.solrevex.operator.meta.AbstractFileIterator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRemoteFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import okhttp3.Request;

import org.apache.commons.lang3.ArrayUtils;

public class SharePointLoopFiles extends AbstractFileIterator implements ConnectionSelectionProvider {

	public static final String PARAMETER_FOLDER = "folder";
	public static final String DELIMITER = "/";
	/**
	 * Folder path from the parameter; iterate strips its leading slashes in place the first time
	 * it runs without a parent, so later reads see the trimmed form.
	 */
	private String filePath;
	/**
	 * Selects connections of type cloud-sharepoint; doWork and iterate both read the connection
	 * from it.
	 */
	private ConnectionInformationSelector selector = new ConnectionInformationSelector(this, "cloud-sharepoint");


	public SharePointLoopFiles(OperatorDescription description) {
		super(description);
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
	}

	@Override
	public void doWork() throws OperatorException {
		// Must be set before super.doWork, since iterate falls back to this field when it has no
		// parent.
		filePath = getParameterAsString(PARAMETER_FOLDER);
		ConnectionInformation connectionInformation = selector.getConnection();
		super.doWork();
		// Reached only when the loop finishes without throwing.
		ConnectionUtil.deliverConnection(selector, connectionInformation);
	}

	/**
	 * Drops the first segment, the drive name, and keeps the rest, so "Documents/Reports/Q1" gives
	 * "Reports/Q1". A path with no slash has no second element and path[1] throws, but iterate
	 * rejects such paths before any listing starts.
	 */
	private String stripDrivePath(String fullpath) {
		String[] path = fullpath.split(DELIMITER, 2);
		return path[1];
	}

	@Override
	protected void iterate(Object currentParent, Pattern filter, boolean iterateSubDirs, boolean iterateFiles, boolean recursive) throws OperatorException {
		if(currentParent == null) {
			// Leading slashes are removed, so "/Documents/Reports" becomes "Documents/Reports",
			// which splits into drive "Documents" and folder "Reports".
			filePath = filePath.replaceFirst("^/*", "");
			currentParent = filePath;
		}
		String[] path = ((String)currentParent).split(DELIMITER, 2);
		try {
			// A bare drive name such as "Documents", or an empty path, splits into one part and is
			// reported as a configuration error.
			if (path.length < 2) {
				throw new InvalidConfigurationException("Path provided was not correct:" + currentParent);
			}
			// Connection values are injected on each call of iterate, and the drive ID is looked
			// up from the first path segment only.
			Map<String, String> connectionDetails = ValueProviderHandlerRegistry.getInstance().injectValues(selector.getConnection(), this, false);
			SharepointAppClient appClient = SharepointAppClient.getClient(connectionDetails);
			GraphServiceClient<Request> graphClient = appClient.getGraphClient();
			String siteID = appClient.getSiteID();
			String driveID = appClient.getDriveIDByPath(path[0], siteID);
			DriveRequestBuilder driveRequestBuilder = graphClient.sites(siteID).drives(driveID);
			processFilesAndFoldersRecursively(driveRequestBuilder, (String)currentParent, filter, recursive);
		} catch (IOException | InvalidConfigurationException e) {
			// Both kinds map to the same user error key, with the cause attached.
			throw new UserError(this, e, "sharepoint.configuration_loop");
		} catch (RuntimeException e) {
			// executeSingleIteration wraps OperatorException to get it out of forEach; the
			// original is rethrown here, while any other runtime exception propagates unchanged.
			if (e.getCause() instanceof OperatorException) {
				throw (OperatorException) e.getCause();
			}
			throw e;
		}
	}


	/**
	 * Resolves the folder item by its drive-relative path, then lists its children one page at a
	 * time, handling each child before asking for the next page. folderPath keeps the drive name
	 * as its first segment, which stripDrivePath removes for the Graph lookup.
	 */
	protected void processFilesAndFoldersRecursively(DriveRequestBuilder driveBuilder, String folderPath, Pattern filter, boolean recursive) {
		DriveItem folder = driveBuilder.root().itemWithPath(stripDrivePath(folderPath)).buildRequest().get();
		DriveItemCollectionPage items = driveBuilder.items(folder.id).children().buildRequest().get();

		do {
			// A null page or a null current-page list is skipped instead of failing.
			Optional.ofNullable(items)
					.map(BaseCollectionPage::getCurrentPage)
					.ifPresent(listItems ->
							listItems.forEach(item -> executeSingleIteration(item, folderPath, driveBuilder, filter, recursive)));

			// The loop ends once a page has no next-page builder.
			DriveItemCollectionRequestBuilder nextPage = items == null ? null : items.getNextPage();
			items = nextPage == null ? null : nextPage.buildRequest().get();
		} while (items != null);
	}


	private void executeSingleIteration(DriveItem file, String folderPath, DriveRequestBuilder driveBuilder, Pattern filter, boolean recursive) {
		// Folders never reach the loop body; they are only descended into, and only when recursive
		// is set. The child path keeps the drive name, so "Documents/Reports" plus "Q1" gives
		// "Documents/Reports/Q1".
		if (file.folder != null) {
			if(recursive) {
				processFilesAndFoldersRecursively(driveBuilder, folderPath + DELIMITER + file.name, filter, true);
			}
		} else {
			// Drive-relative, e.g. "Reports/a.csv"; the same string names the file in errors and
			// in the loop body and is used for the content request.
			String path = stripDrivePath(folderPath) + DELIMITER + file.name;
			LazyLoadedBufferedStreamObject.DownloadErrorSupplier downloadErrorSupplier = SharepointErrorSupplier.getDefaultDownloadErrorSupplier(path, this);
			try {
				if (matchesFilter(filter, file.name, path, folderPath)) {
					// The content request is issued here, after the filter is tested.
					LazyLoadedBufferedStreamObject object = new LazyLoadedBufferedStreamObject(getInputStream(driveBuilder, path), path, downloadErrorSupplier);
					doWorkForSingleIterationStep(file.name, path, folderPath, object);
				}
			} catch (OperatorException e) {
				// Wrapped because the forEach lambda cannot throw a checked exception; iterate
				// unwraps it.
				throw new RuntimeException(e);
			}

		}
	}

	/**
	 * Requests the content of a drive-relative path, resolved from the drive root.
	 */
	private InputStream getInputStream(DriveRequestBuilder driveBuilder, String path) {
		return driveBuilder.root().itemWithPath(path).content().buildRequest().get();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Parameters come in this order: connection selection, the folder, then the inherited
		// ones.
		List<ParameterType> types = new ArrayList<>(ConnectionInformationSelector.createParameterTypes(selector));

		ParameterTypeRemoteFile type = new ParameterTypeRemoteFile(PARAMETER_FOLDER, "The path to the folder", new SharepointFileSystemView(this));
		type.setOptional(false);
		type.setExpert(false);
		type.setPrimary(true);
		// directories only
		type.setFileSelectionMode(2);
		types.add(type);

		List<ParameterType> superTypes = super.getParameterTypes();
		// The inherited subdirectory and file switches are hidden; iterate does not read its
		// iterateSubDirs or iterateFiles arguments.
		superTypes.removeIf(t -> "iterate_over_subdirs".equals(t.getKey()));
		superTypes.removeIf(t -> "iterate_over_files".equals(t.getKey()));
		types.addAll(superTypes);
		return types;
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}

	public void setConnectionSelector(ConnectionInformationSelector selector) {
		this.selector = selector;
	}


	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Appends the connection-management version change to the inherited list.
		return ArrayUtils.add(super.getIncompatibleVersionChanges(), ConnectionHandlerRegistry.BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

}
