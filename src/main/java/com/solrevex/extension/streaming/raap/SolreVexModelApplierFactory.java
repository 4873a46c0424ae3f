package com.solrevex.extension.streaming.raap;

import java.io.InputStream;

import org.pf4j.ExtensionPoint;

/**
 * The extension point through which a streaming engine gets model appliers: a plugin manager finds the
 * implementations, each of which builds an applier from a serialized model.
 */
public interface SolreVexModelApplierFactory extends ExtensionPoint {

	/**
	 * Builds an applier from a model serialized by SolreVex.
	 *
	 * @param fs the serialized model
	 * @return an applier of the model
	 * @throws Exception if the stream holds no model that can be applied
	 */
	SolreVexModelApplier create(InputStream fs) throws Exception;
}
