/*
 * Models a named item in a remote repository, keeping its slash-separated path, derived name,
 * owner, parent folder and repository. getLocationString builds paths from the parent folder's
 * path and a name, and extractLocation stores a path and takes the name from its last segment.
 * Rename, move and delete first ask CloudRepositoryService to change the server, and only then
 * update the cached path and the parent's list of children.
 */
package com.solrevex.extension.cloudexecution.repository;

import com.solrevex.extension.cloudexecution.repository.entity.PropertyEntry;
import com.solrevex.extension.cloudexecution.repository.entity.UserInfo;
import com.solrevex.extension.cloudexecution.repository.exception.CloudRepositoryException;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Action;

public abstract class CloudEntry implements Entry {

	private static final Logger LOGGER = LogService.getRoot();

	private String name;

	/**
	 * The absolute remote location without repository name, e.g. "/local/Samples/Sonar"
	 */
	private String location;

	private String owner;

	private CloudFolder containingFolder;

	private CloudRepository repository;

	/**
	 * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance; subclasses
	 * use it to read server timestamps with date, time and zone offset.
	 */
	protected static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		}
	};

	/**
	 * Creates an entry for the repository
	 *
	 * @param location
	 *            the path of the entry to filter
	 */
	public CloudEntry(String location) {
		extractLocation(location);
	}

	/**
	 * Creates a cloud entry.
	 *
	 * @param name
	 *            the name
	 * @param containingFolder
	 *            the containing CloudFolder
	 * @param repository
	 *            CloudRepository instance
	 */
	public CloudEntry(String name, CloudFolder containingFolder, CloudRepository repository) {
		// The name is read back from the built path, so a name containing a slash keeps only its
		// last segment.
		extractLocation(this.getLocationString(containingFolder, name));
		this.containingFolder = containingFolder;
		this.repository = repository;
	}

	/**
	 * Creates an entry from remote response.
	 *
	 * @param property
	 *            the {@link PropertyEntry} the request returned
	 * @param repository
	 *            CloudRepository instance
	 * @param containingFolder
	 *            the containing CloudFolder
	 */
	public CloudEntry(PropertyEntry property, CloudFolder containingFolder, CloudRepository repository) {
		// extractInformation must set name before getLocationString reads it; an overriding
		// subclass version runs here, before the subclass constructor body.
		extractInformation(property);
		extractLocation(this.getLocationString(containingFolder, name));
		this.containingFolder = containingFolder;
		this.repository = repository;
	}

	protected void extractInformation(PropertyEntry property) {
		name = property.getName();
		owner = property.getAuthor();
	}

	/**
	 * The name is whatever follows the last slash, so "/local/Samples/Sonar" gives "Sonar"; a path
	 * with no slash is used whole as the name.
	 */
	private void extractLocation(String location) {
		this.location = location;
		int lastSlash = location.lastIndexOf('/');
		if (lastSlash == -1) {
			name = location; // file in repository root
		} else {
			name = location.substring(lastSlash + 1);
		}
	}

	protected CloudRepository getRepository() {
		return this.repository;
	}

	protected void setRepository(CloudRepository repository) {
		this.repository = repository;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getOwner() {
		// A missing author is filled in lazily from the client's user display name and then
		// cached; if neither is available, null is returned and the lookup repeats on the next
		// call.
		if (owner == null) {
			UserInfo userInfo = CloudClient.INSTANCE.getUserInfo();
			if (userInfo != null) {
				if (userInfo.getDisplayName() != null) {
					owner = userInfo.getDisplayName();
				}
			}
		}
		return owner;
	}

	@Override
	public String getDescription() {
		return I18N.getGUILabel("cloud_repository.description.entry", location);
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean rename(String newName) throws RepositoryException {
		checkRename(getContainingFolder(), newName);

		// From old
		String fromLocation = getPath();

		// To
		String toLocation = getPath().substring(0, getPath().length() - getName().length()) + newName;

		// And move
		CloudRepositoryService.getInstance().moveResource(getRepository().getId(), fromLocation, toLocation);
		// Reached only after the server move succeeds; "/a/b/old" renamed to "new" becomes
		// "/a/b/new", and the repository then notifies listeners.
		extractLocation(toLocation);
		getRepository().fireEntryChanged(this);
		return true;
	}

	private void checkRename(Folder newParent, String newName) throws RepositoryException {
		// before renaming, validate new name first
		if (!RepositoryLocation.isNameValid(newName)) {
			throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(), "repository.illegal_entry_name", newName, getLocation()));
		}
		// Clash checks are skipped for an entry with no containing folder; otherwise any data
		// entry or subfolder of newParent with the same name rejects the change.
		if (containingFolder != null) {
			List<DataEntry> dataEntries = newParent.getDataEntries();
			for (Entry entry : dataEntries) {
				// Only entries whose folder equals the target folder count as a clash.
				if (entry.getContainingFolder().equals(newParent) && entry.getName().equals(newName)) {
					throw new CloudRepositoryException(
							I18N.getMessage(I18N.getErrorBundle(), "repository.repository_entry_with_same_name_already_exists", newName));
				}
			}
			List<Folder> subfolders = newParent.getSubfolders();
			for (Folder folder : subfolders) {
				if (folder.getContainingFolder().equals(newParent) && folder.getName().equals(newName)) {
					throw new CloudRepositoryException(
							I18N.getMessage(I18N.getErrorBundle(), "repository.repository_entry_with_same_name_already_exists", newName));
				}
			}
		}
	}

	@Override
	public boolean move(Folder newParent) throws RepositoryException {
		moveEntry(newParent, getName());
		return true;
	}

	@Override
	public boolean move(Folder newParent, String newName) throws RepositoryException {
		moveEntry(newParent, newName);
		return true;
	}

	/**
	 * The server move comes first; only then is the cached path updated and the entry moved from
	 * its old parent's children to the new parent's. newParent must be a CloudFolder, because it
	 * is cast for both the path and the child list.
	 */
	protected void moveEntry(Folder newParent, String newName) throws RepositoryException {
		checkRename(newParent, newName);

		// From
		String fromLocation = getPath();

		// To
		String toLocation = getLocationString((CloudFolder) newParent, newName);

		// And move
		CloudRepositoryService.getInstance().moveResource(getRepository().getId(), fromLocation, toLocation);
		extractLocation(toLocation);
		if (containingFolder != null) {
			containingFolder.removeChild(this);
		}
		containingFolder = (CloudFolder) newParent;
		((CloudFolder) newParent).addChild(this);

	}

	@Override
	public Folder getContainingFolder() {
		return containingFolder;
	}

	@Override
	public final String getPath() {
		return location;
	}

	@Override
	public RepositoryLocation getLocation() {
		try {
			// location starts with a slash, so repository "r" and path "/a/x" give "//r/a/x".
			return new RepositoryLocation("//" + getRepository().getName() + location);
		} catch (MalformedRepositoryLocationException e) {
			// impossible if implemented correctly
			throw new RuntimeException(e);
		}
	}

	@Override
	public void delete() throws CloudRepositoryException {
		// The remote resource is removed before the parent drops this child; if the removal
		// throws, the local tree stays as it was.
		CloudRepositoryService.getInstance().removeResource(getRepository().getId(), getPath());
		((CloudFolder) getContainingFolder()).removeChild(this);
	}

	@Override
	public Collection<Action> getCustomActions() {
		return null;
	}

	protected static Logger getLogger() {
		return LOGGER;
	}

	/**
	 * With no folder, the name goes under the root; a root path "/" gets no extra slash, so "/"
	 * plus "x" gives "/x" and "/a" plus "x" gives "/a/x".
	 */
	protected String getLocationString(CloudFolder containingFolder, String name) {
		if (containingFolder == null) {
			return '/' + name;
		} else {
			String root = (containingFolder).getPath();
			if (root.equals("/")) {
				return root + name;
			} else {
				return root + '/' + name;
			}
		}
	}

}
