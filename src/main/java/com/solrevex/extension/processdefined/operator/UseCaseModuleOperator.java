/*
 * Extends a process-defined custom operator with one extra context port on each side. When the
 * inner process is built from its template, an Adjust Data to Schema step is inserted in front of
 * each data input named in the template's input-port schema map, fed by a retrieve of that port's
 * schema. These adjust operators are chained along the context path, from the first unconnected
 * inner source to the first unconnected inner sink. They are kept in inputPortSchemaMap so their
 * mapping parameters appear on this operator and the update button can run each one. Context data
 * and metadata are appended after the regular inputs, and the next extra result becomes the
 * context output.
 */
package com.solrevex.extension.processdefined.operator;

import com.solrevex.Process;
import com.solrevex.extension.datastructure.ioobjects.ProblemContextIOObject;
import com.solrevex.extension.datastructure.ioobjects.ProblemContextMetaData;
import com.solrevex.extension.datastructure.operator.data_module.AdjustDataToSchemaOperator;
import com.solrevex.extension.datastructure.problemcontext.ProblemContext;
import com.solrevex.extension.processdefined.util.CustomModuleUtils;
import com.solrevex.gui.tools.ProcessGUITools;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserSetupError;
import com.solrevex.operator.io.RepositorySource;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeLinkButton;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.XMLException;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A specialized version of {@link ProcessDefinedOperator} that maintains use case modules, i.e. custom operators with a context input and output port and adjust data to schema operators in the subprocess based on the
 * {@link com.solrevex.extension.datastructure.problemcontext.ProblemContext}.
 */
public class UseCaseModuleOperator extends ProcessDefinedOperator {

    /**
     * These ports are additional to those the template defines; modifyInputDataList reads the
     * input one and handleAdditionalOutput fills the output one.
     */
    private final InputPort contextInputPort = getInputPorts().createPort("context");
	private final OutputPort contextOutputPort = getOutputPorts().createPort("context");

    public static final String PARAMETER_BUTTON_UPDATE_PROCESS = "adjust_data_to_schema";
	public static final String I18N_KEY_UPDATE_PROCESS = "modules.update_subprocess";
	private static final String ADJUST_OPERATOR_DEFAULT_NAME = "Adjust Data to Schema";

	/**
	 * Maps each input port name to the adjust operator inserted for it, in template order, so
	 * parameters and updates visit ports in that order; no code in this class removes entries.
	 */
	private final Map<String, AdjustDataToSchemaOperator> inputPortSchemaMap = new LinkedHashMap<>();

	/**
	 * Runs every adjust operator's subprocess update. A UserSetupError from one of them is
	 * reported on this module and the loop continues with the next operator.
	 */
	private final ResourceAction action = new ResourceAction(I18N_KEY_UPDATE_PROCESS) {
		private static final long serialVersionUID = -3805803709908334291L;

		protected void loggedActionPerformed(final ActionEvent event) {

			UseCaseModuleOperator operator = UseCaseModuleOperator.this;
			for (Entry<String, AdjustDataToSchemaOperator> entry : inputPortSchemaMap.entrySet()) {
				try {
					entry.getValue().updateProcessAction();
				} catch (UserSetupError e) {
					// Moves the ProcessSetupError to this module operator
					ProcessSetupError adjustSetupError = e.getSetupError();
					// Keeps the original message, quick fixes and severity but makes this module's
					// port owner the owner, so the error shows on the visible operator rather than
					// on one inside the subprocess.
					ProcessSetupError moduleSetupError = new ProcessSetupError() {

						@Override
						public String getMessage() {
							return adjustSetupError.getMessage();
						}

						public PortOwner getOwner() {
							return operator.getPortOwner();
						}

						@Override
						public List<? extends QuickFix> getQuickFixes() {
							return adjustSetupError.getQuickFixes();
						}

						@Override
						public ProcessSetupError.Severity getSeverity() {
							return adjustSetupError.getSeverity();
						}
					};
					operator.addError(moduleSetupError);
					ProcessGUITools.displayProcessSetupError(moduleSetupError);
				}
			}

			// Metadata is transformed again once, after all updates, so the changed subprocess is
			// reflected on this operator's ports.
			customOperatorPorts.transformMetaData(operator.getProcess().getRootOperator());
		}
	};

    public UseCaseModuleOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * Adds {@link AdjustDataToSchemaOperator}s to the subprocess and remembers them in {@link #inputPortSchemaMap}.
     *
     * @param templateProcess the template process parsed from XML
     */
    @Override
	public Process modifyTemplateProcess(Process templateProcess) {
        ProcessRootOperator rootOperator = templateProcess.getRootOperator();
        ExecutionUnit innerProcess = rootOperator.getSubprocess(0);

        // With n connected inner sources, index n is taken as the context source; for example, two
        // connected data sources give index 2. The inner sink is chosen by the same rule.
        OutputPort lastContextPort = innerProcess.getInnerSources().
        		getPortByIndex(innerProcess.getInnerSources().getNumberOfConnectedPorts());
        InputPort innerContextSink = innerProcess.getInnerSinks().
        		getPortByIndex(innerProcess.getInnerSinks().getNumberOfConnectedPorts());

        AdjustDataToSchemaOperator adjustOperator = null;

        // Creates operators for "Adjust Data to Schema" for each input port
        for (Entry<String, String> entry : getCachedTemplate().getInputPortSchemaMap().entrySet()) {
        	try {
				// Each iteration inserts one adjust operator for one template input port. A
				// creation failure is only logged and that port is skipped, leaving its data path
				// and the context chain as they were.
				adjustOperator = OperatorService.createOperator(AdjustDataToSchemaOperator.class);

				// Renames and configures operators
				adjustOperator.rename(adjustOperator.getName() + "_" + entry.getKey());
				adjustOperator.setParameter("update_subprocess_on_run", String.valueOf(true));
				innerProcess.addOperator(adjustOperator);
				// The mapping is bound to this module under the key "mapping: <port>", the same
				// key getParameterTypes exposes, so the user edits it on the module itself.
				adjustOperator.registerMainMappingParameter(this, "mapping: " + entry.getKey());

				OutputPort innerSource = innerProcess.getInnerSources().getPortByName(entry.getKey());

				// Disconnects the inner source and stores the port it was connected to.
				InputPort targetPort = innerSource.disconnectAndGet(true);

				// Re-connects data flow: Inner source -> Adjust Data to Schema -> former target port
				innerSource.connectTo(adjustOperator.getInputPorts().getPortByName("example set"));
				adjustOperator.getOutputPorts().getPortByName("example set").connectTo(
						targetPort);

				innerSource.unlock();

				// The template's schema location is made relative and read by a retrieve operator
				// created for this plugin; its output feeds the adjust operator's schema input.
				String schemaLocation = CustomModuleUtils.makeRelative(entry.getValue());
				RepositorySource retrieveOperator =
						CustomModuleUtils.createCustomRetrieve(schemaLocation, plugin.getName());

				innerProcess.addOperator(retrieveOperator);
				retrieveOperator.getOutputPorts().getPortByName("output").connectTo(
						adjustOperator.getInputPorts().getPortByName("schema"));

				// Re-connects context: Source -> Adjust Data to Schema -> Sink
				lastContextPort.connectTo(
						adjustOperator.getInputPorts().getPortByName("context"));
				// lastContextPort moves to each new adjust operator's context output, so context
				// flows source, adjust 1, adjust 2 and on to the sink in map order. With no ports
				// in the map, the source connects straight to the sink.
				lastContextPort =
						adjustOperator.getOutputPorts().getPortByName("context");

				// Updates page
				fireUpdate(adjustOperator);

				// Adds to input port schema map
				inputPortSchemaMap.put(entry.getKey(), adjustOperator);

			} catch (OperatorCreationException e) {
				// The logger may be absent, in which case the failure is dropped silently.
				if (getLogger() != null) {
					getLogger().info("Exception during inner process update: " + e.getLocalizedMessage());
				}
			}
        }

        // Finally connects last operator to the inner sink to enable input / output flow
        lastContextPort.connectTo(innerContextSink);

        return templateProcess;
    }

    @Override
	public Process registerProcessFromCache(Process process) {
    	// The returned process is a clone that carries the original's macros. Adjust operators are
    	// found in it by ADJUST_OPERATOR_DEFAULT_NAME plus "_" plus the port key, which matches
    	// only if a newly created adjust operator's name equals that constant. Missing or
    	// differently typed operators are skipped and stay out of inputPortSchemaMap.
    	Process clone = process.clone();
    	clone.getContext().setMacros(process.getContext().getMacros());

        // Re-register references to sub-operators
        for (Entry<String, String> entry : getCachedTemplate().getInputPortSchemaMap().entrySet()) {
            Operator operator = clone.getOperator(ADJUST_OPERATOR_DEFAULT_NAME + "_" + entry.getKey());
            if (operator instanceof AdjustDataToSchemaOperator) {
                AdjustDataToSchemaOperator adjustOperator = (AdjustDataToSchemaOperator) operator;
                adjustOperator.registerMainMappingParameter(this, "mapping: " + entry.getKey());

                // Updates page
                fireUpdate(adjustOperator);

                // Adds to input port schema map
                inputPortSchemaMap.put(entry.getKey(), adjustOperator);
            }
        }
        return clone;
    }

	@Override
	public Process getProcessForOpenInnerProcess() throws XMLException, IOException, UndefinedParameterError {

		Process process;
		// Without a cached process, a fresh one is built from the template, which also registers
		// its adjust operators. Otherwise a clone of the cache is opened.
		if (getCachedProcess() == null) {
			process = modifyTemplateProcess(getCachedTemplate().getProcess());
		} else {
			process = getCachedProcess().clone();
		}

		for (Entry<String, String> entry : getCachedTemplate().getInputPortSchemaMap().entrySet()) {
			Operator operator = process.getOperator(ADJUST_OPERATOR_DEFAULT_NAME + "_" + entry.getKey());
			if (operator instanceof AdjustDataToSchemaOperator) {
				AdjustDataToSchemaOperator adjustOperator = (AdjustDataToSchemaOperator) operator;
				// In the opened process, each adjust operator copies the module's current value of
				// "mapping: <port>" into its own mapping and is bound back to itself, so it can be
				// edited on its own there.
				adjustOperator.setParameter("mapping", getParameterAsString("mapping: " + entry.getKey()));
				adjustOperator.registerMainMappingParameter(adjustOperator, "mapping");
				fireUpdate(adjustOperator);
			}
		}

		return process;
	}

	@Override
	public Process getProcessForMetaData() {
		// Metadata is computed on the cached process itself, not a clone, and may be null if
		// nothing is cached.
		return getCachedProcess();
	}

	@Override
    public Process preprocessAfterLoading(Process process) {
        return process;
    }

	@Override
	public boolean isArrangeProcessLayout() {
		return true;
	}

	@Override
	public int updateOptimalNumberOfPorts(int number, Process innerProcess, boolean isInput) {
		// With an inner process, the context port is left out of the count; for example 3 becomes
		// 2. A count of 0 stays 0, and a null process leaves any count unchanged.
		if (innerProcess != null && number > 0) {
			return number - 1;
		} else {
			return number;
		}
	}

	@Override
	public List<MetaData> modifyInputMetaDataList(List<MetaData> inputMetaData) {
		// Context metadata goes after all regular entries. Without ProblemContextMetaData on the
		// port, metadata for an empty ProblemContext is used, so the list always gains exactly one
		// element.
		MetaData metaData = contextInputPort.getMetaData();
		if (!(metaData instanceof ProblemContextMetaData)) {
			metaData = new ProblemContextMetaData(new ProblemContext());
		}
		inputMetaData.add(metaData);
		return inputMetaData;
	}

	@Override
	public IOContainer modifyInputDataList(IOContainer input) {
		// At run time a missing context becomes an empty ProblemContext, appended last to line up
		// with the context inner source.
		ProblemContextIOObject contextIOObject = contextInputPort.getDataAsOrNull(ProblemContextIOObject.class);
		if (contextIOObject == null) {
			contextIOObject = new ProblemContextIOObject(new ProblemContext());
		}
		input.append(contextIOObject);
		return input;
	}

	@Override
	public void handleAdditionalMetaDataOutput(Iterator<MetaData> resultIterator) {
		// Only one element after the regular results is read, taken as the context; any further
		// elements are left unread.
		if (resultIterator.hasNext()) {
			contextOutputPort.deliverMD(resultIterator.next());
		}
	}

	@Override
	public void handleAdditionalOutput(Iterator<IOObject> resultIterator) {
		if (resultIterator.hasNext()) {
			IOObject nextResult = resultIterator.next();
			if (nextResult != null) {
				// A non-null context is tagged with this module's name as its source; a null
				// result is still delivered.
				nextResult.setSource(getName());
			}
			contextOutputPort.deliver(nextResult);
		}
	}

	@Override
	public boolean loadProcessForParameters() {
		return true;
	}

    @Override
    public List<ParameterType> getParameterTypes() {
    	List<ParameterType> types = super.getParameterTypes();

		// Only adjust operators already in the map contribute. For example, the "mapping"
		// parameter of the operator for port "data" is listed as "mapping: data". Until a process
		// has been built or registered, only inherited parameters and the button appear.
		for (Entry<String, AdjustDataToSchemaOperator> entry : inputPortSchemaMap.entrySet()) {
			String portName = entry.getKey();
			AdjustDataToSchemaOperator operator = entry.getValue();

			List<ParameterType> parameterTypes = operator.getParameterTypes();
			for (ParameterType type : parameterTypes) {
				if (type.getKey().equals("open_data_assistant") || type.getKey().equals("mapping")) {
					type.setKey(type.getKey() + ": " + portName);
					types.add(type);
				}
			}
		}

		types.add(new ParameterTypeLinkButton(PARAMETER_BUTTON_UPDATE_PROCESS,
				"Update the subprocess by adding operators according to the context and data schema.", action));

        return types;
    }
}
