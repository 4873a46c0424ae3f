package com.solrevex.repository;

import com.solrevex.repository.entity.PropertyEntry;
import com.solrevex.repository.entity.UserInfo;
import com.solrevex.repository.exception.CloudRepositoryException;
import com.solrevex.tools.CloudClient;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.Action;

/**
 * This represents an abstract entry in the cloud. Entries can be either data entries or folders.
 */
public abstract class CloudEntry implements Entry {

	private static final Logger LOGGER = LogService.getRoot();

	private String name;

	private String location;

	private String owner;

	private CloudFolder containingFolder;

	private CloudRepository repository;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance through the
	 * ThreadLocal.
	 */
	protected static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		}
	};

	/**
	 * This is a convenience constructor which only needs the path of the entry. The name is taken
	 * from the last path segment; no containing folder or repository is set.
	 * 
	 * @param location
	 *            the path of the entry
	 * */
	public CloudEntry(String location) {
		// The name is the text after the last slash. For example, "/a/b/c" gives "c", and a
		// location without a slash is taken whole as the name.
		extractLocation(location);
	}

	/**
	 * Creates the entry with the given name inside the given folder of the given repository.
	 * 
	 * @param name
	 * @param containingFolder
	 * @param repository
	 * 
	 */
	public CloudEntry(String name, CloudFolder containingFolder, CloudRepository repository) {
		// For example, folder "/a" and name "b" give location "/a/b". extractLocation then sets
		// the name back to "b".
		extractLocation(getLocationString(containingFolder, name));
		this.containingFolder = containingFolder;
		this.repository = repository;
	}

	/**
	 * This variant of the constructor should be used, if the information for the entry has already
	 * been gathered and now needs to be set in the entry.
	 * 
	 * @param property
	 * @param containingFolder
	 * @param repository
	 * 
	 */
	public CloudEntry(PropertyEntry property, CloudFolder containingFolder, CloudRepository repository) {
		// Order matters here. extractInformation sets the name field first, and the next line
		// reads it to build the location; swapping them would build the location from a null name.
		extractInformation(property);
		extractLocation(getLocationString(containingFolder, name));
		this.containingFolder = containingFolder;
		this.repository = repository;
	}

	/**
	 * This will extract information from the given property. You should override this method if you
	 * need to add more information to the entry but remember to call the super method.
	 * 
	 * @param property
	 */
	protected void extractInformation(PropertyEntry property) {
		this.name = property.getName();
		this.owner = property.getAuthor();
	}

	/**
	 * Extracts the name and set the actual location.
	 * 
	 * @param location
	 */
	private void extractLocation(String location) {
		this.location = location;

		int lastSlash = location.lastIndexOf('/');
		if (lastSlash == -1) {
			this.name = location;
		} else {
			this.name = location.substring(lastSlash + 1);
		}
	}

	protected CloudRepository getRepository() {
		return repository;
	}

	protected void setRepository(CloudRepository repository) {
		this.repository = repository;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * This will return the owner of the entry. If no owner is set or got no property has been
	 * handed in the constructor, the owner will be the the person which is logged in.
	 */
	public String getOwner() {
		// The owner is resolved lazily and cached. It stays null when there is no user info or no
		// display name.
		if (this.owner == null) {
			UserInfo userInfo = CloudClient.INSTANCE.getUserInfo();
			if (userInfo != null && userInfo.getDisplayName() != null) {
				this.owner = userInfo.getDisplayName();
			}
		}
		return owner;
	}

	public String getDescription() {
		return I18N.getGUILabel("cloud_repository.description.entry", location);
	}

	public boolean isReadOnly() {
		return false;
	}

	public boolean rename(String newName) throws RepositoryException {
		checkRename(getContainingFolder(), newName);
		String fromLocation = this.getPath();
		// This replaces the trailing name in the path. For example, "/a/old" renamed to "new"
		// gives "/a/" + "new" = "/a/new". It relies on the path ending with the current name,
		// which extractLocation ensures.
		String toLocation = getPath().substring(0, getPath().length() - getName().length()) + newName;
		// The server move runs before any local state changes, so if moveResource throws, the
		// location and name stay as they were.
		CloudRepositoryService.getInstance().moveResource(getRepository().getId(), fromLocation, toLocation);
		extractLocation(toLocation);
		getRepository().fireEntryChanged(this);
		return true;
	}

	private void checkRename(Folder newParent, String newName) throws RepositoryException {
		if (!RepositoryLocation.isNameValid(newName)) {
			throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
					"repository.illegal_entry_name", new Object[] { newName, getLocation() }));
		}
		// An entry without a containing folder skips the duplicate-name checks.
		if (this.containingFolder != null) {
			List<DataEntry> dataEntries = newParent.getDataEntries();
			for (Entry entry : dataEntries) {
				if (entry.getContainingFolder().equals(newParent)
						&& entry.getName().equals(newName)) {
					throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
							"repository.repository_entry_with_same_name_already_exists", new Object[] { newName }));
				}
			}
			List<Folder> subfolders = newParent.getSubfolders();
			for (Folder folder : subfolders) {
				if (folder.getContainingFolder().equals(newParent)
						&& folder.getName().equals(newName)) {
					throw new CloudRepositoryException(I18N.getMessage(I18N.getErrorBundle(),
							"repository.repository_entry_with_same_name_already_exists", new Object[] { newName }));
				}
			}
		}
	}

	public boolean move(Folder newParent) throws RepositoryException {
		moveEntry(newParent, getName());
		return true;
	}

	public boolean move(Folder newParent, String newName) throws RepositoryException {
		moveEntry(newParent, newName);
		return true;
	}

	/**
	 * This does the move of the entry within <b>one</b> cloud repository.
	 * 
	 * @param newParent
	 * @param newName
	 * @throws RepositoryException
	 */
	protected void moveEntry(Folder newParent, String newName) throws RepositoryException {
		checkRename(newParent, newName);
		String fromLocation = getPath();
		// newParent must be a CloudFolder; any other Folder implementation fails here with a
		// ClassCastException.
		String toLocation = getLocationString((CloudFolder) newParent, newName);
		CloudRepositoryService.getInstance().moveResource(getRepository().getId(), fromLocation, toLocation);
		extractLocation(toLocation);
		// The entry is detached from its old parent before being attached to the new one.
		// removeChild and addChild each fire their own repository event.
		if (this.containingFolder != null) {
			containingFolder.removeChild(this);
		}
		containingFolder = (CloudFolder) newParent;
		((CloudFolder) newParent).addChild(this);
	}

	@Override
	public Folder getContainingFolder() {
		return containingFolder;
	}

	public final String getPath() {
		return location;
	}

	public RepositoryLocation getLocation() {
		try {
			// The location starts with a slash, so repository "r" and location "/a/b" give
			// "//r/a/b". The checked exception is rethrown unchecked because this method declares
			// none.
			return new RepositoryLocation("//" + getRepository().getName() + location);
		} catch (MalformedRepositoryLocationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This method will remove the current file from the cloud and delete it from the containing
	 * folder, which informs the cloud repository about the change.
	 * 
	 */
	public void delete() throws CloudRepositoryException {
		// The remote removal runs first. If it throws, the entry remains in its parent's child
		// list.
		CloudRepositoryService.getInstance().removeResource(getRepository().getId(), getPath());
		((CloudFolder) getContainingFolder()).removeChild(this);
	}

	public Collection<Action> getCustomActions() {
		return null;
	}
	/**
	 * This will return the logger used inside this class.
	 * @return
	 */
	protected static Logger getLogger() {
		return LOGGER;
	}
	/**
	 * This will use the location of the cloud folder and will add the given name to the location. It is important to remember
	 * that this will not check if the name contains illegal characters.
	 * @param containingFolder
	 * @param name The name of the new entry.
	 * @return
	 */
	protected String getLocationString(CloudFolder containingFolder, String name) {
		// For example, no folder gives "/x", folder "/" gives "/x", and folder "/a" gives "/a/x".
		// The root check avoids a double slash.
		if (containingFolder == null) {
			return '/' + name; // this is the root folder
		}
		String root = containingFolder.getPath();
		if (root.equals("/")) {
			return root + name;
		}
		return root + '/' + name;
	}
}
