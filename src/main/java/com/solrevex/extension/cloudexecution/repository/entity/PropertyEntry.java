package com.solrevex.extension.cloudexecution.repository.entity;

/**
 * What the server tells of an entry: its type ("folder", "process", "data", "blob" or "metadata"), name, location,
 * author, time stamp ("yyyy-MM-dd HH:mm:ss Z"), size in bytes, MIME type (blobs) and object class (data).
 */
public class PropertyEntry {

	private String type;
	private String name;
	private String location;
	private String author;
	private String timestamp;
	private long size;
	private String mimeType;
	private String className;

	public PropertyEntry() {
	}

	public PropertyEntry(String type, String name, String location, String author, String timestamp, long size,
			String mimeType, String className) {
		this.type = type;
		this.name = name;
		this.location = location;
		this.author = author;
		this.timestamp = timestamp;
		this.size = size;
		this.mimeType = mimeType;
		this.className = className;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getClassName() {
		return className;
	}
}
