/*
 * Checks the two renderers registered for an image, which RendererService returns in the order
 * Image, Regions. Each renderer builds a panel whose first component is a label holding the
 * picture, and shown extracts it as a BufferedImage. The test sets max_pixel_rendering to 10 so
 * the 40x20 image shows as 10x5, then clears the setting and sees the full width again.
 */
package com.solrevex.extension.image_processing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.extension.image_processing.ioobject.image.RectangularRegion;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.tools.ParameterService;

/** The two result views of an image: the plain image and the image with its regions, shrunk to max_pixel_rendering. */
class ImageRendererTest {

	@BeforeAll
	static void start() throws Exception {
		// Starts the extension once before the test, ahead of the renderer and parameter lookups.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	static BufferedImage shown(Renderer renderer, ImageIOObject image) {
		// The second argument of getVisualizationComponent is passed as null.
		JPanel panel = (JPanel) renderer.getVisualizationComponent(image, null);
		// The casts assume component 0 is a JLabel whose ImageIcon wraps a BufferedImage; any
		// other layout throws ClassCastException.
		ImageIcon icon = (ImageIcon) ((JLabel) panel.getComponent(0)).getIcon();
		return (BufferedImage) icon.getImage();
	}

	@Test
	void imageAndRegionViewsShowTheShrunkImage() {
		ImageIOObject image = new ImageIOObject(new Mat(20, 40, CvType.CV_8UC3, new Scalar(0, 0, 0)));
		// The region covers the whole 40x20 image.
		RectangularRegion region = new RectangularRegion(new Rect(0, 0, 40, 20));
		region.setColor(new Scalar(255, 255, 255));
		// A thickness of -1 asks for a filled shape, so with the white colour the Regions view
		// turns every pixel near white while the Image view stays black.
		region.setLineThickness(-1);
		image.getRegions().add(region);
		List<Renderer> renderers = RendererService.getRenderers(image);
		assertEquals(List.of("Image", "Regions"), renderers.stream().map(Renderer::getName).collect(Collectors.toList()));
		// The setting is global, so the finally block clears it even when an assertion fails.
		ParameterService.setParameterValue("max_pixel_rendering", "10");
		try {
			BufferedImage plain = shown(renderers.get(0), image);
			// The longer side, 40, is scaled to 10, and the 20-pixel height scales by the same
			// factor to 5.
			assertEquals(List.of(10, 5), List.of(plain.getWidth(), plain.getHeight()));
			assertEquals(Color.BLACK, new Color(plain.getRGB(5, 2)));
			BufferedImage regions = shown(renderers.get(1), image);
			// Pixel (5, 2) lies inside the filled region, so its red part is near 255.
			assertEquals(true, new Color(regions.getRGB(5, 2)).getRed() > 240);
		} finally {
			ParameterService.setParameterValue("max_pixel_rendering", null);
		}
		// With the value cleared the plain view is no longer shrunk to 10 pixels, and shows the
		// full width of 40.
		assertEquals(40, shown(renderers.get(0), image).getWidth());
	}
}
