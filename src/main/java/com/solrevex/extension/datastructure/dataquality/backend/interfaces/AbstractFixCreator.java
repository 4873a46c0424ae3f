package com.solrevex.extension.datastructure.dataquality.backend.interfaces;

import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.helper.IdAttributeInfoContainer;
import com.google.gson.Gson;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorService;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.IdTagging;
import com.solrevex.operator.preprocessing.filter.ChangeAttributeName;
import com.solrevex.operator.preprocessing.filter.ChangeAttributeRole;
import com.solrevex.operator.preprocessing.filter.attributes.AttributeFilter;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterTypeList;
import org.apache.commons.math3.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The helpers fixes build their operators with. Rows are addressed by an attribute {@code id} holding their 1-based
 * position, which the preparing step adds (moving a present id role and attribute named id aside) and the
 * post-processing step takes away again.
 */
public abstract class AbstractFixCreator<C extends FixConfigurationDto> implements FixCreator<C> {

	public static final String ID_ATTRIBUTE_NAME = "id";

	@Override
	public String getResultInfos() {
		Map<String, Object> infos = new LinkedHashMap<>();
		infos.put("key", getKey());
		infos.put("name", getName());
		infos.put("description", getDescription());
		infos.put("configuration", getConfigurationDto());
		return new Gson().toJson(infos);
	}

	/** An operator of the class over the named attributes (or all others, inverted). */
	protected static <O extends Operator> O createSubsetOperator(Class<O> operatorClass, Collection<String> attributeNames,
			boolean invert, boolean includeSpecial) throws OperatorCreationException {
		O operator = OperatorService.createOperator(operatorClass);
		operator.setParameter(AttributeSubsetSelector.PARAMETER_FILTER_TYPE, AttributeSubsetSelector.CONDITION_NAMES[2]);
		operator.setParameter(AttributeSubsetSelector.PARAMETER_ATTRIBUTES, String.join("|", attributeNames));
		operator.setParameter(AttributeSubsetSelector.PARAMETER_INVERT_SELECTION, String.valueOf(invert));
		operator.setParameter(AttributeSubsetSelector.PARAMETER_INCLUDE_SPECIAL_ATTRIBUTES, String.valueOf(includeSpecial));
		return operator;
	}

	/**
	 * Sets the pairs: the first into the two single parameters where both are given, the (others) into the list
	 * parameter.
	 */
	protected static void setParameterList(Operator operator, List<Pair<String, String>> pairs, String firstParam,
			String secondParam, String listParam) {
		List<String[]> list = new ArrayList<>();
		boolean first = firstParam != null && secondParam != null;
		for (Pair<String, String> pair : pairs) {
			if (first) {
				operator.setParameter(firstParam, pair.getFirst());
				operator.setParameter(secondParam, pair.getSecond());
				first = false;
			} else {
				list.add(new String[]{pair.getFirst(), pair.getSecond()});
			}
		}
		if (!list.isEmpty()) {
			operator.setParameter(listParam, ParameterTypeList.transformList2String(list));
		}
	}

	/** Adds an example set processing operator after the port; returns its example set output. */
	protected static OutputPort addSingleProcessingOperator(ExecutionUnit process, Operator operator,
			OutputPort previousOutputPort) {
		return addSingleOperator(process, operator, previousOutputPort, "example set input", "example set output");
	}

	/** Adds the operator, connects the port (if any) to its input of that name; returns its output of that name. */
	protected static OutputPort addSingleOperator(ExecutionUnit process, Operator operator, OutputPort previousOutputPort,
			String inputName, String outputName) {
		process.addOperator(operator);
		if (previousOutputPort != null) {
			previousOutputPort.connectTo(operator.getInputPorts().getPortByName(inputName));
		}
		return operator.getOutputPorts().getPortByName(outputName);
	}

	/** Moves a present id role and attribute named id aside and adds the attribute id of row positions. */
	protected static OutputPort addPreparingIDAttributeOperators(ExecutionUnit process, OutputPort previousOutputPort,
			IdAttributeInfoContainer container) throws OperatorCreationException {
		if (container.isAttWithIDRole()) {
			Operator role = OperatorService.createOperator(ChangeAttributeRole.class);
			role.setParameter(ChangeAttributeRole.PARAMETER_NAME, container.getAttNameWithIDRole());
			role.setParameter(ChangeAttributeRole.PARAMETER_TARGET_ROLE, "regular");
			previousOutputPort = addSingleProcessingOperator(process, role, previousOutputPort);
		}
		if (container.isAttWithIDName()) {
			Operator rename = OperatorService.createOperator(ChangeAttributeName.class);
			rename.setParameter(ChangeAttributeName.PARAMETER_OLD_NAME, ID_ATTRIBUTE_NAME);
			rename.setParameter(ChangeAttributeName.PARAMETER_NEW_NAME, container.getHelperAttName());
			previousOutputPort = addSingleProcessingOperator(process, rename, previousOutputPort);
		}
		return addSingleProcessingOperator(process, OperatorService.createOperator(IdTagging.class), previousOutputPort);
	}

	/** Removes the id of row positions and the other named attributes, and restores what the preparing step moved. */
	protected static OutputPort addPostProcessingIDAttributeOperators(ExecutionUnit process, OutputPort previousOutputPort,
			IdAttributeInfoContainer container, List<String> removeAttributeNames) throws OperatorCreationException {
		List<String> remove = new ArrayList<>(removeAttributeNames);
		remove.add(ID_ATTRIBUTE_NAME);
		previousOutputPort = addSingleProcessingOperator(process,
				createSubsetOperator(AttributeFilter.class, remove, true, true), previousOutputPort);
		if (container.isAttWithIDName()) {
			Operator rename = OperatorService.createOperator(ChangeAttributeName.class);
			rename.setParameter(ChangeAttributeName.PARAMETER_OLD_NAME, container.getHelperAttName());
			rename.setParameter(ChangeAttributeName.PARAMETER_NEW_NAME, ID_ATTRIBUTE_NAME);
			previousOutputPort = addSingleProcessingOperator(process, rename, previousOutputPort);
		}
		if (container.isAttWithIDRole()) {
			Operator role = OperatorService.createOperator(ChangeAttributeRole.class);
			role.setParameter(ChangeAttributeRole.PARAMETER_NAME, container.getAttNameWithIDRole());
			role.setParameter(ChangeAttributeRole.PARAMETER_TARGET_ROLE, "id");
			previousOutputPort = addSingleProcessingOperator(process, role, previousOutputPort);
		}
		return previousOutputPort;
	}
}
