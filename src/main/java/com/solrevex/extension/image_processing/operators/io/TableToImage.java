/*
 * Turns numeric tables into an OpenCV image: one table or ExampleSet gives one matrix, and a
 * collection of one, three or four tables is combined channel by channel through ImageUtility.
 * doWork first passes the input to ori, then reduces each table to its regular columns. checkTable
 * rejects non-numeric or non-finite values and, for extra channels, any table whose width, height
 * or column labels differ from the first. collectionToIOTable converts the collection members in
 * order, so channel order follows collection order.
 */
package com.solrevex.extension.image_processing.operators.io;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Table;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.image_processing.ImageUtility;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;
import com.solrevex.tools.belt.BeltConversionTools;
import com.solrevex.tools.belt.BeltErrorTools;
import com.solrevex.tools.belt.BeltTools;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.opencv.core.Mat;

/**
 * Converts an {@link com.solrevex.adaption.belt.IOTable} to an {@link ImageIOObject}. It reads all columns of a table and converts them via {@link
 * ImageUtility#TableToMat} to an OpenCV {@link Mat}. In addition, they could get split up to RGB or RGBA.
 *
 * When having more than one table, one can pass these tables inside a {@link com.solrevex.operator.IOObjectCollection} to the table port.
 */
public class TableToImage extends Operator {
	InputPort exaInput = getInputPorts().createPort("exa");
	OutputPort imgOutput = getOutputPorts().createPort("img");

	OutputPort oriOutput = getOutputPorts().createPort("ori");
	public TableToImage(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(imgOutput, ImageIOObject.class);
		getTransformer().addPassThroughRule(exaInput, oriOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		IOObject object = exaInput.getData(IOObject.class);
		// The input goes to ori unchanged, before any conversion or check.
		oriOutput.deliver(object);
		Mat m = null;
		if(object instanceof IOTable || object instanceof ExampleSet) {
			// Fetches the input again as an IOTable rather than casting object, because object may
			// be an ExampleSet.
			Table table = exaInput.getData(IOTable.class).getTable();
			// Keeps only the columns BeltTools reports as regular, so special-role columns never
			// become pixel columns.
			table = table.columns(BeltTools.selectRegularColumns(table).labels());
			checkTable(table, null);
			m = ImageUtility.TableToMat(table);
		} else if (object instanceof IOObjectCollection) {
			IOObjectCollection collection = (IOObjectCollection)object;
			List<IOTable> tables = collectionToIOTable(collection);
			Table t1;
			Table t2;
			Table t3;
			Table t4;
			// The switch is on the collection size, so two tables or more than four end in the
			// channels_not_supported error carrying that count.
			switch (collection.size()) {
				case 1:
					t1 = tables.get(0).getTable();
					t1 = t1.columns(BeltTools.selectRegularColumns(t1).labels());
					checkTable(t1, null);
					m = ImageUtility.TableToMat(t1);
					break;
				case 3:
					t1 = tables.get(0).getTable();
					t2 = tables.get(1).getTable();
					t3 = tables.get(2).getTable();
					t1 = t1.columns(BeltTools.selectRegularColumns(t1).labels());
					t2 = t2.columns(BeltTools.selectRegularColumns(t2).labels());
					t3 = t3.columns(BeltTools.selectRegularColumns(t3).labels());

					checkTable(t1, null);
					// Every extra channel is compared against the first table, not the previous
					// one, so all channels must share its shape and labels.
					checkTable(t2, t1);
					checkTable(t3, t1);
					m = ImageUtility.TablesToMat(t1, t2, t3);
					break;
				case 4:
					t1 = tables.get(0).getTable();
					t2 = tables.get(1).getTable();
					t3 = tables.get(2).getTable();
					t4 = tables.get(3).getTable();
					t1 = t1.columns(BeltTools.selectRegularColumns(t1).labels());
					t2 = t2.columns(BeltTools.selectRegularColumns(t2).labels());
					t3 = t3.columns(BeltTools.selectRegularColumns(t3).labels());
					t4 = t4.columns(BeltTools.selectRegularColumns(t4).labels());
					checkTable(t1, null);
					checkTable(t2, t1);
					checkTable(t3, t1);
					checkTable(t4, t1);
					m = ImageUtility.TablesToMat(t1, t2, t3, t4);
					break;
				default:
					throw new UserError(this, "image_processing.channels_not_supported", Integer.toString(collection.size()));
			}
		} else {
			throw new UserError(this, 156, "unknown", "exa", "ExampleSet or Collection");
		}
		// m is set on every path that reaches this line, since every other branch throws.
		imgOutput.deliver(new ImageIOObject(m));
	}

	private void checkTable(Table t, @Nullable Table reference) throws OperatorException {
		BeltErrorTools.onlyNumeric(t, "", this);
		BeltErrorTools.onlyFiniteValues(t, false, "Table to Image", new SequentialContext(), this);
		if (reference != null) {
			checkIfEqual(t, reference);
		}
	}

	/**
	 * Width and height are compared first so the label loop can index both tables up to
	 * t1.width(); for example, a 10-column table against a 9-column one stops at the width check.
	 */
	private void checkIfEqual(Table t1, Table t2) throws OperatorException {
		if (t1.width() != t2.width()) {
			throw new UserError(this, "image_processing.different_table_size", "Width of the tables is different");
		}

		if (t1.height() != t2.height()) {
			throw new UserError(this, "image_processing.different_table_size", "Height of the tables is different");
		}

		for (int i = 0; i < t1.width(); i++) {
			if (!t1.label(i).equals(t2.label(i))) {
				throw new UserError(this, "image_processing.schema_different", t1.label(i), i, t2.label(i));
			}
		}
	}

	/**
	 * Builds the list in the collection's iteration order: IOTable members are kept as they are,
	 * ExampleSets are converted in a sequential context, and any other member type ends in a
	 * UserError.
	 */
	private List<IOTable> collectionToIOTable(IOObjectCollection col) throws UserError {
		ArrayList<IOTable> tableArrayList = new ArrayList<>(col.size());
		SequentialConcurrencyContext context = new SequentialConcurrencyContext();
		for (Object object : col.getObjects()) {
			if (object instanceof IOTable) {
				tableArrayList.add((IOTable) object);
			} else if (object instanceof ExampleSet) {
				tableArrayList.add(BeltConversionTools.asIOTableOrNull((IOObject) object, context));
			} else {
				throw new UserError(this, 156, "unknown", "exa", "ExampleSet or Collection");

			}
		}
		return tableArrayList;
	}
}
