package com.solrevex.extension.cloud.connectivity.operator.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.solrevex.SolreVexVersion;
import com.solrevex.io.remote.RemoteFile;
import com.solrevex.tools.I18N;
import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 *
 * A Configurable for a Dropbox Connection. The Connection uses an access token for authentication.
 *
 */
public class DropboxConnection extends ConnectionAdapter {

	public static final String DROPBOX_FOLDER_NAME = "/Dropbox";
	public static final String DROPBOX_FILE_SEPARATOR = "/";
	private DbxClientV2 client;

	/**
	 * Guards the client and the three cache fields below.
	 */
	private Object LOCK = new Object();

	/**
	 * The cache has two slots: the root listing, and the listing of the most recently read
	 * non-root folder. Reading another folder replaces the second slot.
	 */
	private List<RemoteFile> listOfFirstLevelFiles;
	private String lastFolderName;
	private List<RemoteFile> listOfLastFiles;

	public DropboxConnection() {}

	/**
	 * Clears the local caches.
	 */
	public void clearCache() {
		// While there is no client, the caches are left untouched. getFiles returns an empty list
		// anyway until a client exists.
		if (isConnected()) {
			synchronized (LOCK) {
				listOfFirstLevelFiles = null;
				lastFolderName = null;
				listOfLastFiles = null;
			}
		}
	}

	/**
	 *
	 * @return true if this Connection is connected to Dropbox
	 */
	public boolean isConnected() {
		return client != null;
	}

	/**
	 * Tries to create the connection to Dropbox with the given authentification token. <br/>
	 * If the connection could be established the Method returns the created {@link DbxClientV2},
	 * otherwise it will throw a {@link DbxException}.
	 *
	 * @return the connected DbxClientV2
	 * @throws DbxException
	 */
	public DbxClientV2 createClient() throws DbxException {
		synchronized (LOCK) {
			DbxRequestConfig config = createConfig();
			// The new client is stored only after getCurrentAccount succeeds. A bad token leaves
			// any previous client in place.
			DbxClientV2 tmpClient = new DbxClientV2(config, getParameter("access_token"));
			// check if connection works
			tmpClient.users().getCurrentAccount();
			client = tmpClient;
		}
		return client;
	}

	/**
	 *
	 * @return the internal created {@link DbxClientV2}
	 */
	public DbxClientV2 getClientInstance() {
		return client;
	}

	/**
	 * Helper Method to create a basic {@link DbxRequestConfig} for SolreVex.
	 *
	 * @return the basic {@link DbxRequestConfig}
	 */
	public static DbxRequestConfig createConfig() {
		// Builds a client identifier of the form "SolreVex/" plus the long version, using the
		// default locale.
		final SolreVexVersion version = new SolreVexVersion();
		return DbxRequestConfig.newBuilder("SolreVex/" + version.getLongVersion()).withUserLocaleFrom(Locale.getDefault()).build();
	}

	@Override
	public String getTypeId() {
		return "cloud-dropbox";
	}

	/**
	 * Returns all files in the given folder. Folder Path must begin with "/", Root Folder is "/".
	 *
	 * @param path
	 * @return
	 * @throws DbxException
	 * @throws IllegalArgumentException
	 */
	public List<RemoteFile> getFiles(String path) throws DbxException {
		if (path == null) {
			throw new IllegalArgumentException("Path must not be null!");
		}
		synchronized (LOCK) {
			if (client == null) {
				return Collections.emptyList();
			}
			// Trimming first makes " / " count as the root as well.
			path = path.trim();
			// The Dropbox API names the root folder with an empty path, so "/" is mapped to "".
			if ("/".equals(path)) {
				path = "";
			}
			// check if we already have the List of Files in Cache
			if (path.isEmpty() && listOfFirstLevelFiles != null) {
				return listOfFirstLevelFiles;
			}
			// lastFolderName is never "", because root listings go only into
			// listOfFirstLevelFiles.
			if (path.equals(lastFolderName) && listOfLastFiles != null) {
				return listOfLastFiles;
			}
			List<RemoteFile> files = new LinkedList<>();

			// Listings may come in pages. The loop follows the cursor until getHasMore is false.
			ListFolderResult result = client.files().listFolder(path);
			if (result != null) {
				while (true) {
					for (Metadata metaData : result.getEntries()) {
						/*
						 * IGNORE DELETED FILES
						 */
						if (metaData instanceof DeletedMetadata) {
							continue;
						}

						// Each display path gets the "/Dropbox" prefix. For example,
						// "/reports/a.csv" becomes "/Dropbox/reports/a.csv".
						RemoteFile fileToAdd =
								new RemoteFile(DROPBOX_FOLDER_NAME + metaData.getPathDisplay());
						if (metaData instanceof FileMetadata) {
							fileToAdd.setDirectoryProperty(false);

							// FILE HAS AN additional MetaData Object
							fileToAdd.setLastModified(((FileMetadata) metaData).getServerModified()
									.getTime());
							fileToAdd.setSizeInBytes(((FileMetadata) metaData).getSize());
						} else {
							fileToAdd.setDirectoryProperty(true);
						}
						files.add(fileToAdd);
					}

					if (!result.getHasMore()) {
						break;
					}

					result = client.files().listFolderContinue(result.getCursor());
				}
			}
			// The cache is filled only after every page has been read. An exception while paging
			// leaves the earlier cache entries as they were.
			if (path.isEmpty()) {
				listOfFirstLevelFiles = files;
			} else {
				lastFolderName = path;
				listOfLastFiles = files;
			}
			return files;
		}
	}

	private TestConfigurableAction testAction = new TestConfigurableAction() {

    @Override
    public ActionResult doWork() {
      ActionResult.Result result = null;
      String message = null;

      String accessToken = DropboxConnection.this.getParameter("access_token");
      // A null or empty token is reported as a failure without contacting Dropbox.
      if (accessToken != null && !accessToken.isEmpty()) {
		      try {
		        // On success this also replaces the connection's client, so later operators using
		        // this connection reuse it.
		        DropboxConnection.this.createClient();
            result = ActionResult.Result.SUCCESS;
		        message = I18N.getGUIMessage("configurable.action.dropbox.test_connection.success.label");
		      } catch (DbxException e) {
		        result = ActionResult.Result.FAILURE;
		        message = I18N.getGUIMessage("configurable.action.dropbox.test_connection.failure.label", e.getMessage());
		      }
      }else{
        result = ActionResult.Result.FAILURE;
        message = I18N.getGUIMessage("configurable.action.dropbox.test_connection.empty_access_token.failure.label");
      }
      return new SimpleActionResult(message, result);
    }

  };

	@Override
	public TestConfigurableAction getTestAction() {
		return testAction;
	}

}
