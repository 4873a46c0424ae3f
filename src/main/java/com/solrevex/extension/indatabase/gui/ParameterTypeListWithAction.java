package com.solrevex.extension.indatabase.gui;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.tools.XMLException;

import org.w3c.dom.Element;

/**
 * A {@link ParameterTypeList} that the {@link ListWithButtonValueCellEditor} also draws a button for with this {@link ResourceAction}. 
 */
public class ParameterTypeListWithAction extends ParameterTypeList {

	private static final long serialVersionUID = 9166060295984067502L;
	/**
	 * Null when built from XML or when passed null. ListWithButtonValueCellEditor calls getKey()
	 * on it unchecked, so it must be set for that editor.
	 */
	private ResourceAction action;

	/**
	 * Creates an empty ParameterType. The {@link ParameterType#setKey(String)} method must be
	 * called before it can be used.
	 * 
	 * @param element
	 */
	public ParameterTypeListWithAction(final Element element) throws XMLException {
		super(element);
	}

	/**
	 * Creates a new list parameter.
	 * 
	 * @param key The key for the parameter
	 * @param description The description for the parameter
	 * @param keyType The parameter type of the list keys
	 * @param valueType The parameter type of the list values
	 * @param expert Whether the parameter is expert-only
	 * @param action Optional - the resource action for the button
	 */
	public ParameterTypeListWithAction(String key, String description, ParameterType keyType, ParameterType valueType, boolean expert, ResourceAction action) {
		super(key, description, keyType, valueType, expert);
		this.action = action;
	}

	/**
	 * @return the resourceAction
	 */
	public ResourceAction getAction() {
		return action;
	}
}
