package com.solrevex.extension.image_processing.ioobject.model;

import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

/**
 * JSON IOModel storage
 */
public class JsonOpenCVImageIOModelObjectEntry extends JsonIOObjectEntry<OpenCVImageIOModel> {

	//region Constructors

	/**
	 * Creates a new JsonOpenCVImageIOModelObjectEntry repository entry.
	 *
	 * @param name the name of the file
	 * @param parent the parent folder
	 * @param dataType the type of the stored data
	 */
	public JsonOpenCVImageIOModelObjectEntry(String name, BasicFolder parent, Class<OpenCVImageIOModel> dataType) {
		// All storage behaviour comes from JsonIOObjectEntry. This entry only fixes the data type
		// to OpenCVImageIOModel.
		super(name, parent, dataType);
	}

	//endregion

}
