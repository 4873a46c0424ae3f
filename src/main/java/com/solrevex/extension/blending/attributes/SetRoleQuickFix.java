/*
 * Quick fix that offers to insert a SetRole operator in front of an input port so that a given
 * role can be assigned. createOperator reads the port's example-set metadata and asks the user to
 * pick one of its attribute names. It then sets the new operator's set_roles list to the single
 * pair of that name and the role. No operator is returned when the metadata is missing or the
 * dialog returns null.
 */
package com.solrevex.extension.blending.attributes;

import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.quickfix.OperatorInsertionQuickFix;
import com.solrevex.tools.OperatorService;

import java.util.Collections;

/**
 * QuickFix allowing to add a new {@link SetRole} operator to set the missing attribute. User is prompted to select the
 * attribute.
 */
public class SetRoleQuickFix extends OperatorInsertionQuickFix {

	private final InputPort inputPort;
	private final String role;

	/**
	 * creates a quick fix for a certain metadata error.
	 */
	public SetRoleQuickFix(InputPort inputPort, String role, String i18nKey, Object... i18nArgs) {
		super(i18nKey, i18nArgs, 10, inputPort);
		this.inputPort = inputPort;
		this.role = role;
	}

	@Override
	public Operator createOperator() throws OperatorCreationException {
		ExampleSetMetaData metaData = inputPort.getMetaDataAsOrNull(ExampleSetMetaData.class);
		// Without example-set metadata there are no attribute names to offer, so no operator is
		// inserted.
		if (metaData == null) {
			return null;
		}

		SetRole setRole = OperatorService.createOperator(SetRole.class);
		String[] allAttributeNames = metaData.getAllAttributes().stream().map(AttributeMetaData::getName)
				.toArray(String[]::new);
		if (allAttributeNames.length > 0) {
			// The dialog lists every attribute name from the metadata and preselects the first
			// one.
			String attributeName = SwingTools.showInputDialog("quickfix.set_role", allAttributeNames, allAttributeNames[0],
					role);
			if (attributeName != null) {
				setRole.setListParameter(SetRole.PARAMETER_SET_ROLES,
						Collections.singletonList(new String[]{attributeName, role}));
				return setRole;
			} else {
				return null;
			}
		} else {
			// With no attributes in the metadata, the operator is inserted with an empty role list
			// and passes the table through unchanged.
			return setRole;
		}
	}
}
