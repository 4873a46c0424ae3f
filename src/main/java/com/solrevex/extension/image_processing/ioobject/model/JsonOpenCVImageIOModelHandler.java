/*
 * Describes how OpenCVImageIOModel objects are stored as JSON: the shared INSTANCE gives the base
 * handler the file suffix, the stored class and the entry class JsonOpenCVImageIOModelObjectEntry.
 */
package com.solrevex.extension.image_processing.ioobject.model;

import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * Stores IOObjects in JSON format
 */
public class JsonOpenCVImageIOModelHandler extends JsonStorableIOObjectHandler {

	/**
	 * Singleton instance of the {@link JsonOpenCVImageIOModelHandler}.
	 */
	public static final JsonOpenCVImageIOModelHandler INSTANCE = new JsonOpenCVImageIOModelHandler();

	/**
	 * Suffix that getSuffix returns for stored model files.
	 */
	private static final String MY_IOOBJECT_SUFFIX = "rmimagemodel";

	@Override
	public String getSuffix() {
		return MY_IOOBJECT_SUFFIX;
	}

	@Override
	public Class getIOOClass() {
		return OpenCVImageIOModel.class;
	}

	@Override
	public Class getEntryType() {
		return JsonOpenCVImageIOModelObjectEntry.class;
	}

}
