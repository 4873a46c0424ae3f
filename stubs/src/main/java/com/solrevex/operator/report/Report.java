// Stand-in for the SolreVex Studio core: the Report operator: appends an object to a report opened earlier in the run, through its renderer.
package com.solrevex.operator.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.report.Readable;
import com.solrevex.report.Renderable;
import com.solrevex.report.ReportException;
import com.solrevex.report.ReportStream;
import com.solrevex.report.Reportable;
import com.solrevex.report.Tableable;

public class Report extends Operator {

	public static final String PARAMETER_REPORT_NAME = "report_name";
	public static final String PARAMETER_REPORT_ITEM_HEADER = "report_item_header";
	public static final String PARAMETER_WIDTH = "width";
	public static final String PARAMETER_HEIGHT = "height";

	private final InputPort input = getInputPorts().createPort("reportable in");
	private final OutputPort output = getOutputPorts().createPort("reportable out");

	public Report(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(input, output);
	}

	/** Appends what the object's first renderer reports (an example set as its table where none does). */
	@Override
	public void doWork() throws OperatorException {
		IOObject object = input.getData(IOObject.class);
		ReportStream stream = getProcess().getReportStream(getParameterAsString(PARAMETER_REPORT_NAME));
		if (stream == null) {
			throw new UserError(this, "report.not_open", getParameterAsString(PARAMETER_REPORT_NAME));
		}
		Reportable reportable = null;
		for (Renderer renderer : RendererService.getRenderers(object)) {
			reportable = renderer.createReportable(object, new IOContainer(object), getParameterAsInt(PARAMETER_WIDTH),
					getParameterAsInt(PARAMETER_HEIGHT));
			if (reportable != null) {
				break;
			}
		}
		if (reportable == null && object instanceof ExampleSet) {
			reportable = new ExampleSetTable((ExampleSet) object);
		}
		String header = getParameterAsString(PARAMETER_REPORT_ITEM_HEADER);
		try {
			if (reportable instanceof Tableable) {
				stream.append(header, (Tableable) reportable);
			} else if (reportable instanceof Renderable) {
				stream.append(header, (Renderable) reportable, getParameterAsInt(PARAMETER_WIDTH), getParameterAsInt(PARAMETER_HEIGHT));
			} else if (reportable instanceof Readable) {
				stream.append(header, (Readable) reportable);
			} else {
				throw new UserError(this, "report.not_reportable", object.getClass().getSimpleName());
			}
		} catch (ReportException e) {
			throw new UserError(this, e, "report.failed", e.getMessage());
		}
		output.deliver(object);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_REPORT_NAME, "The name of the report opened earlier in the process.", false));
		types.add(new ParameterTypeString(PARAMETER_REPORT_ITEM_HEADER, "The header of the item in the report.", true));
		types.add(new ParameterTypeInt(PARAMETER_WIDTH, "The width a picture is drawn at.", 1, Integer.MAX_VALUE, 800));
		types.add(new ParameterTypeInt(PARAMETER_HEIGHT, "The height a picture is drawn at.", 1, Integer.MAX_VALUE, 600));
		return types;
	}

	/** The data view of an example set: a header line of attribute names (special ones too), then its rows. */
	private static final class ExampleSetTable implements Tableable {

		private final ExampleSet exampleSet;
		private final List<Attribute> attributes = new ArrayList<>();

		ExampleSetTable(ExampleSet exampleSet) {
			this.exampleSet = exampleSet;
			for (Iterator<Attribute> all = exampleSet.getAttributes().allAttributes(); all.hasNext();) {
				attributes.add(all.next());
			}
		}

		@Override
		public void prepareReporting() {}

		@Override
		public void finishReporting() {}

		@Override
		public boolean isFirstLineHeader() {
			return false;
		}

		@Override
		public boolean isFirstColumnHeader() {
			return false;
		}

		@Override
		public int getRowNumber() {
			return exampleSet.size();
		}

		@Override
		public int getColumnNumber() {
			return attributes.size();
		}

		@Override
		public String getColumnName(int columnIndex) {
			return attributes.get(columnIndex).getName();
		}

		@Override
		public String getCell(int row, int column) {
			return exampleSet.getExample(row).getValueAsString(attributes.get(column));
		}
	}
}
