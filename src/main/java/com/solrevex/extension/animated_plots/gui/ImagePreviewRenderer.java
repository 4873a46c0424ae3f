/*
 * Shows an image as a read-only HTML page with a heading for its name and the picture below it.
 * The image can be in-memory bytes from an ImageFileObject or a repository BinaryEntry. In-memory
 * bytes are first written to a temporary file, because the HTML image tag needs a file URL to
 * point at. A binary entry is linked at its own path. Any other input, or an I/O failure while
 * building the URL, yields null instead of a component.
 */
package com.solrevex.extension.animated_plots.gui;

import com.solrevex.extension.animated_plots.ioo.ImageFileObject;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;
import com.solrevex.repository.BinaryEntry;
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
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Used to display a GIF or PNG file as static image.
 */
public class ImagePreviewRenderer extends AbstractRenderer {

    public ImagePreviewRenderer() {
        // need default constructor
    }

    @Override
    public String getName() {
        return "Image preview";
    }

    @Override
    public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
        // The IOContainer argument is never read, and the open-entry callbacks pass null for it.
        if (renderable instanceof ImageFileObject || renderable instanceof BinaryEntry) {

            // An HTML editor pane is used so that Swing's HTML support loads and draws the image
            // from its URL.
            JEditorPane resultPane = new JEditorPane();
            resultPane.setContentType("text/html");
            resultPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            resultPane.setEditable(false);
            resultPane.setBackground(Colors.WHITE);
            String name;
            String imgsrc;

            if (renderable instanceof ImageFileObject) {
                ImageFileObject imageFile =  (ImageFileObject) renderable;
                name = imageFile.getName();

                try {
                    // The bytes go into a temporary file created with the object's file type,
                    // because the pane cannot load a picture from memory.
                    Path img = TempFileTools.createTempFile("rmimg", imageFile.getFiletype());
                    try (ByteArrayInputStream input = imageFile.openStream();
                        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(img.toFile()))) {
                        IOUtils.copy(input, output);
                        imgsrc = img.toFile().toURI().toURL().toExternalForm();
                    }
                } catch (IOException e) {
                    LogService.getRoot().log(Level.WARNING, "Failure during image visualization", e);
                    // Failures are only logged, and the caller gets no component.
                    return null;
                }
            } else {
                BinaryEntry be = (BinaryEntry) renderable;
                name = be.getName();
                try {
                    // A binary entry already has a path, so it is linked directly without copying.
                    imgsrc = be.toPath().toUri().toURL().toExternalForm();
                } catch (IOException e) {
                    LogService.getRoot().log(Level.WARNING, "Failure during binary entry image visualization", e);
                    return null;
                }
            }

            // The name is HTML-escaped because it is placed into markup; the image URL only has its
            // apostrophes percent-encoded so it stays inside the single-quoted attribute.
            imgsrc = imgsrc.replace("'", "%27");
            resultPane.setText("<html>" + "<h1>Preview: " + StringEscapeUtils.escapeHtml4(name) + "</h1>"
                         	  + "<img src='" + imgsrc + "'></img>"
                              + "</html>");
            // The scroll pane lets large images be scrolled, and removing its border leaves only
            // the 10-pixel empty margin of the editor pane.
            JScrollPane sp = new ExtendedJScrollPane(resultPane);
            sp.setBorder(null);
            return sp;

        }
        return null;
    }

    @Override
    public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
        // No report output is offered for images.
        return null;
    }

}
