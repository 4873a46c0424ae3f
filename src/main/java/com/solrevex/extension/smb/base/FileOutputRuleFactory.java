package com.solrevex.extension.smb.base;

import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Makes the meta data rule of an output port that delivers a file read from a storage.
 */
public final class FileOutputRuleFactory {

	/** The meta data key naming the storage the file comes from. */
	public static final String KEY_SOURCE = "source";

	private FileOutputRuleFactory() {
	}

	/**
	 * A rule delivering the meta data of a lazily loaded file from the named storage at the port.
	 */
	public static MDTransformationRule create(OutputPort port, String storageName) {
		MetaData metaData = new MetaData(LazyLoadedBufferedStreamObject.class);
		metaData.putMetaData(KEY_SOURCE, storageName);
		return new GenerateNewMDRule(port, metaData);
	}
}
