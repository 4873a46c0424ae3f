/*
 * Holds the results of a trained Keras model: its file, a text summary, a graph image, one weight
 * matrix per layer and the training history. Each setter except setFile takes the path of a
 * temporary file or folder written elsewhere. It reads the content into memory and deletes the
 * file once reading succeeds. Weight and history CSVs become ExampleSets of real-valued
 * attributes, with unparseable entries stored as NaN, which counts as missing. toString returns
 * the summary text.
 */
package com.solrevex.extension.keras.ioobject;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.nio.file.BufferedFileObject;
import com.solrevex.report.Reportable;
import com.solrevex.tools.Ontology;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class KerasModelIOObject extends ResultObjectAdapter implements Reportable {

	private static final long serialVersionUID = -2429070890699448137L;
	private static final Logger LOGGER = Logger.getLogger(KerasModelIOObject.class.getName());

	private BufferedFileObject file;
	private String modelSummary;
	/**
	 * Transient, so the image is not serialized and is null on a deserialized copy.
	 */
	private transient Image graph;
	private IOObjectCollection<ExampleSet> weightsList;
	private ExampleSet trainingHistory;

	public BufferedFileObject getFile() {
		return file;
	}

	public void setFile(BufferedFileObject file) {
		this.file = file;
	}

	public String getModelSummary() {
		return modelSummary;
	}

	public void setModelSummary(String pathToModelSummary) {
		File f = new File(pathToModelSummary);
		try {
			Scanner scanner = new Scanner(f);
			// The delimiter \A matches only at the start of input, so next() returns the whole
			// file as one string.
			this.modelSummary = scanner.useDelimiter("\\A").next();
			scanner.close();
			f.delete();

		} catch (FileNotFoundException e) {
			// On a missing file the summary becomes empty, and there is nothing to delete.
			this.modelSummary = "";
			e.printStackTrace();
		}
	}

	public Image getGraph() {
		return graph;
	}

	public void setGraph(String pathToGraph) {
		File f = new File(pathToGraph);
		try {
			// ImageIO.read also returns null without throwing when no reader supports the file's
			// format.
			this.graph = ImageIO.read(new File(pathToGraph));
			f.delete();
		} catch (IOException e) {
			this.graph = null;
			e.printStackTrace();
		}
	}

	public IOObjectCollection<ExampleSet> getWeights() {
		return weightsList;
	}

	public void setWeights(String pathToWeightsFolder) {
		weightsList = new IOObjectCollection<>();
		File weightsFolder = new File(pathToWeightsFolder);

		// Each file in the folder becomes one ExampleSet whose source is the file name without
		// .csv, e.g. dense_1.csv gives dense_1.
		for (final File fileEntry : weightsFolder.listFiles()) {
			List<List<String>> lines = new ArrayList<>();
			try {
				Scanner inputStream = new Scanner(fileEntry);
				while (inputStream.hasNext()) {
					// Scanner.next splits on whitespace, so each whitespace-free token is taken as
					// one row of comma-separated values.
					String line = inputStream.next();

					String[] values = line.split(",");
					lines.add(Arrays.asList(values));
				}
				inputStream.close();
				String layerName = fileEntry.getName().replaceAll("\\.csv$", "");
				fileEntry.delete();

				// the first line gives the number of columns
				int noColumns = lines.get(0).size();
				Attribute[] attributes = new Attribute[noColumns];
				for (int i = 0; i < attributes.length; i++) {

					// Attributes are created without explicit names.
					attributes[i] = AttributeFactory.createAttribute(Ontology.REAL);
				}

				// create the exampleset
				ExampleSetBuilder builder = ExampleSets.from(attributes);

				// add all rows as data rows
				int noRows = lines.size();

				builder.withExpectedSize(noRows);
				for (List<String> row : lines) {
					// A row shorter than the first keeps 0.0 in its remaining columns.
					double[] rowDouble = new double[noColumns];
					int i = 0;
					for (String entry : row) {
						try {
							rowDouble[i] = Double.parseDouble(entry);
						} catch (NumberFormatException e) {
							// Python writes a weight that is not a number as nan; it is kept as missing.
							rowDouble[i] = Double.NaN;
						}
						i++;
					}
					builder.addRow(rowDouble);
				}

				ExampleSet matrix = builder.build();
				matrix.setSource(layerName);

				weightsList.add(matrix);
				// File.delete on a directory succeeds only once it is empty, so this takes effect
				// after the folder's last file has been read and deleted.
				weightsFolder.delete();

			} catch (FileNotFoundException e) {
				// A file that cannot be opened is skipped, left on disk, and adds no matrix.
				e.printStackTrace();
			}
		}

	}

	public ExampleSet getTrainingHistory() {
		return trainingHistory;
	}

	public void setTrainingHistory(String pathToTrainingHistory) {
		File trainingHistoryCSV = new File(pathToTrainingHistory);
		List<List<String>> lines = new ArrayList<>();
		try {
			Scanner inputStream = new Scanner(trainingHistoryCSV);
			while (inputStream.hasNext()) {
				String line = inputStream.next();

				String[] values = line.split(",");
				lines.add(Arrays.asList(values));
			}
			inputStream.close();
			trainingHistoryCSV.delete();

			// extract the attributes from the first line
			int noColumns = lines.get(0).size();
			Attribute[] attributes = new Attribute[noColumns];
			for (int i = 0; i < attributes.length; i++) {
				// Header cells become attribute names, e.g. a header loss,val_loss gives two
				// attributes with those names.
				attributes[i] = AttributeFactory.createAttribute(lines.get(0).get(i), Ontology.REAL);
			}

			// create the exampleset
			ExampleSetBuilder builder = ExampleSets.from(attributes);

			// Add remaining rows as data rows
			// Minus 1 since the first line is the header
			int noRows = lines.size();
			// With a header and 10 data lines, lines.size() is 11 and 10 rows are expected.
			builder.withExpectedSize(noRows - 1);
			for (List<String> row : lines.subList(1, noRows)) {
				double[] rowDouble = new double[noColumns];
				int i = 0;
				for (String entry : row) {
					try {
						rowDouble[i] = Double.parseDouble(entry);
					} catch (NumberFormatException e) {
						// Unparseable value is kept as missing.
						LOGGER.warning("Unparseable training history value: " + entry);
						rowDouble[i] = Double.NaN;
					}
					i++;
				}
				builder.addRow(rowDouble);
			}

			ExampleSet matrix = builder.build();
			matrix.setSource("Training history");
			this.trainingHistory = matrix;
		} catch (FileNotFoundException e) {
			// Without the file there is no history, and the getter returns null.
			this.trainingHistory = null;
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return getModelSummary();
	}

}
