/*
 * Tells the JSON repository layer how image objects are stored: under the suffix rmimage, as
 * ImageIOObject data, held in JsonImageIOObjectEntry entries.
 */
package com.solrevex.extension.image_processing.ioobject.image;

import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * Stores {@link ImageIOObject}s in JSON format.
 */
public class JsonStorableImageIOObjectHandler extends JsonStorableIOObjectHandler {

    /**
     * Shared instance; the class keeps no instance state, so one object serves every caller.
     */
    public static final JsonStorableImageIOObjectHandler INSTANCE = new JsonStorableImageIOObjectHandler();

    private static final String MY_IOOBJECT_SUFFIX = "rmimage";

    @Override
    public String getSuffix() {
        return MY_IOOBJECT_SUFFIX;
    }

    @Override
    public Class getIOOClass() {
        return ImageIOObject.class;
    }

    @Override
    public Class getEntryType() {
        return JsonImageIOObjectEntry.class;
    }
}
