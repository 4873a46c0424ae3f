/*
 * Holds the type, size, revision and modification time of a remote data entry, all read from the
 * server's property record when the entry is built.
 */
package com.solrevex.extension.cloudexecution.repository;

import com.solrevex.extension.cloudexecution.repository.entity.PropertyEntry;
import com.solrevex.repository.DataEntry;

import java.text.ParseException;
import java.util.logging.Level;

public abstract class CloudDataEntry extends CloudEntry implements DataEntry {

	private int revision;
	private String type;
	private long size;
	private long date;

	/**
	 * Creates an entry for the repository.
	 *
	 * @param property
	 *            the entry
	 * @param repository
	 *            the remote {@link CloudRepository}
	 * @param container
	 *            the remote {@link CloudFolder}
	 */
	public CloudDataEntry(PropertyEntry property, CloudFolder container, CloudRepository repository) {
		super(property, container, repository);
		// The superclass constructor already calls this overridden method, so the property is read
		// twice and both passes set the same values.
		extractInformation(property);
	}

	@Override
	protected void extractInformation(PropertyEntry property) {
		super.extractInformation(property);
		type = property.getType();
		size = property.getSize();
		revision = 1;
		try {
			// The timestamp is parsed with the shared per-thread formatter; if parsing fails, the
			// date keeps its earlier value, which is zero on a new object.
			date = DATE_FORMAT.get().parse(property.getTimestamp()).getTime();
		} catch (ParseException e) {
			getLogger().log(Level.WARNING, "Timestamp could not be parsed: " + property.getTimestamp());
		}
	}

	@Override
	public int getRevision() {
		return revision;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

}
