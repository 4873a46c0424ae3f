package com.solrevex.extension.sharepoint.base;

import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Declares at an output port a file read from a cloud storage.
 */
public final class FileOutputRuleFactory {

	/** The meta data key naming the storage the file comes from. */
	public static final String STORAGE = "storage";

	private FileOutputRuleFactory() {
	}

	public static MDTransformationRule create(OutputPort port, String storageName) {
		return () -> {
			MetaData metaData = new MetaData(LazyLoadedBufferedStreamObject.class);
			metaData.putMetaData(STORAGE, storageName);
			port.deliverMD(metaData);
		};
	}
}
