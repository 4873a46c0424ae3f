/*
 * Shows an image with its detected regions in a Swing panel: the matrix with results is shrunk by
 * the inherited createThumbnail, converted to a BufferedImage and put in a label.
 */
package com.solrevex.extension.image_processing.ioobject.image.renderer;

import com.solrevex.extension.image_processing.ImageUtility;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.IOContainer;

import java.awt.Component;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.opencv.core.Mat;

/**
 * Implements an Image renderer that renders an image and its detected regions
 */
public class ImageIOObjectWithRegionsRenderer extends ImageIOObjectRenderer{

    @Override
    public String getName() {
        return "Regions";
    }

    @Override
    public Component getVisualizationComponent(Object renderable, IOContainer container) {
        ImageIOObject model = (ImageIOObject) renderable;
        JPanel panel = new JPanel();
        // Unlike the parent, which reads getImageMatrix, this reads getImageMatrixWithResults; the
        // rest of the path is the same.
        Mat rawmatrix = model.getImageMatrixWithResults();
        Mat thumbnail = createThumbnail(rawmatrix);
        BufferedImage image = ImageUtility.MatToImage(thumbnail);
        // A failed conversion that returns null leaves the panel empty instead of failing.
        if (image!=null){
            panel.add(new JLabel(new ImageIcon(image)));
        }

        return panel;
    }

}
