/*
 * Reads the JSON object of a statistics values map into an EnumMap keyed by StatisticType, finding
 * each type by its display text. The Java type of each value depends on the statistic type.
 * Location statistics become an Instant when given as a seconds/nanos object and a Double
 * otherwise. Spread statistics become a Double, VALUES becomes an ordered set of strings and
 * FREQUENCIES an ordered string-to-double map.
 */
package com.solrevex.extension.datastructure.data_requirement.statistics;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.Serializable;
import java.time.Instant;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Custom deserializer for the statistics values.
 * <p>
 * Parses the json tree by type of attribute values/stats.
 */
public class StatisticsValuesDeserializer extends JsonDeserializer<EnumMap<Statistics.StatisticType, Serializable>> {

    @Override
    public EnumMap<Statistics.StatisticType, Serializable> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        EnumMap<Statistics.StatisticType, Serializable> result = new EnumMap<>(Statistics.StatisticType.class);
        Iterator<String> it = node.fieldNames(); // iterate keys in node
        while (it.hasNext()) {
            // key
            String childName = it.next();
            // Any key that matches no type's text makes get throw IllegalArgumentException, which
            // ends the whole deserialization.
            Statistics.StatisticType type = Statistics.StatisticType.get(childName);

            JsonNode childNode = node.get(childName);
            switch (type) {
                case MEAN:
                case MAX:
                case MIN:
                case MEDIAN:
                case QUARTILE25:
                case QUARTILE75:
                    // A plain JSON number has size 0, so only an object with two or more fields is
                    // read as an Instant; for example {"seconds":10,"nanos":5} gives 10 seconds
                    // plus 5 nanoseconds past the epoch.
                    if (childNode.size() > 1) { // instant - object with seconds and nanos
                        long seconds = childNode.get("seconds").asLong();
                        int nanos = childNode.get("nanos").asInt();
                        result.put(type, Instant.ofEpochSecond(seconds, nanos));
                        break;
                    }
                // The Instant branch breaks itself, so a plain number for MEAN through QUARTILE75
                // falls through to here and is stored as a double.
                case STD:
                case KURTOSIS:
                case SKEWNESS:
                    result.put(type, childNode.asDouble());
                    break;
                case VALUES:
                    // Keeps the array's order and drops repeated texts.
                    LinkedHashSet<String> values = new LinkedHashSet<>();
                    for (JsonNode element : childNode) {
                        values.add(element.asText());
                    }
                    result.put(type, values);
                    break;
                case FREQUENCIES:
                    // Keeps the JSON key order of the value frequencies.
                    LinkedHashMap<String, Double> resultMap = new LinkedHashMap<>();
                    Iterator<Map.Entry<String, JsonNode>> iter = childNode.fields();
                    while (iter.hasNext()) {
                        Map.Entry<String, JsonNode> jsonNodeEntry = iter.next();
                        resultMap.put(jsonNodeEntry.getKey(), jsonNodeEntry.getValue().asDouble());
                    }
                    result.put(type, resultMap);
                    break;
            }
        }
        return result;
    }

}
