package com.solrevex.extension.pythonscripting.serialization;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for deserializers that read attribute metadata as rows of name, type and role.
 */
public abstract class MetadataJsonDeserializer implements Deserializer {

    /**
     * Read Metadata from stream. Returns null if the content cannot be parsed.
     */
    @Deprecated
    protected List<String[]> readMetadataFromStream(InputStream stream) {
        List<String[]> metadata = null;
        ObjectMapper mapper = new ObjectMapper();
        try (Scanner scanner = new Scanner(stream)) {
            // "\\A" matches only at input start, so next() returns the whole stream as one token.
            // An empty stream makes next() throw NoSuchElementException, which is not an
            // IOException and propagates.
            scanner.useDelimiter("\\A");
            String content = scanner.next().trim();
            // Object form maps attribute name to its array. LinkedHashMap keeps file order, and
            // each row is the name followed by its type and role. Any other content is read as a plain
            // list of arrays.
            if (content.startsWith("{")) {
                LinkedHashMap<String, String[]> readedMetadata = mapper.readValue(content, new TypeReference<LinkedHashMap<String, String[]>>() {
                });
                metadata = new ArrayList<>();
                for (String attr : readedMetadata.keySet()) {
                    String[] typeAndRole = readedMetadata.get(attr);
                    metadata.add(new String[]{attr, typeAndRole[0], typeAndRole[1]});
                }
            } else {
                metadata = mapper.readValue(content, new TypeReference<ArrayList<String[]>>() {
                });
            }
        } catch (IOException e) {
            // TODO Log error message.
        }
        // Still null when Jackson failed to parse the content.
        return metadata;
    }

    /**
     * Each element must be a one-key object like {"age": ["integer", "regular"]}, giving {"age",
     * "integer", "regular"}. Only the first key is read. Array entries past index 1 are ignored,
     * and fewer than two make getString throw.
     */
    protected List<String[]> readMetadataFromArray(JSONArray array) {
        List<String[]> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String attrName = object.keys().next();
            JSONArray attrArray = object.getJSONArray(attrName);
            String attrType = attrArray.getString(0);
            String attrRole = attrArray.getString(1);
            result.add(new String[]{attrName, attrType, attrRole});
        }
        return result;
    }
}
