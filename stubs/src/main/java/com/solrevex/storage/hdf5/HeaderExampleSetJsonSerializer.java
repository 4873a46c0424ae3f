// Stand-in for the SolreVex Studio core: writes the header of an example set as JSON (attributes with name, value type, role and nominal values).
package com.solrevex.storage.hdf5;

import java.io.IOException;
import java.util.Iterator;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.set.HeaderExampleSet;

public class HeaderExampleSetJsonSerializer extends JsonSerializer<HeaderExampleSet> {

	@Override
	public void serialize(HeaderExampleSet header, JsonGenerator generator, SerializerProvider provider) throws IOException {
		generator.writeStartArray();
		for (Iterator<AttributeRole> roles = header.getAttributes().allAttributeRoles(); roles.hasNext();) {
			AttributeRole role = roles.next();
			Attribute attribute = role.getAttribute();
			generator.writeStartObject();
			generator.writeStringField("name", attribute.getName());
			generator.writeNumberField("type", attribute.getValueType());
			if (role.isSpecial()) {
				generator.writeStringField("role", role.getSpecialName());
			}
			if (attribute.isNominal()) {
				generator.writeArrayFieldStart("values");
				for (String value : attribute.getMapping().getValues()) {
					generator.writeString(value);
				}
				generator.writeEndArray();
			}
			generator.writeEndObject();
		}
		generator.writeEndArray();
	}
}
