package com.solrevex.extension.image_processing.ioobject.image.renderer;

import com.solrevex.extension.image_processing.ImageUtility;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.gui.renderer.AbstractRenderer;
import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;
import com.solrevex.tools.ParameterService;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Implements an Image renderer that converts the image matrix to an image and displays it
 */
public class ImageIOObjectRenderer extends AbstractRenderer {

    @Override
    public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
        return new Reportable() {
            @Override
            public int hashCode() {
                return super.hashCode();
            }
        };
    }

    @Override
    public String getName() {
        return "Image";
    }

    @Override
    public Component getVisualizationComponent(Object renderable, IOContainer container) {
        ImageIOObject model = (ImageIOObject) renderable;
        JPanel panel = new JPanel();
        Mat rawmatrix = model.getImageMatrix();
        Mat thumbnail = createThumbnail(rawmatrix);
        BufferedImage image = ImageUtility.MatToImage(thumbnail);
        // When no image is produced, the panel is returned empty.
        if (image!=null){
            panel.add(new JLabel(new ImageIcon(image)));
        }
        return panel;
    }

    /**
     * Creates a thumbnail matrix for rendering of the full resolution image
     * @param fullImage full resolution image
     * @return the scaled down matrix, or the full image if no scaling is needed or scaling fails
     */
    public Mat createThumbnail(Mat fullImage){
        Mat result = fullImage;
        // Only the longer side is compared with the limit. Both sides are then scaled by the same
        // factor, so the aspect ratio is kept.
        int maxSize = Math.max(fullImage.rows(), fullImage.cols());
        int maxPixels = Integer.parseInt(ParameterService.getParameterValue("max_pixel_rendering"));
        if (maxSize> maxPixels){
            try {
                // The float cast forces floating-point division; integer division would give 0.
                // Example: a 4000x3000 image with a limit of 1000 gives a factor of 0.25, so the
                // result is 1000x750.
                double scalingFactor = (float) maxPixels / maxSize;
                // Rounding up keeps every side at least one pixel.
                int newRows = (int) Math.ceil(fullImage.rows() * scalingFactor);
                int newCols = (int) Math.ceil(fullImage.cols() * scalingFactor);

                result = new Mat();
                // Size takes width (cols) first and height (rows) second.
                Imgproc.resize(fullImage, result, new Size(newCols, newRows));
            }catch (Exception e){
                // Any failure while resizing falls back to the unscaled image, so the renderer
                // still shows something.
                return fullImage;
            }
        }
        return result;
    }
}
