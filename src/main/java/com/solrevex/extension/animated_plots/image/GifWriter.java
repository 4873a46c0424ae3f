/*
 * Encodes a list of image streams into an animated GIF on the given output stream, one frame per
 * stream in list order. Each frame is decoded to a grid of ARGB pixels and dithered with
 * Floyd-Steinberg. All frames share one delay and the canvas size chosen by the caller. The
 * caller's progress advances once for each encoded frame.
 */
package com.solrevex.extension.animated_plots.image;

import com.solrevex.operator.OperatorProgress;
import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Utility for writing GIF files.
 */
class GifWriter {

    private GifWriter() {
        throw new UnsupportedOperationException("util class, no construction available");
    }

    static void createAnimatedGif(List<InputStream> sourceImages, OutputStream outputStream, int timeBetweenFramesMS,
                                  boolean loopContinuously, int width, int height, OperatorProgress progress) throws Exception {

        // Negative delays are clamped, so the encoder only receives values of zero or more.
        if (timeBetweenFramesMS < 0) {
            timeBetweenFramesMS = 0;
        }

        ImageOptions options = new ImageOptions();
        options.setDelay(timeBetweenFramesMS, TimeUnit.MILLISECONDS);
        options.setDitherer(FloydSteinbergDitherer.INSTANCE);

        // a loop count of 0 repeats the animation forever
        GifEncoder gifEncoder = new GifEncoder(outputStream,
            width,
            height,
            loopContinuously ? 0 : 1);

        for (InputStream si : sourceImages) {
            try {
                gifEncoder.addImage(convertImageToArray(si), options);
                progress.step();

            } catch (IOException e) {
                throw e;
            }
        }

        // Called after the last frame to complete the GIF data in the output stream.
        gifEncoder.finishEncoding();
    }

    static int[][] convertImageToArray(InputStream img) {
        BufferedImage bufferedImage = null;
        try {
            bufferedImage = ImageIO.read(img);
        } catch (IOException e) {
            // I/O errors are rethrown unchecked, since this method declares no checked exception.
            throw new RuntimeException(e);
        }
        // Rows are indexed by y and columns by x, so rgbArray[y][x] holds the packed ARGB value of
        // pixel (x, y). A 3x2 image gives two rows of three values.
        int[][] rgbArray = new int[bufferedImage.getHeight()][bufferedImage.getWidth()];

        for (int i = 0; i < bufferedImage.getHeight(); i++) {
            for (int j = 0; j < bufferedImage.getWidth(); j++) {
                rgbArray[i][j] = bufferedImage.getRGB(j, i);
            }
        }
        return rgbArray;
    }

}
