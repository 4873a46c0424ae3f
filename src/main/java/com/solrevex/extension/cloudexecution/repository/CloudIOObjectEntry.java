/*
 * Represents a stored object in a cloud repository; its data is always fetched from the service on
 * request, while its metadata is cached behind a soft reference. Storing new data writes both the
 * object and its metadata, then drops the cached metadata so the next read fetches it again.
 */
package com.solrevex.extension.cloudexecution.repository;

import com.solrevex.extension.cloudexecution.repository.entity.PropertyEntry;
import com.solrevex.extension.cloudexecution.repository.exception.CloudRepositoryException;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.tools.ProgressListener;

import java.lang.ref.SoftReference;

public class CloudIOObjectEntry extends CloudDataEntry implements IOObjectEntry {

	/**
	 * A soft reference lets the garbage collector drop cached metadata under memory pressure;
	 * retrieveMetaData then fetches it again.
	 */
	private SoftReference<MetaData> metaData;

	private String ioObjectClassName;
	private final Object metaDatalLock = new Object();

	public CloudIOObjectEntry(PropertyEntry property, CloudFolder container, CloudRepository repository) {
		super(property, container, repository);
		this.ioObjectClassName = property.getClassName();
	}

	@Override
	public IOObject retrieveData(ProgressListener l) throws CloudRepositoryException {
		return CloudRepositoryService.getInstance().getIOObject(getRepository().getId(), getPath(), l);
	}

	@Override
	public MetaData retrieveMetaData() throws CloudRepositoryException {
		synchronized (metaDatalLock) {
			// The reference may exist but be cleared, so both null checks are needed before
			// reusing it.
			if (metaData != null) {
				MetaData storedData = metaData.get();
				if (storedData != null) {
					return storedData;
				}
			}
			// The local variable shadows the field; this.metaData below updates the cache.
			MetaData metaData = CloudRepositoryService.getInstance().getMetaData(getRepository().getId(), getPath());
			this.metaData = new SoftReference<>(metaData);
			return metaData;
		}
	}

	@Override
	public void storeData(IOObject ioobject, Operator callingOperator, ProgressListener l) throws CloudRepositoryException {
		CloudRepositoryService service = CloudRepositoryService.getInstance();
		service.storeIOObject(getRepository().getId(), getPath(), ioobject, l);
		service.storeMetaData(getRepository().getId(), getPath(), ioobject);
		synchronized (metaDatalLock) {
			// Cleared after both store calls succeed, so a failed store leaves the old cached
			// metadata in place.
			metaData = null;
		}
	}

	@Override
	public boolean willBlock() {
		// True when no metadata is cached or the soft reference has been cleared.
		return metaData == null || metaData.get() == null;
	}

	@Override
	public Class<? extends IOObject> getObjectClass() {
		try {
			// The class name comes from the entry's properties; any failure to load it gives null.
			return (Class<? extends IOObject>) Class.forName(this.ioObjectClassName);
		} catch (Exception e) {
		}
		return null;
	}
}
