/*
 * Builds Swing icons and labels from SVG classpath resources, rendered through
 * MultiResolutionSVGImage so they stay sharp at any display scale; width and height give the base
 * size in pixels.
 */
package com.solrevex.extension.saas_migration.migrationgui.tools;

import com.solrevex.extension.saas_migration.migrationgui.tools.ui.MultiResolutionSVGImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Tools to load image icons or create labels holding images.
 */
public class ImageTools {

    public static ImageIcon createSVGImageIcon(String path, int width, int height) {
        return new ImageIcon(new MultiResolutionSVGImage(path, width, height));
    }

    public static JLabel createSVGImageComponent(String path, int width, int height) {
        return new JLabel(createSVGImageIcon(path, width, height));
    }
}
