// Stand-in for the SolreVex Studio core: the parameter table's editors per parameter type (no parameter table is shown).
package com.solrevex.gui.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.solrevex.gui.properties.celleditors.value.PropertyValueCellEditor;
import com.solrevex.parameter.ParameterType;

public class PropertyPanel {

	private static final Map<Class<? extends ParameterType>, Class<? extends PropertyValueCellEditor>> EDITORS = new ConcurrentHashMap<>();

	public static void registerPropertyValueCellEditor(Class<? extends ParameterType> typeClass,
			Class<? extends PropertyValueCellEditor> editor) {
		EDITORS.put(typeClass, editor);
	}

	/** The editor registered for the type's class, made with the constructor taking the type; null if none. */
	public static PropertyValueCellEditor instantiateValueCellEditor(ParameterType type) {
		Class<? extends PropertyValueCellEditor> editor = EDITORS.get(type.getClass());
		if (editor == null) {
			return null;
		}
		try {
			return editor.getConstructor(type.getClass()).newInstance(type);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create the editor of " + type.getKey() + ": " + e, e);
		}
	}
}
