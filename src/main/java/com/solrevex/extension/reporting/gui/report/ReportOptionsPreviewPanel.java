/*
 * Paints a scaled picture of the report page: the page filled with white, or with the chosen
 * colour while a background is used, a black outline, and a grey frame inset by the margins. The
 * page panels push new values through the setters, and each setter repaints.
 */
package com.solrevex.extension.reporting.gui.report;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A small picture of the configured page: the page scaled into the panel, its margins as an inner
 * frame, and the background colour when a background is used.
 */
public class ReportOptionsPreviewPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Until setPage is called, the page is 595 by 842, the same as the operator's default custom
     * page.
     */
    private int pageWidth = 595;
    private int pageHeight = 842;
    private int top, right, bottom, left;
    private boolean useBackground;
    private Color background = Color.WHITE;

    public ReportOptionsPreviewPanel() {
        setPreferredSize(new Dimension(220, 300));
    }

    public void useBackgroundImage(boolean use) {
        this.useBackground = use;
        repaint();
    }

    public void setBackgroundColor(Color color) {
        this.background = color;
        repaint();
    }

    /** The page size and its margins (top, right, bottom, left), in points. */
    public void setPage(int width, int height, int top, int right, int bottom, int left) {
        // Sizes below 1 become 1, which keeps the scale's divisors positive.
        this.pageWidth = Math.max(1, width);
        this.pageHeight = Math.max(1, height);
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Insets insets = getInsets();
        // Leaves a 10-pixel gap on each side inside the insets.
        int w = getWidth() - insets.left - insets.right - 20;
        int h = getHeight() - insets.top - insets.bottom - 20;
        // Picks the factor that fits both sides. For example, a 220 by 300 panel with no insets
        // gives w = 200 and h = 280. For a 595 by 842 page, 280/842 ≈ 0.333 is smaller than
        // 200/595 ≈ 0.336, so the page fills the height at about 280 pixels and is about 198 wide.
        double scale = Math.min(w / (double) pageWidth, h / (double) pageHeight);
        int x = insets.left + 10;
        int y = insets.top + 10;
        g.setColor(useBackground ? background : Color.WHITE);
        g.fillRect(x, y, (int) (pageWidth * scale), (int) (pageHeight * scale));
        g.setColor(Color.BLACK);
        g.drawRect(x, y, (int) (pageWidth * scale), (int) (pageHeight * scale));
        g.setColor(Color.GRAY);
        // The margins are scaled by the same factor, then inset from the left and top corners.
        g.drawRect(x + (int) (left * scale), y + (int) (top * scale), (int) ((pageWidth - left - right) * scale),
            (int) ((pageHeight - top - bottom) * scale));
    }
}
