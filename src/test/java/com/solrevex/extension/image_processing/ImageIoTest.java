/*
 * Tests the image reading and writing operators end to end. Each test builds a small input in the
 * shared temporary folder: a PNG drawn with AWT, a PDF with PDFBox, a PPTX with POI, an EMF from
 * raw bytes, or a video with OpenCV's VideoWriter. It then runs an operator through the run,
 * runAll and mat helpers from ImageProcessingTest and checks matrix sizes, pixel values or the
 * error raised. The platform is started once in the @BeforeAll hook before any test runs
 * operators.
 */
package com.solrevex.extension.image_processing;

import static com.solrevex.extension.image_processing.ImageProcessingTest.mat;
import static com.solrevex.extension.image_processing.ImageProcessingTest.run;
import static com.solrevex.extension.image_processing.ImageProcessingTest.runAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.videoio.VideoWriter;

import com.solrevex.SolreVex;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.extension.image_processing.ioobject.image.RectangularRegion;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.SimpleFileObject;

/** Reading and writing images (PNG, PDF, PPTX, EMF), videos and webcams. */
class ImageIoTest {

	/**
	 * Static, so one folder is shared by every test of the class, which is why each test writes
	 * under its own file name.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// Runs once for the whole class, before the first test creates any operator.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** A 5x3 PNG: red, with a blue top-left pixel. */
	static byte[] png() throws Exception {
		// TYPE_INT_RGB has no alpha, so the encoded PNG decodes to three channels, as
		// readsAPngFromTheParameterOrThePort expects.
		BufferedImage image = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 5, 3);
		g.dispose();
		// Painted after the fill so only pixel (0, 0) stays blue; the caller relies on the
		// remaining pixels being red.
		image.setRGB(0, 0, Color.BLUE.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	void readsAPngFromTheParameterOrThePort() throws Exception {
		File file = dir.resolve("small.png").toFile();
		Files.write(file.toPath(), png());
		Mat m = mat(run("read_image", Map.of("file", file.getPath())));
		// The Mat is rows × cols, so the 5-wide, 3-high PNG gives rows 3 and cols 5.
		assertEquals(List.of(3, 5, 3), List.of(m.rows(), m.cols(), m.channels()));
		// OpenCV keeps channels in BGR order, so the blue top-left pixel reads {255, 0, 0} and the
		// red bottom-right pixel (row 2, col 4) reads {0, 0, 255}.
		assertArrayEquals(new double[] { 255, 0, 0 }, m.get(0, 0));
		assertArrayEquals(new double[] { 0, 0, 255 }, m.get(2, 4));
		// Same file, but passed as a file object on the input port instead of the file parameter.
		assertEquals(5, mat(run("read_image", Map.of(), new SimpleFileObject(file))).cols());
		UserError missing = assertThrows(UserError.class, () -> run("read_image", Map.of("file", dir.resolve("none.png").toString())));
		assertEquals(301, missing.getCode());
		File text = dir.resolve("text.png").toFile();
		// The .png name alone is not enough: text content must fail with the cannot_load_image
		// identifier, not with the missing-file code 301.
		Files.writeString(text.toPath(), "no image");
		UserError wrong = assertThrows(UserError.class, () -> run("read_image", Map.of("file", text.getPath())));
		assertEquals("image_processing.cannot_load_image", wrong.getErrorIdentifier());
	}

	@Test
	void readsPdfPages() throws Exception {
		File file = dir.resolve("two.pdf").toFile();
		try (PDDocument document = new PDDocument()) {
			for (int i = 0; i < 2; i++) {
				// A 72 × 36 point page; at 72 dpi one point becomes one pixel.
				PDPage page = new PDPage(new PDRectangle(72, 36));
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.setNonStrokingColor(Color.BLACK);
					// Fills only the left half (x 0 to 36) at full height, so rendered pixels left
					// of column 36 are black and the rest unpainted.
					content.addRect(0, 0, 36, 36);
					content.fill();
				}
			}
			document.save(file);
		}
		// the default image type renders with alpha: the unpainted page is white
		Mat first = mat(run("read_image", Map.of("file", file.getPath(), "dpi", "72")));
		// At 72 dpi the 72 × 36 point page gives 36 rows and 72 columns.
		assertEquals(List.of(36, 72), List.of(first.rows(), first.cols()));
		assertArrayEquals(new double[] { 0, 0, 0 }, first.get(10, 10));
		// Column 60 lies right of the filled square, so it shows the unpainted white page.
		assertArrayEquals(new double[] { 255, 255, 255 }, first.get(10, 60));
		IOObjectCollection<?> pages = (IOObjectCollection<?>) run("read_image", Map.of("file", file.getPath(), "dpi", "144",
				"read_all_pages", "true"));
		assertEquals(2, pages.size());
		// At 144 dpi the width doubles: 72 points × 144 / 72 = 144 columns.
		assertEquals(144, mat(pages.get(1)).cols());
	}

	@Test
	void readsThePicturesOfPptxSlides() throws Exception {
		File file = dir.resolve("slides.pptx").toFile();
		try (XMLSlideShow show = new XMLSlideShow(); OutputStream out = new FileOutputStream(file)) {
			// Picture data is added to the package once and placed only on the second slide; the
			// first slide stays empty.
			XSLFPictureData picture = show.addPicture(png(), PictureData.PictureType.PNG);
			show.createSlide();
			show.createSlide().createPicture(picture);
			show.write(out);
		}
		IOObjectCollection<?> images = (IOObjectCollection<?>) run("read_image", Map.of("file", file.getPath()));
		// Only the one placed picture is returned; the empty first slide yields nothing.
		assertEquals(1, images.size());
		ImageIOObject image = (ImageIOObject) images.get(0);
		// The slide annotation counts from 1, so the picture on the second slide is "2", and the
		// file annotation holds only the file name.
		assertEquals(List.of(5, "2", "slides.pptx"), List.of(image.getImageMatrix().cols(), image.getAnnotations().get("slide"),
				image.getAnnotations().get("file")));
	}

	@Test
	void readsAnEmfPicture() throws Exception {
		File file = dir.resolve("picture.emf").toFile();
		// 108 bytes: an 88-byte header record followed by a 20-byte end-of-file record.
		ByteBuffer b = ByteBuffer.allocate(108).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(1).putInt(88); // EMR_HEADER
		b.putInt(0).putInt(0).putInt(95).putInt(47); // bounds in device units
		b.putInt(0).putInt(0).putInt(2540).putInt(1270); // frame in 0.01 mm: 1 x 0.5 inch = 72 x 36 points
		// The header's remaining fields, including the total size of 108 bytes and a record count
		// of 2 that match the buffer.
		b.putInt(0x464D4520).putInt(0x10000).putInt(108).putInt(2).putShort((short) 1).putShort((short) 0);
		b.putInt(0).putInt(0).putInt(0).putInt(96).putInt(96).putInt(25).putInt(25);
		b.putInt(14).putInt(20).putInt(0).putInt(16).putInt(20); // EMR_EOF
		Files.write(file.toPath(), b.array());
		Mat m = mat(run("read_image", Map.of("file", file.getPath())));
		// The size follows the bounds record (95 × 47), not the frame, which at 72 dpi would give
		// 72 × 36.
		assertEquals(List.of(47, 95), List.of(m.rows(), m.cols()));
	}

	@Test
	void writesToTheFileNameOrToAFileObject() throws Exception {
		ImageIOObject image = new ImageIOObject(new Mat(4, 6, CvType.CV_8UC3, new Scalar(0, 0, 0)));
		// Rectangle at x 1, y 1, 3 wide and 2 high, so its top-left corner falls on pixel (1, 1)
		// of the black image.
		RectangularRegion region = new RectangularRegion(new org.opencv.core.Rect(1, 1, 3, 2));
		region.setLineThickness(1);
		image.getRegions().add(region);
		File file = dir.resolve("out.png").toFile();
		runAll("write_image", Map.of("file_name", file.getPath()), 0, image);
		Mat written = Imgcodecs.imread(file.getPath());
		assertEquals(List.of(4, 6), List.of(written.rows(), written.cols()));
		// The drawn region outline turns pixel (1, 1) to {0, 0, 255} in BGR; everything else stays
		// black.
		assertArrayEquals(new double[] { 0, 0, 255 }, written.get(1, 1));
		// Writing the same file again with draw_regions off must leave pixel (1, 1) black.
		runAll("write_image", Map.of("file_name", file.getPath(), "draw_regions", "false"), 0, image);
		assertArrayEquals(new double[] { 0, 0, 0 }, Imgcodecs.imread(file.getPath()).get(1, 1));
		// Without a file name the written image comes back on the output port as a file object
		// named with the chosen file_type suffix.
		IOContainer out = runAll("write_image", Map.of("file_type", "png"), 1, image);
		File temp = ((SimpleFileObject) out.getElementAt(0)).getFile();
		assertTrue(temp.getName().endsWith(".png"));
		assertEquals(6, Imgcodecs.imread(temp.getPath()).cols());
	}

	@Test
	void writingIntoAMissingFolderIsAnError() {
		ImageIOObject image = new ImageIOObject(new Mat(4, 6, CvType.CV_8UC3, new Scalar(0, 0, 0)));
		// The missing "none" subfolder is not created; the write fails with a UserError.
		assertThrows(UserError.class, () -> runAll("write_image", Map.of("file_name", dir.resolve("none/out.png").toString()), 0, image));
	}

	@Test
	void readsEveryNthFrameOfAVideo() throws Exception {
		File file = dir.resolve("clip.avi").toFile();
		VideoWriter writer = new VideoWriter(file.getPath(), VideoWriter.fourcc('M', 'J', 'P', 'G'), 5, new Size(16, 8));
		// Fails early if the MJPG encoder is not available, instead of producing a confusing frame
		// count.
		assertTrue(writer.isOpened());
		for (int i = 0; i < 6; i++) {
			// Six frames of uniform gray 0, 40, 80, 120, 160, 200.
			writer.write(new Mat(8, 16, CvType.CV_8UC3, new Scalar(i * 40, i * 40, i * 40)));
		}
		writer.release();
		IOObjectCollection<?> frames = (IOObjectCollection<?>) run("read_video", Map.of("file_name", file.getPath(),
				"sample_frequency", "2"));
		// Sampling every second frame of six keeps frames 0, 2 and 4.
		assertEquals(3, frames.size());
		// The second sampled frame is frame 2, gray 80; the tolerance of 8 absorbs MJPG
		// compression error at the center pixel (4, 8).
		assertEquals(80, mat(frames.get(1)).get(4, 8)[0], 8);
	}

	@Test
	void readingAVideoLeavesNoHandleOnTheFile() throws Exception {
		Path file = dir.resolve("closed.avi");
		VideoWriter writer = new VideoWriter(file.toString(), VideoWriter.fourcc('M', 'J', 'P', 'G'), 5, new Size(16, 8));
		writer.write(new Mat(8, 16, CvType.CV_8UC3, new Scalar(0, 0, 0)));
		writer.release();
		run("read_video", Map.of("file_name", file.toString(), "sample_frequency", "1"));
		// each open file of this process is a link under /proc/self/fd
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Both sides are resolved to real paths so a symlinked temporary folder does not hide
			// a match; this check needs a Linux /proc.
			assertNotEquals(file.toRealPath().toString(), fd.getCanonicalPath());
		}
	}

	@Test
	void webcamOperatorsReportAMissingCamera() throws Exception {
		// With the default backend an unavailable device 57 surfaces as
		// UnsupportedOperationException, not a UserError.
		assertThrows(UnsupportedOperationException.class, () -> run("image_from_webcam", Map.of("device_id", "57")));
		UserError single = assertThrows(UserError.class, () -> run("image_from_webcam", Map.of("device_id", "57",
				"use_default_backend", "false", "backend", "Any")));
		assertEquals("image_processing.video_capture_unavailable", single.getErrorIdentifier());
		UserError loop = assertThrows(UserError.class, () -> runAll("process_image_from_webcam", Map.of("device_id", "57",
				"use_default_backend", "false", "backend", "Any", "show_video", "false"), 0));
		assertEquals("image_processing.video_capture_unavailable", loop.getErrorIdentifier());
		// An IP camera URL with nothing serving it also ends in a UserError.
		assertInstanceOf(UserError.class, assertThrows(UserError.class, () -> run("image_from_webcam", Map.of("use_ip_camera", "true",
				"url", "http://127.0.0.1:9/none.mjpg"))));
	}
}
