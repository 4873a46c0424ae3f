// Stand-in for the SolreVex Studio core: the registry of the editors that property panels use for parameter types.
package com.solrevex.gui.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.parameter.ParameterType;

public final class PropertyPanel {

	private static final Map<Class<? extends ParameterType>, Class<? extends PropertyValueCellEditor>> EDITORS =
			new ConcurrentHashMap<>();

	private java.util.List<com.solrevex.operator.Operator> selection = java.util.List.of();

	/** A panel showing the parameters of the selected operators (the main window's; it draws nothing here). */
	public PropertyPanel() {}

	public void setSelection(java.util.List<com.solrevex.operator.Operator> selection) {
		this.selection = java.util.List.copyOf(selection);
	}

	/** Builds the editors of the selected operators' parameters again (after their types changed); none are drawn here. */
	public void setupComponents() {
		selection.forEach(com.solrevex.operator.Operator::getParameterTypes);
	}

	/** Property panels edit values of the parameter type with the editor class (constructed with the type). */
	public static void registerPropertyValueCellEditor(Class<? extends ParameterType> typeClass,
			Class<? extends PropertyValueCellEditor> editorClass) {
		EDITORS.put(typeClass, editorClass);
	}

	/** A new editor for the type, of the class registered for its class or nearest superclass, or null if none. */
	public static PropertyValueCellEditor createPropertyValueCellEditor(ParameterType type) {
		for (Class<?> c = type.getClass(); ParameterType.class.isAssignableFrom(c); c = c.getSuperclass()) {
			Class<? extends PropertyValueCellEditor> editorClass = EDITORS.get(c);
			if (editorClass != null) {
				try {
					return editorClass.getConstructor(c.asSubclass(ParameterType.class)).newInstance(type);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create " + editorClass.getName() + " for " + type.getKey(), e);
				}
			}
		}
		return null;
	}

	/** The editor registered for the type's class (or nearest superclass), made with the type; null if none. */
	public static PropertyValueCellEditor instantiateValueCellEditor(ParameterType type) {
		return createPropertyValueCellEditor(type);
	}

	/** The editor registered for the type, told the operator whose parameter it edits (where there is one). */
	public static PropertyValueCellEditor instantiateValueCellEditor(ParameterType type, com.solrevex.operator.Operator operator) {
		PropertyValueCellEditor editor = createPropertyValueCellEditor(type);
		if (editor != null && operator != null) {
			editor.setOperator(operator);
		}
		return editor;
	}
}
