// Stand-in for the SolreVex Studio core: reads an example set from the JSON that ExampleSetJsonSerializer writes.
package com.solrevex.storage.hdf5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;

public class ExampleSetJsonDeserializer extends JsonDeserializer<ExampleSet> {

	@Override
	public ExampleSet deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		JsonNode node = parser.getCodec().readTree(parser);
		JsonParser headerParser = new ObjectMapper().treeAsTokens(node.get("header"));
		headerParser.nextToken();
		HeaderExampleSet header = new HeaderExampleSetJsonDeserializer().deserialize(headerParser, context);
		List<Attribute> attributes = new ArrayList<>();
		Map<Attribute, String> roles = new LinkedHashMap<>();
		for (Iterator<AttributeRole> it = header.getAttributes().allAttributeRoles(); it.hasNext();) {
			AttributeRole role = it.next();
			attributes.add(role.getAttribute());
			if (role.isSpecial()) {
				roles.put(role.getAttribute(), role.getSpecialName());
			}
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes).withRoles(roles);
		for (JsonNode row : node.get("rows")) {
			double[] values = new double[attributes.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.get(i).isNull() ? Double.NaN : row.get(i).asDouble();
			}
			builder.addRow(values);
		}
		return builder.build();
	}

	/** The object that {@link ExampleSetJsonSerializer#toBase64(Object)} wrote. */
	public static Object fromBase64(String text) throws java.io.IOException {
		try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
				new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new java.io.IOException("Cannot read the serialized object: " + e.getMessage(), e);
		}
	}
}
