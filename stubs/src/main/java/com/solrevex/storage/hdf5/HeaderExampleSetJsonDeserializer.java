// Stand-in for the SolreVex Studio core: reads the header of an example set from the JSON that HeaderExampleSetJsonSerializer writes.
package com.solrevex.storage.hdf5;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.SimpleAttributes;
import com.solrevex.example.set.HeaderExampleSet;
import com.solrevex.example.table.AttributeFactory;

public class HeaderExampleSetJsonDeserializer extends JsonDeserializer<HeaderExampleSet> {

	@Override
	public HeaderExampleSet deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		JsonNode array = parser.getCodec().readTree(parser);
		Attributes attributes = new SimpleAttributes();
		for (JsonNode node : array) {
			Attribute attribute = AttributeFactory.createAttribute(node.get("name").asText(), node.get("type").asInt());
			if (node.has("values")) {
				for (JsonNode value : node.get("values")) {
					attribute.getMapping().mapString(value.asText());
				}
			}
			AttributeRole role = new AttributeRole(attribute);
			if (node.has("role")) {
				role.setSpecial(node.get("role").asText());
			}
			attributes.add(role);
		}
		return new HeaderExampleSet(attributes);
	}
}
