package com.solrevex.extension.keras.operator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualStringCondition;

/**
 * Builds a layer operator's parameters from its layer description (an XML resource) and fills a layer's code with
 * their values.
 * <p>
 * A description lists parameters: {@code <parameter key="no_units" type="int" default="32" layers="Dense"
 * description="..."/>}. Types are {@code choice} (the layer type: fixed values), {@code category} (values to choose
 * from or type over, written as Python code), {@code int}, {@code real}, {@code boolean} and {@code string}; {@code
 * min}/{@code max} bound numbers; {@code layers} names the layer types that use the parameter (it is shown only for
 * them; none: all).
 */
public final class Generator {

	private static final String LAYER_TYPE = "layer_type";
	/** The layer descriptions read so far, by resource path. */
	private static final java.util.Map<String, Layer> LAYERS = new java.util.concurrent.ConcurrentHashMap<>();

	static {
		// The JAXB implementation that other libraries bring (2.2) cannot inject its optimized accessors on Java 17;
		// its plain reflective ones are used instead.
		System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
	}

	private Generator() {}

	/** A layer description. */
	@XmlRootElement(name = "layer")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Layer {

		@XmlElement(name = "parameter")
		List<Parameter> parameters = new ArrayList<>();
	}

	/** A parameter of a layer description. */
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Parameter {

		@XmlAttribute
		String key;
		@XmlAttribute
		String type;
		@XmlAttribute(name = "default")
		String defaultValue;
		@XmlAttribute
		String description;
		@XmlAttribute
		String layers;
		@XmlAttribute
		Double min;
		@XmlAttribute
		Double max;
		@XmlElement(name = "value")
		List<String> values = new ArrayList<>();
	}

	/**
	 * The parameter types that the layer description at the resource path lists, in its order.
	 *
	 * @throws JAXBException
	 * 		when the description is missing or cannot be read
	 */
	public static List<ParameterType> addAlgoParameterTypes(Operator operator, String xmlResourcePath) throws JAXBException {
		Layer layer = LAYERS.get(xmlResourcePath);
		if (layer == null) {
			try (InputStream in = Generator.class.getResourceAsStream(xmlResourcePath)) {
				if (in == null) {
					throw new JAXBException("Missing layer description " + xmlResourcePath);
				}
				layer = (Layer) JAXBContext.newInstance(Layer.class).createUnmarshaller().unmarshal(in);
			} catch (IOException e) {
				throw new JAXBException(e);
			}
			LAYERS.put(xmlResourcePath, layer);
		}
		List<ParameterType> types = new ArrayList<>();
		for (Parameter p : layer.parameters) {
			String description = p.description == null ? "" : p.description;
			String[] values = p.values.toArray(new String[0]);
			ParameterType type;
			switch (p.type) {
				case "choice":
					type = new ParameterTypeCategory(p.key, description, values, Math.max(0, p.values.indexOf(p.defaultValue)));
					break;
				case "category":
					type = new ParameterTypeStringCategory(p.key, description, values, p.defaultValue);
					break;
				case "int":
					type = new ParameterTypeInt(p.key, description, p.min == null ? Integer.MIN_VALUE : p.min.intValue(),
							p.max == null ? Integer.MAX_VALUE : p.max.intValue(), Integer.parseInt(p.defaultValue));
					break;
				case "real":
					type = new ParameterTypeDouble(p.key, description, p.min == null ? Double.NEGATIVE_INFINITY : p.min,
							p.max == null ? Double.POSITIVE_INFINITY : p.max, Double.parseDouble(p.defaultValue));
					break;
				case "boolean":
					type = new ParameterTypeBoolean(p.key, description, Boolean.parseBoolean(p.defaultValue));
					break;
				default:
					type = new ParameterTypeString(p.key, description, p.defaultValue);
					break;
			}
			if (p.layers != null) {
				type.registerDependencyCondition(new EqualStringCondition(operator, LAYER_TYPE, false, p.layers.split(",")));
			}
			types.add(type);
		}
		return types;
	}

	/**
	 * Replaces each {@code var_<key>} in the code with the value of the parameter (booleans as True/False, an unset
	 * value as None); longer keys first, so that var_activation does not eat into var_activation_function.
	 */
	public static String replaceInScript(Operator operator, String pythonTemplate, List<ParameterType> types) {
		List<ParameterType> byLength = new ArrayList<>(types);
		byLength.sort(Comparator.comparingInt((ParameterType t) -> t.getKey().length()).reversed());
		String code = pythonTemplate;
		for (ParameterType type : byLength) {
			String value;
			try {
				value = operator.getParameterAsString(type.getKey());
			} catch (UndefinedParameterError e) {
				value = null;
			}
			if (value == null || value.isEmpty()) {
				value = "None";
			} else if (type instanceof ParameterTypeBoolean) {
				value = Boolean.parseBoolean(value) ? "True" : "False";
			}
			code = code.replace("var_" + type.getKey(), value);
		}
		return code;
	}

	/** The text of a resource (the training script's template). */
	public static String readPythonScript(String resourcePath) throws IOException {
		try (InputStream in = Generator.class.getResourceAsStream(resourcePath)) {
			if (in == null) {
				throw new IOException("Missing resource " + resourcePath);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
