/*
 * Wraps an SVG classpath resource as a multi-resolution AWT image. The constructor parses the
 * document and renders a base bitmap of the requested size. getResolutionVariant renders a fresh
 * bitmap from the parsed document for each other size a scaled display asks for. If loading fails,
 * the document stays null and only the base bitmap is ever returned.
 */
package com.solrevex.extension.saas_migration.migrationgui.tools.ui;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.solrevex.tools.LogService;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Dimension2D;
import java.awt.image.AbstractMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.logging.Level;

/**
 * This class implements a multi resolution image using JSVG for the document
 * rendering. The image can be scaled during rendering for
 * different screen resolutions without blurring.
 */
public class MultiResolutionSVGImage extends AbstractMultiResolutionImage {

    /**
     * Largest side allowed for a variant: the floor of sqrt(2147483647) is 46340, so a variant
     * below it on both sides keeps its pixel count within int range.
     */
    private static final double MAX_SIZE = Math.floor(Math.sqrt(Integer.MAX_VALUE));
    private static final Color TRANSPARENT_WHITE = new Color(255, 255, 255, 0);

    private final Dimension2D baseDimension;
    private final Image baseImage;
    private final SVGDocument document;

    /**
     * Creates a new MultiResolution image from an SVG file which is scaled to the
     * provided width and height.
     *
     * @param name
     *            The name of the image resource
     * @param width
     *            The width of the default image.
     * @param height
     *            The height of the default image.
     */
    public MultiResolutionSVGImage(final String name, final int width, final int height) {
        super();
        baseDimension = new Dimension(width, height);
        final SVGLoader loader = new SVGLoader();
        SVGDocument maybeDocument = null;
        Image baseImage;
        try {
            maybeDocument = loader.load(getClass().getClassLoader().getResource(name));
            baseImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D graphics = ((BufferedImage) baseImage).createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // Scales from the SVG's own size to the target; a 24 x 24 document drawn into 16 x 16
            // uses a factor of about 0.667 on each axis.
            graphics.scale(width / maybeDocument.size().getWidth(), height / maybeDocument.size().getHeight());
            maybeDocument.render(null, graphics);
            graphics.dispose();
        } catch (NullPointerException e) {
            LogService.getRoot().log(Level.SEVERE, e, () -> "Could not load image " + name);

            // set to null and set transparent pixels
            maybeDocument = null;
            baseImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            ((BufferedImage) baseImage).createGraphics().setBackground(TRANSPARENT_WHITE);
        }
        this.baseImage = baseImage;
        this.document = maybeDocument;
    }

    @Override
    public Image getResolutionVariant(final double destImageWidth, final double destImageHeight) {
        // Without a document, or for sizes that are zero, negative or at least MAX_SIZE, the base
        // image is returned unchanged.
        if (document == null || destImageWidth >= MAX_SIZE || destImageHeight >= MAX_SIZE || destImageHeight <= 0 || destImageWidth <= 0) {
            return baseImage;
        }
        Dimension targetDimension = new Dimension();
        targetDimension.setSize(destImageWidth, destImageHeight);
        // Dimension.setSize rounds each value up, so requests of 16.0 x 16.0 or 15.5 x 16 both
        // compare equal to a 16 x 16 base and reuse it.
        if (targetDimension.equals(baseDimension)) {
            return baseImage;
        }
        // Every other size is rendered anew on each call; the int casts truncate, so a width of
        // 20.7 becomes 20 pixels.
        final BufferedImage bufferedImage = new BufferedImage((int) destImageWidth, (int) destImageHeight, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = bufferedImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        graphics.scale(destImageWidth / document.size().getWidth(), destImageHeight / document.size().getHeight());
        document.render(null, graphics);
        graphics.dispose();
        return bufferedImage;
    }

    @Override
    public List<Image> getResolutionVariants() {
        // Only the base image is listed; other sizes exist only when getResolutionVariant creates
        // them.
        return List.of(baseImage);
    }

    @Override
    protected Image getBaseImage() {
        return baseImage;
    }

}
