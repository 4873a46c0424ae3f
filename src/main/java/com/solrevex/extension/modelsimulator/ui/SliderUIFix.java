/*
 * Paints a slider's track in layers. The whole component is first cleared with the parent's
 * background, then a rounded track is filled (with a different color when the slider is disabled),
 * and a highlight bar is drawn from the thumb toward one end. A border is drawn last. Horizontal
 * sliders highlight the left side of the thumb; vertical sliders highlight the side below it.
 */
package com.solrevex.extension.modelsimulator.ui;

import com.solrevex.extension.modelsimulator.tools.ChartTools;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.look.ui.SliderUI;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JSlider;

/**
 * Slider UI that paints the track and highlights the part of it on one side of the thumb.
 */
public class SliderUIFix extends SliderUI {

    public SliderUIFix(JSlider jSlider) {
        super(jSlider);
    }


    @Override
    public void paintTrack(Graphics g) {

        Graphics2D g2 = (Graphics2D) g;

        // Clearing the full component area hides anything painted earlier; this step is skipped
        // while the slider has no parent.
        if (slider.getParent() != null) {
            g2.setColor(slider.getParent().getBackground());
            g2.fillRect(0, 0, slider.getWidth(), slider.getHeight());
        }


        if (slider.getOrientation() == JSlider.HORIZONTAL) {

            // The border sits 2 px below the track rectangle's top edge, and the fill is drawn 1
            // px inside that border.
            int trackTop = (int) trackRect.getY() + 2;
            int w = slider.getWidth();
            int length = w - 6;
            if (slider.isEnabled()) {
                g2.setColor(Colors.SLIDER_TRACK_BACKGROUND);
            } else {
                g2.setColor(Colors.SLIDER_TRACK_BACKGROUND_DISABLED);
            }
            g2.fillRoundRect(3, trackTop + 1, length, 5, 2, 2);
            g2.setColor(ChartTools.HIGHLIGHT_COLOR);

            // The bar starts at x=4 and is thumbRect.x + 2 wide, so it ends at thumbRect.x + 6; a
            // thumb at x=50 gives a bar from 4 to 56.
            g2.fill(new Rectangle2D.Double(4, trackTop + 2, thumbRect.x + 2, 3));
            g2.setColor(Colors.SLIDER_TRACK_BORDER);
            g2.drawRoundRect(2, trackTop, length, 6, 2, 2);
        } else {
            int trackLeft = (int) trackRect.getX() + 2;

            int h = slider.getHeight();
            int height = h - 6;
            if (slider.isEnabled()) {
                g2.setColor(Colors.SLIDER_TRACK_BACKGROUND);
            } else {
                g2.setColor(Colors.SLIDER_TRACK_BACKGROUND_DISABLED);
            }
            g2.fillRoundRect(trackLeft + 1, 3, 5, height, 2, 2);
            g2.setColor(ChartTools.HIGHLIGHT_COLOR);

            // The bar starts 2 px above the thumb and is h - thumbRect.y - 4 tall, so it ends at h
            // - 6; with h=100 and the thumb at y=30 it spans 28 to 94.
            g2.fill(new Rectangle2D.Double(trackLeft + 2, thumbRect.y - 2, 3, h - thumbRect.y - 4));
            g2.setColor(Colors.SLIDER_TRACK_BORDER);
            g2.drawRoundRect(trackLeft, 2, 6, height, 2, 2);
        }
    }
}
