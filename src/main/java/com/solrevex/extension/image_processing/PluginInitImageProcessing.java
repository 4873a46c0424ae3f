/*
 * Initializes the image-processing plugin. initPlugin loads the native OpenCV library and
 * registers JSON storage handlers and resolver entries for the image object and the OpenCV model
 * object. It then registers two preferences under the "image_processing" group. The GUI,
 * final-check and plugin-manager hooks do nothing.
 */
package com.solrevex.extension.image_processing;

import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.extension.image_processing.ioobject.image.JsonStorableImageIOObjectHandler;
import com.solrevex.extension.image_processing.ioobject.model.JsonOpenCVImageIOModelHandler;
import com.solrevex.extension.image_processing.ioobject.model.OpenCVImageIOModel;
import com.solrevex.gui.MainFrame;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.repository.versioned.JsonStorableIOObjectResolver;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.XMLException;

import nu.pattern.OpenCV;

/**
 * Handles initialization for {@code rmx_image_processing}.
 *
 */
public final class PluginInitImageProcessing {
    /**
     * The same ID that ImageUtility.cleanZooFiles uses to locate the plugin directory.
     */
    public static final String PLUGIN_ID = "rmx_image_processing";
    public static final String PROPERTY_OVERWRITE_WEBCAM_ON_MAC = "allow_webcam_on_mac";
    public static final String PROPERTY_MAX_PIXELS = "max_pixel_rendering";
    
    private PluginInitImageProcessing() {}

    public static void initPlugin() throws XMLException {
        // This must run first, because every org.opencv class used afterwards, such as Mat, relies
        // on the loaded native library.
        OpenCV.loadShared();
        
        JsonStorableImageIOObjectHandler.INSTANCE.register();
        // Each handler registration is paired with a resolver entry for the same class.
        JsonStorableIOObjectResolver.INSTANCE.register(ImageIOObject.class);
        
        JsonOpenCVImageIOModelHandler.INSTANCE.register();
        JsonStorableIOObjectResolver.INSTANCE.register(OpenCVImageIOModel.class);
        
        ParameterType overwriteWebcam = new ParameterTypeBoolean(PROPERTY_OVERWRITE_WEBCAM_ON_MAC, I18N.getGUIMessage("gui.dialog.image_processing.preferences.overwrite_webcam_on_mac"), false);
        ParameterService.registerParameter(overwriteWebcam, "image_processing");

        // Accepts values from 1 to Integer.MAX_VALUE, with a default of 1024.
        ParameterType max_pixels = new ParameterTypeInt(PROPERTY_MAX_PIXELS, I18N.getGUIMessage("gui.dialog.image_processing.preferences.max_pixels"), 1, Integer.MAX_VALUE, 1024);
        ParameterService.registerParameter(max_pixels, "image_processing");
        
        
        

    }

    public static void initGui(MainFrame mainframe) {
        
    }


    public static void initFinalChecks() {
    }

    public static void initPluginManager() {
    }
    
    

}
