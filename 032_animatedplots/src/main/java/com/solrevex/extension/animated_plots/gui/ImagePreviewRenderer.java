/*
 * Shows an ImageFileObject as an HTML page in a scrollable, read-only editor pane. The object's
 * bytes are copied to a temporary file, and the page embeds that file's URL in an img tag under a
 * heading with the object's name. Other objects, and any I/O failure while copying, give null
 * instead of a component, and no report form is offered.
 */
package com.solrevex.extension.animated_plots.gui;

import com.solrevex.extension.animated_plots.ioo.ImageFileObject;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;
import com.solrevex.tools.LogService;
import com.solrevex.tools.TempFileTools;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.apache.commons.io.IOUtils;

public class ImagePreviewRenderer extends AbstractRenderer {

    @Override
    public String getName() {
        return "Image preview";
    }

    @Override
    public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
        // Any other renderable gets no component, so callers must be ready for null.
        if (!(renderable instanceof ImageFileObject)) {
            return null;
        }
        JEditorPane resultPane = new JEditorPane();
        resultPane.setContentType("text/html");
        resultPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        resultPane.setEditable(false);
        resultPane.setBackground(Colors.WHITE);

        ImageFileObject renderme = (ImageFileObject) renderable;
        String imgsrc;
        try {
            // The HTML pane loads images by URL rather than from bytes, so the image is first
            // written to a temp file created with the object's file type.
            Path img = TempFileTools.createTempFile("rmimg", renderme.getFiletype());
            try (ByteArrayInputStream input = renderme.openStream();
                 BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(img.toFile()))) {
                IOUtils.copy(input, output);
                // The URL is built inside the try, but the page text is set only after both
                // streams are closed. That way the buffered output has reached the file before the
                // pane reads it.
                imgsrc = img.toFile().toURI().toURL().toExternalForm();
            }
        } catch (IOException e) {
            // A failed copy is logged and the renderer shows nothing rather than throwing.
            LogService.getRoot().log(Level.WARNING, "Failure during image visualization", e);
            return null;
        }
        resultPane.setText("<html><h1>Preview: " + renderme.getName() + "</h1><img src='" + imgsrc + "'></img></html>");

        JScrollPane sp = new ExtendedJScrollPane(resultPane);
        sp.setBorder(null);
        return sp;
    }

    @Override
    public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
        // Image objects have no report form.
        return null;
    }

}
