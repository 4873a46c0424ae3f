/*
 * Receives one element of a Graph item listing, bound by Jackson when a page response's value list
 * is read, and only stores what it is given. Identity and timestamp keys are plain strings. Most
 * facets are untyped maps whose nested JSON objects become maps and whose arrays become lists,
 * while a few are string-to-string maps. The creator and last editor are maps of User objects, and
 * keys with no matching property are dropped. The org.junit Ignore annotation on many accessors is
 * not read by Jackson, so those accessors bind like the rest.
 */
package com.solrevex.extension.tools.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.junit.Ignore;

/**
 * Class SharepointEntry is a Java representation of a list entry in the
 * response of the Graph API
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharepointEntry {
	/**
	 * Facets typed as Map<String, Object> accept any nested shape. A JSON value {"duration": 5,
	 * "tags": ["x"]} yields a map whose "duration" is an Integer and whose "tags" is a List.
	 */
	public Map<String, Object> audio;
	public String cTag;
	public Map<String, Object> deleted;
	public String description;
	/**
	 * String-valued maps take only scalar entries, and numbers are coerced to text. An entry whose
	 * value is itself an object or array cannot be bound, and Jackson raises an error for the
	 * whole document.
	 */
	public Map<String, String> fileSystemInfo;
	public Map<String, Object> folder;
	public Map<String, String> image;
	public Map<String, Object> location;
	/**
	 * Bound to the JSON key "package" by the annotated accessors, because package is a Java
	 * keyword and cannot name a field.
	 */
	public Map<String, Object> packageInfo;
	public Map<String, String> photo;
	public Map<String, Object> remoteItem;
	public Map<String, Object> root;
	public Map<String, Object> searchResult;
	public Map<String, Object> shared;
	public Map<String, Object> sharepointIds;
	/**
	 * This field is private, so Jackson binds it only through getSize and setSize. Under default
	 * settings a missing or null size leaves 0.
	 */
	private long size;

	public Map<String, String> specialFolder;
	public Map<String, Object> video;
	public String webDavUrl;
	public Map<String, Object> content;
	public Map<String, Object> createdByUser;
	public Map<String, Object> lastModifiedByUser;

	/*
	 * complex collections - untyped
	 */
	public List<Map<String, Object>> children;
	/**
	 * Each element is kept as an untyped map, so its nested objects and arrays are read as well.
	 */
	public List<Map<String, Object>> thumbnails;
	/**
	 * Like thumbnails, each permission is an untyped map. An absent key leaves the list null
	 * rather than empty, so callers should check before iterating.
	 */
	public List<Map<String, Object>> permissions;

	public String id;
	/**
	 * Each member of the JSON object becomes a map entry whose value is bound as a User. For
	 * {"user": {"id": "7", "displayName": "A"}}, the key "user" maps to a User with those two
	 * fields set and the rest null.
	 */
	public Map<String, User> createdBy;
	/**
	 * Timestamps stay as the raw strings from the JSON, and no date parsing or time zone handling
	 * happens here.
	 */
	public String createdDateTime;
	public String eTag;
	public Map<String, User> lastModifiedBy;
	public String lastModifiedDateTime;

	public String name;
	/**
	 * Also a string-to-string map, so the scalar-only rule applies to every key inside the parent
	 * reference.
	 */
	public Map<String, String> parentReference;
	public String webUrl;

	@Ignore
	public Map<String, Object> getAudio() {
		return audio;
	}

	@Ignore
	public void setAudio(final Map<String, Object> audio) {
		this.audio = audio;
	}

	@Ignore
	public Map<String, Object> getDeleted() {
		return deleted;
	}

	@Ignore
	public void setDeleted(final Map<String, Object> deleted) {
		this.deleted = deleted;
	}

	@Ignore
	public String getDescription() {
		return description;
	}

	@Ignore
	public void setDescription(final String description) {
		this.description = description;
	}

	@Ignore
	public Map<String, Object> getLocation() {
		return location;
	}

	@Ignore
	public void setLocation(final Map<String, Object> location) {
		this.location = location;
	}

	@Ignore
	public Map<String, Object> getRemoteItem() {
		return remoteItem;
	}

	@Ignore
	public void setRemoteItem(final Map<String, Object> remoteItem) {
		this.remoteItem = remoteItem;
	}

	@Ignore
	public Map<String, Object> getRoot() {
		return root;
	}

	@Ignore
	public void setRoot(final Map<String, Object> root) {
		this.root = root;
	}

	@Ignore
	public Map<String, Object> getSearchResult() {
		return searchResult;
	}

	@Ignore
	public void setSearchResult(final Map<String, Object> searchResult) {
		this.searchResult = searchResult;
	}

	@Ignore
	public Map<String, Object> getSharepointIds() {
		return sharepointIds;
	}

	@Ignore
	public void setSharepointIds(final Map<String, Object> sharepointIds) {
		this.sharepointIds = sharepointIds;
	}

	@Ignore
	public Map<String, String> getSpecialFolder() {
		return specialFolder;
	}

	@Ignore
	public void setSpecialFolder(final Map<String, String> specialFolder) {
		this.specialFolder = specialFolder;
	}

	@Ignore
	public Map<String, Object> getVideo() {
		return video;
	}

	@Ignore
	public void setVideo(final Map<String, Object> video) {
		this.video = video;
	}

	@Ignore
	public String getWebDavUrl() {
		return webDavUrl;
	}

	@Ignore
	public void setWebDavUrl(final String webDavUrl) {
		this.webDavUrl = webDavUrl;
	}

	@Ignore
	public Map<String, Object> getContent() {
		return content;
	}

	@Ignore
	public void setContent(final Map<String, Object> content) {
		this.content = content;
	}

	@Ignore
	public Map<String, Object> getCreatedByUser() {
		return createdByUser;
	}

	@Ignore
	public void setCreatedByUser(final Map<String, Object> createdByUser) {
		this.createdByUser = createdByUser;
	}

	@Ignore
	public Map<String, Object> getLastModifiedByUser() {
		return lastModifiedByUser;
	}

	@Ignore
	public void setLastModifiedByUser(final Map<String, Object> lastModifiedByUser) {
		this.lastModifiedByUser = lastModifiedByUser;
	}

	@Ignore
	public List<Map<String, Object>> getChildren() {
		return children;
	}

	@Ignore
	public void setChildren(final List<Map<String, Object>> children) {
		this.children = children;
	}

	@Ignore
	public List<Map<String, Object>> getThumbnails() {
		return thumbnails;
	}

	@Ignore
	public void setThumbnails(final List<Map<String, Object>> thumbnails) {
		this.thumbnails = thumbnails;
	}

	@Ignore
	public List<Map<String, Object>> getPermissions() {
		return permissions;
	}

	@Ignore
	public void setPermissions(final List<Map<String, Object>> permissions) {
		this.permissions = permissions;
	}

	@JsonProperty("package")
	@Ignore
	public Map<String, Object> getPackageInfo() {
		return packageInfo;
	}

	@JsonProperty("package")
	@Ignore
	public void setPackageInfo(final Map<String, Object> packageInfo) {
		this.packageInfo = packageInfo;
	}

	public Map<String, Object> getShared() {
		return shared;
	}

	public void setShared(final Map<String, Object> shared) {
		this.shared = shared;
	}

	@JsonProperty("@microsoft.graph.downloadUrl")
	public String getGraphDownloadURL() {
		return graphDownloadURL;
	}

	@JsonProperty("@microsoft.graph.downloadUrl")
	public void setGraphDownloadURL(final String graphDownloadURL) {
		this.graphDownloadURL = graphDownloadURL;
	}

	public String graphDownloadURL;

	public String getCreatedDateTime() {
		return createdDateTime;
	}

	public void setCreatedDateTime(final String createdDateTime) {
		this.createdDateTime = createdDateTime;
	}

	public Map<String, User> getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(final Map<String, User> createdBy) {
		this.createdBy = createdBy;
	}

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	/**
	 * Named geteTag rather than getETag so that Jackson's default naming derives the property
	 * "eTag", matching the field and the JSON key. getETag would yield a second property named
	 * "etag".
	 */
	public String geteTag() {
		return eTag;
	}

	public void seteTag(final String eTag) {
		this.eTag = eTag;
	}

	public String getLastModifiedDateTime() {
		return lastModifiedDateTime;
	}

	public void setLastModifiedDateTime(final String lastModifiedDateTime) {
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public Map<String, String> getParentReference() {
		return parentReference;
	}

	public void setParentReference(final Map<String, String> parentReference) {
		this.parentReference = parentReference;
	}

	public Map<String, User> getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(final Map<String, User> lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(final String webUrl) {
		this.webUrl = webUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * The same naming rule as geteTag applies: the lower-case letter after get keeps the property
	 * name "cTag".
	 */
	public String getcTag() {
		return cTag;
	}

	public void setcTag(final String cTag) {
		this.cTag = cTag;
	}

	public Map<String, String> getFileSystemInfo() {
		return fileSystemInfo;
	}

	public void setFileSystemInfo(final Map<String, String> fileSystemInfo) {
		this.fileSystemInfo = fileSystemInfo;
	}

	/**
	 * Returns 0 both for an item whose size is 0 and for one whose JSON has no size, so the two
	 * cases cannot be told apart here.
	 */
	public long getSize() {
		return size;
	}

	public void setSize(final long size) {
		this.size = size;
	}

	public Map<String, Object> getFolder() {
		return folder;
	}

	public void setFolder(final Map<String, Object> folder) {
		this.folder = folder;
	}

	@Ignore
	public Map<String, String> getImage() {
		return image;
	}

	@Ignore
	public void setImage(final Map<String, String> image) {
		this.image = image;
	}

	@Ignore
	public Map<String, String> getPhoto() {
		return photo;
	}

	@Ignore
	public void setPhoto(final Map<String, String> photo) {
		this.photo = photo;
	}

}
