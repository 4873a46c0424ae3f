package com.solrevex.extension.smb.operator.fileBrowser;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.smb.base.LazyLoadedBufferedFileObject;
import com.solrevex.extension.smb.base.LazyLoadedBufferedStreamObject;
import com.solrevex.extension.smb.connection.exception.InvalidConfigurationException;
import com.solrevex.extension.smb.operator.SmbClient;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Lists, opens and deletes the files of the share that the operator's selected connection names. The share is opened
 * on first use; closing ends the connection.
 */
public class SMBFileBrowser implements AutoCloseable {

	private final Operator operator;

	private final ConnectionInformationSelector selector;

	private final SmbClient smbClient = new SmbClient();

	private ConnectionInformation connection;

	private DiskShare share;

	/**
	 * @param operator the operator, a {@link ConnectionSelectionProvider}
	 */
	public SMBFileBrowser(Operator operator) {
		this.operator = operator;
		this.selector = ((ConnectionSelectionProvider) operator).getConnectionSelector();
	}

	/**
	 * The values of the operator's connection ("group.key"), placeholders filled; remembers the connection.
	 */
	public Map<String, String> getConnectionDetails() throws UserError {
		connection = selector.getConnection();
		return ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, false);
	}

	/**
	 * The connection that {@link #getConnectionDetails()} read last.
	 */
	public ConnectionInformation getConnection() {
		return connection;
	}

	DiskShare getShare() throws UserError, IOException, InvalidConfigurationException {
		if (share == null || !share.isConnected()) {
			share = smbClient.getShare(getConnectionDetails());
		}
		return share;
	}

	/**
	 * The path as the share takes it: relative to its root, "\" separated.
	 */
	static String toSharePath(String path) {
		return path.replace('/', '\\').replaceAll("^\\\\+|\\\\+$", "");
	}

	/**
	 * Opens the file at the path for reading.
	 */
	public File openFile(String path) throws UserError, IOException, InvalidConfigurationException {
		return getShare().openFile(toSharePath(path), EnumSet.of(AccessMask.GENERIC_READ),
				EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), SMB2ShareAccess.ALL,
				SMB2CreateDisposition.FILE_OPEN, EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
	}

	/**
	 * The open file as a file object, read when it is first used.
	 */
	public LazyLoadedBufferedStreamObject readFile(File file,
			LazyLoadedBufferedFileObject.DownloadErrorSupplier downloadErrorSupplier) {
		return new LazyLoadedBufferedStreamObject(file, downloadErrorSupplier);
	}

	/**
	 * The files and folders in the folder at the path, folders first, each by name.
	 */
	public List<SMBFile> getFiles(String path) throws UserError, IOException, InvalidConfigurationException {
		String folder = toSharePath(path);
		String prefix = folder.isEmpty() ? SMBFile.DELIMITER : SMBFile.DELIMITER + folder.replace('\\', '/') + SMBFile.DELIMITER;
		List<SMBFile> files = new ArrayList<>();
		for (FileIdBothDirectoryInformation entry : getShare().list(folder)) {
			String name = entry.getFileName();
			if (!".".equals(name) && !"..".equals(name)) {
				boolean directory = (entry.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0;
				files.add(new SMBFile(prefix + name, directory));
			}
		}
		files.sort(Comparator.comparing((SMBFile f) -> !f.isDirectory()).thenComparing(SMBFile::getName));
		return files;
	}

	/**
	 * Deletes the file, or the folder with everything in it, at the path.
	 *
	 * @return false if nothing is at the path
	 */
	public boolean deleteResource(String path) throws UserError, IOException, InvalidConfigurationException {
		String sharePath = toSharePath(path);
		DiskShare diskShare = getShare();
		if (diskShare.folderExists(sharePath)) {
			diskShare.rmdir(sharePath, true);
		} else if (diskShare.fileExists(sharePath)) {
			diskShare.rm(sharePath);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Whether the folder at the path exists on the share.
	 */
	public boolean folderExists(String path) throws UserError, IOException, InvalidConfigurationException {
		String sharePath = toSharePath(path);
		return sharePath.isEmpty() || getShare().folderExists(sharePath);
	}

	@Override
	public void close() throws IOException {
		share = null;
		smbClient.close();
	}
}
