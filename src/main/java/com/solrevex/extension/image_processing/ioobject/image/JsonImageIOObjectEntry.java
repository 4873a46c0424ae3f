/*
 * Binds the generic JSON repository entry to ImageIOObject; it adds no behaviour of its own, so
 * reading and writing come from JsonIOObjectEntry.
 */
package com.solrevex.extension.image_processing.ioobject.image;

import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

/**
 * JSON storage of an {@link ImageIOObject}.
 */
public class JsonImageIOObjectEntry extends JsonIOObjectEntry<ImageIOObject> {

    public JsonImageIOObjectEntry(String name, BasicFolder parent, Class<ImageIOObject> dataType) {
        super(name, parent, dataType);
    }
}
