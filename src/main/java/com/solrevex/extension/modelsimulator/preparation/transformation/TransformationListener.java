package com.solrevex.extension.modelsimulator.preparation.transformation;

/**
 * Told when a transformation has been applied to the data of a view.
 */
public interface TransformationListener {

	/**
	 * @param identifier
	 *            what the caller handed in when it applied the transformation
	 */
	void transformationDone(String identifier);
}
