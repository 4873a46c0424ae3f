/*
 * Tests loading OpenCV neural network models, detecting objects with them, and storing images and
 * models as JSON repository entries. Tiny model files are built in the shared temporary folder: a
 * darknet config with hand-written weights, and a binary Torch file. A two-row class table maps
 * ids to names. Tests load models through load_model_from_disk and run detect_objects. They
 * round-trip objects through handler entries in a BasicFolder. Both storing tests use the same
 * repository folder under distinct entry names.
 */
package com.solrevex.extension.image_processing;

import static com.solrevex.extension.image_processing.ImageProcessingTest.runAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.CvType;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.extension.Launcher;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.extension.image_processing.ioobject.image.CircularRegion;
import com.solrevex.extension.image_processing.ioobject.image.JsonImageIOObjectEntry;
import com.solrevex.extension.image_processing.ioobject.image.JsonStorableImageIOObjectHandler;
import com.solrevex.extension.image_processing.ioobject.image.RectangularRegion;
import com.solrevex.extension.image_processing.ioobject.image.imageresults.KeyPointResult;
import com.solrevex.extension.image_processing.ioobject.model.JsonOpenCVImageIOModelHandler;
import com.solrevex.extension.image_processing.ioobject.model.JsonOpenCVImageIOModelObjectEntry;
import com.solrevex.extension.image_processing.ioobject.model.OpenCVImageIOModel;
import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.operator.IOContainer;

/** Loading object detection models, detecting objects and storing images and models as JSON. */
class ImageModelTest {

	/**
	 * Shared by all tests, so darknetFiles rewrites the same two files each time it is called.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/** A YOLO-style darknet config: a 1x1 convolution to (5 + 2 classes) values per cell of a 4x4 grid, then a yolo layer. */
	static final String CFG = "[net]\nwidth=4\nheight=4\nchannels=3\n\n[convolutional]\nfilters=7\nsize=1\nstride=1\npad=0\n"
			+ "activation=linear\n\n[yolo]\nmask=0\nanchors=2,2\nclasses=2\nnum=1\n";

	/** Weights: all zero except the biases, which make every cell a confident class-0 object. */
	static byte[] weights() {
		// 12 bytes of ints plus an 8-byte value form the header, then 7 biases and 21 weights (7
		// filters × 3 channels × a 1 × 1 kernel) as floats.
		ByteBuffer b = ByteBuffer.allocate(4 * 3 + 8 + 4 * (7 + 21)).order(ByteOrder.LITTLE_ENDIAN);
		// Header values are written before the layer data, in the order the buffer is read back.
		b.putInt(0).putInt(2).putInt(0).putLong(0);
		// Seven values per cell: x, y, w, h zero, then objectness 5, class 0 at 5 and class 1 at
		// -5. The logistic of 5 is about 0.993, so every cell is a confident class 0. The 21
		// weights are left at the buffer's zeros, so each output equals its bias.
		for (float bias : new float[] { 0, 0, 0, 0, 5, 5, -5 }) {
			b.putFloat(bias);
		}
		return b.array();
	}

	static File[] darknetFiles() throws Exception {
		File cfg = dir.resolve("tiny.cfg").toFile();
		File weights = dir.resolve("tiny.weights").toFile();
		Files.writeString(cfg.toPath(), CFG, StandardCharsets.UTF_8);
		Files.write(weights.toPath(), weights());
		return new File[] { cfg, weights };
	}

	/**
	 * Row i has id i and name "cat" for 0, "dog" for 1, so class id 1 resolves to "dog"; the real
	 * column x is extra.
	 */
	static IOTable classes() {
		return new IOTable(Builders.newTableBuilder(2).addNominal("name", i -> i == 0 ? "cat" : "dog").addReal("x", i -> 0)
				.addInt53Bit("id", i -> i).build(new SequentialContext()));
	}

	@Test
	void loadsADarknetModelAndDetectsObjects() throws Exception {
		File[] files = darknetFiles();
		OpenCVImageIOModel model = (OpenCVImageIOModel) runAll("load_model_from_disk", Map.of("file_type", "DARKNET",
				"darknet_config", files[0].getPath(), "darknet_weights", files[1].getPath(), "width", "4", "height", "4",
				"id_attribute", "id", "name_attribute", "name"), 1, classes()).getElementAt(0);
		// Width and height come from the parameters, and class names from the id and name columns
		// of the class table.
		assertEquals(List.of(4, 4, "dog"), List.of(model.getWidth(), model.getHeight(), model.getClassName(1)));
		// An 8 × 8 image, larger than the 4 × 4 network input.
		ImageIOObject image = new ImageIOObject(new Mat(8, 8, CvType.CV_8UC3, new Scalar(100, 100, 100)));
		IOContainer out = runAll("detect_objects", Map.of("max_boxes", "5"), 2, model, image);
		Table boxes = ((IOTable) out.getElementAt(1)).getTable();
		// One detection per cell of the 4 × 4 grid gives 16 rows.
		assertEquals(16, boxes.height());
		assertEquals("cat", boxes.column("ClassName").getObject(0));
		assertTrue(boxes.column("Confidence").getNumeric(0) > 0.9);
		// max_boxes caps the regions drawn on the image at 5, while the table still lists all 16
		// detections.
		assertEquals(5, ((ImageIOObject) out.getElementAt(0)).getRegions().size());
	}

	/** A binary Torch7 file holding one nn.ReLU module. */
	static File torchFile() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.nativeOrder());
		// Native byte order; each string is preceded by its byte length, 3 for the version and 7
		// for the class name.
		b.putInt(4).putInt(1).putInt(3).put("V 1".getBytes(StandardCharsets.US_ASCII)).putInt(7)
				.put("nn.ReLU".getBytes(StandardCharsets.US_ASCII)).putInt(3).putInt(2).putInt(0);
		File file = dir.resolve("relu.t7").toFile();
		// Keeps only the 38 bytes written (5 ints + 3 + 4 + 7 + 3 ints... i.e. 12 + 3 + 4 + 7 +
		// 12), dropping the unused tail of the 64-byte buffer.
		Files.write(file.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
		return file;
	}

	@Test
	void torchModelIsStoredAndRebuiltAsTorch() throws Exception {
		// define_size is off, so no input width and height are given for this model.
		OpenCVImageIOModel model = (OpenCVImageIOModel) runAll("load_model_from_disk", Map.of("file_type", "Torch",
				"torch_file", torchFile().getPath(), "is_binary", "true", "define_size", "false"), 1).getElementAt(0);
		assertNotNull(model.getNet());
		JsonOpenCVImageIOModelObjectEntry entry = (JsonOpenCVImageIOModelObjectEntry) JsonOpenCVImageIOModelHandler.INSTANCE
				.createEntry("relu", new BasicFolder(dir.resolve("repository").toFile()));
		entry.storeData(model);
		OpenCVImageIOModel back = entry.retrieveData();
		// The rebuilt network has a single layer, the ReLU module, showing it was rebuilt from
		// Torch data.
		assertEquals(1, back.getNet().getLayerNames().size());
	}

	@Test
	void storesAndReadsImagesAndModelsAsJson() throws Exception {
		BasicFolder folder = new BasicFolder(dir.resolve("repository").toFile());
		ImageIOObject image = new ImageIOObject(new Mat(3, 4, CvType.CV_8UC3, new Scalar(1, 2, 3)));
		// Class id 2, description "dog", confidence 0.5 and a 2 × 1 rectangle at (1, 1).
		image.getRegions().add(new RectangularRegion(2, "dog", 0.5f, new Rect(1, 1, 2, 1)));
		image.getRegions().add(new CircularRegion(new Point(2, 2), 1));
		image.getImageResults().add(new KeyPointResult(new MatOfKeyPoint(new KeyPoint(1, 1, 2))));
		JsonImageIOObjectEntry imageEntry = (JsonImageIOObjectEntry) JsonStorableImageIOObjectHandler.INSTANCE.createEntry("picture", folder);
		imageEntry.storeData(image);
		// The image entry is stored as a .rmimage file named after the entry.
		assertTrue(new File(folder.getDirectory(), "picture.rmimage").isFile());
		ImageIOObject back = imageEntry.retrieveData();
		// Pixel (2, 3) is the bottom-right corner of the 3 × 4 image and must keep its value (1,
		// 2, 3).
		assertArrayEquals(new double[] { 1, 2, 3 }, back.getImageMatrix().get(2, 3));
		assertEquals(List.of("dog", 2), List.of(back.getRegions().get(0).getDescription(), back.getRegions().get(0).getClassId()));
		assertInstanceOf(CircularRegion.class, back.getRegions().get(1));
		assertEquals(1, ((KeyPointResult) back.getImageResults().get(0)).getKeyPoints().length);
		// The restored image carries its matrix type as metadata.
		assertEquals("CV_8UC3", back.getMetaDataObject("type"));

		// Same darknet model as in loadsADarknetModelAndDetectsObjects, loaded again so it can be
		// stored in this folder.
		File[] files = darknetFiles();
		OpenCVImageIOModel model = (OpenCVImageIOModel) runAll("load_model_from_disk", Map.of("file_type", "DARKNET",
				"darknet_config", files[0].getPath(), "darknet_weights", files[1].getPath(), "width", "4", "height", "4",
				"id_attribute", "id", "name_attribute", "name"), 1, classes()).getElementAt(0);
		JsonOpenCVImageIOModelObjectEntry modelEntry = (JsonOpenCVImageIOModelObjectEntry) JsonOpenCVImageIOModelHandler.INSTANCE
				.createEntry("tiny", folder);
		modelEntry.storeData(model);
		OpenCVImageIOModel stored = modelEntry.retrieveData();
		assertEquals(List.of(4, "dog"), List.of(stored.getWidth(), stored.getClassName(1)));
		// Detection runs on the restored model, so class names and network survive storage; the
		// image already holds regions from above.
		Table boxes = ((IOTable) runAll("detect_objects", Map.of(), 2, stored, image).getElementAt(1)).getTable();
		assertEquals("cat", boxes.column("ClassName").getObject(0));
	}
}
