/*
 * Reads the API's JSON responses token by token, so each item is held in memory only while it is
 * handled. Each read method expects an object holding an Items array, reads the array's entries
 * one at a time as small trees and passes a timestamp in epoch milliseconds plus a value to the
 * consumer. The parser keeps its position between calls, so a caller can move it past an outer
 * wrapper with next and skipToField and then call a read method once per nested entry. An item
 * lacking its timestamp or value is treated as an error entry and is turned into a
 * WebApiException.
 */
package com.solrevex.extension.piweb.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.StringJoiner;

/**
 * A simple streaming JSON parser. It is really a very specialized version for the API but has
 * negligible memory consumption compared to using a full JSON document. Closing this stream will
 * close the underlying input stream.
 *
 */
public class StreamParser implements AutoCloseable {

    /**
     * JSON factory instance.
     */
    private static final JsonFactory JSON = new JsonFactory();

    static final String FIELD_TS = "Timestamp";
    static final String FIELD_VALUE = "Value";
    static final String FIELD_ITEMS = "Items";

    private static final String ERROR_MISSING_TS_VALUE = "Timestamp or value field missing.";

    static {
        // readValueAsTree needs a codec on the parser, and parsers created by this factory take it
        // from here; without it Jackson throws an IllegalStateException.
        JSON.setCodec(new ObjectMapper());
    }

    /**
     * JSON parser in use.
     */
    private final JsonParser parser;

    /**
     * Creates a new stream parser for the given input.
     *
     * @param in the input stream to use
     * @throws IOException if creating the parser failed
     */
    StreamParser(final InputStream in) throws IOException {
        this.parser = JSON.createParser(in);
    }

    /**
     * Advances to the next token and fails if it is not the expected one.
     */
    void next(final JsonToken expectedToken) throws IOException {
        JsonToken token = parser.nextToken();
        if (token != expectedToken) {
            throw new JsonParseException(parser, "Expected token: " + expectedToken);
        }
    }

    /**
     * Skips the fields of the current object until the given field name is reached.
     */
    void skipToField(final String field) throws IOException {
        String fieldName;
        // nextFieldName returns null at any token that is not a field name, such as the object's
        // END_OBJECT, so running out of fields ends the loop.
        while ((fieldName = parser.nextFieldName()) != null) {
            if (field.equals(fieldName)) {
                return;
            }
            // This moves onto the field's value, and skipChildren then skips a whole nested object
            // or array; for a scalar it does nothing.
            parser.nextToken();
            parser.skipChildren();
        }
        throw new JsonParseException(parser, "Failed to find items array.");
    }

    /**
     * The END_OBJECT check follows the array directly, so Items must be the last field of the
     * object.
     */
    void readNumericStream(final NumericConsumer consumer) throws IOException {
        next(JsonToken.START_OBJECT);
        skipToField(FIELD_ITEMS);
        readNumericItems(consumer);
        next(JsonToken.END_OBJECT);
    }

    void readNumericSummaryStream(final NumericConsumer consumer) throws IOException {
        next(JsonToken.START_OBJECT);
        skipToField(FIELD_ITEMS);
        readNumericSummaryItems(consumer);
        next(JsonToken.END_OBJECT);
    }

    void readDigitalStream(final DigitalConsumer consumer) throws IOException {
        next(JsonToken.START_OBJECT);
        skipToField(FIELD_ITEMS);
        readDigitalItems(consumer);
        next(JsonToken.END_OBJECT);
    }

    /**
     * Reads an end entry, which holds its one point in its Value field instead of an Items array.
     */
    void readNumericEndValue(final NumericConsumer consumer) throws IOException {
        // readEndPoint has already checked that both fields exist, so value is never null here.
        JsonNode point = readEndPoint();
        JsonNode value = point.get(FIELD_VALUE);
        double numericValue = value.isNumber() ? value.doubleValue() : Double.NaN;
        consumer.consume(parseTimestamp(point.get(FIELD_TS)), numericValue);
        // This closes the entry object around the point, so Value must be the entry's last field.
        next(JsonToken.END_OBJECT);
    }

    void readDigitalEndValue(final DigitalConsumer consumer) throws IOException {
        JsonNode point = readEndPoint();
        JsonNode value = point.get(FIELD_VALUE);
        JsonNode digitalValue = value.get("Name");
        // A JSON null value is allowed; any other value must be an object with a textual Name.
        if (!value.isNull() && (digitalValue == null || !digitalValue.isTextual())) {
            throw new JsonParseException(parser, ERROR_MISSING_TS_VALUE);
        }
        consumer.consume(parseTimestamp(point.get(FIELD_TS)), value.isNull() ? null : digitalValue.textValue());
        next(JsonToken.END_OBJECT);
    }

    /**
     * Reads the point of an end entry, {"Value":{"Timestamp":...,"Value":...}}, leaving the parser
     * before the end of the entry.
     */
    private JsonNode readEndPoint() throws IOException {
        next(JsonToken.START_OBJECT);
        skipToField(FIELD_VALUE);
        // This enters the point object, so readValueAsTree reads the whole point starting from its
        // START_OBJECT.
        next(JsonToken.START_OBJECT);
        ObjectNode point = parser.readValueAsTree();
        if (point.get(FIELD_TS) == null || point.get(FIELD_VALUE) == null) {
            handleStreamErrors(point);
        }
        return point;
    }

    private void readNumericItems(final NumericConsumer consumer) throws IOException {
        next(JsonToken.START_ARRAY);

        // The loop ends at the first token that is not an object, normally the array's END_ARRAY.
        while (parser.nextToken() == JsonToken.START_OBJECT) {
            // Reading the tree consumes the whole item, leaving the parser on its END_OBJECT so
            // that the next nextToken reaches the following element.
            ObjectNode node = parser.readValueAsTree();
            JsonNode ts = node.get(FIELD_TS);
            JsonNode value = node.get(FIELD_VALUE);
            if (ts == null || value == null) {
                // handleStreamErrors always throws, so past this check ts and value are non-null.
                handleStreamErrors(node);
            }
            // Any non-numeric value, such as a string, an object or JSON null, is passed on as
            // NaN; for example {"Value":"x"} gives NaN.
            double numericValue = value.isNumber() ? value.doubleValue() : Double.NaN;
            consumer.consume(parseTimestamp(ts), numericValue);
        }
    }

    private void readNumericSummaryItems(final NumericConsumer consumer) throws IOException {
        next(JsonToken.START_ARRAY);

        while (parser.nextToken() == JsonToken.START_OBJECT) {
            ObjectNode node = parser.readValueAsTree();
            // Summary items nest their point one level deeper, as
            // {"Value":{"Timestamp":...,"Value":...}}, and an item without that outer Value fails
            // at once without looking for Errors.
            JsonNode summaryValue = node.get(FIELD_VALUE);
            if (summaryValue == null) {
                throw new JsonParseException(parser, ERROR_MISSING_TS_VALUE);
            }
            JsonNode ts = summaryValue.get(FIELD_TS);
            JsonNode value = summaryValue.get(FIELD_VALUE);
            if (ts == null || value == null) {
                handleStreamErrors(summaryValue);
            }
            double numericValue = value.isNumber() ? value.doubleValue() : Double.NaN;
            consumer.consume(parseTimestamp(ts), numericValue);
        }
    }

    private void readDigitalItems(final DigitalConsumer consumer) throws IOException {
        next(JsonToken.START_ARRAY);

        while (parser.nextToken() == JsonToken.START_OBJECT) {
            ObjectNode node = parser.readValueAsTree();
            JsonNode ts = node.get(FIELD_TS);
            JsonNode value = node.get(FIELD_VALUE);
            if (ts == null || value == null) {
                handleStreamErrors(node);
            }
            // A JSON null value is passed to the consumer as a null string.
            if (value.isNull()) {
                consumer.consume(parseTimestamp(ts), null);
                continue;
            }
            // Digital values are objects whose Name text is passed on, so {"Name":"On"} gives
            // "On".
            JsonNode digitalValue = value.get("Name");
            if (digitalValue == null || !digitalValue.isTextual()) {
                throw new JsonParseException(parser, ERROR_MISSING_TS_VALUE);
            }
            consumer.consume(parseTimestamp(ts), digitalValue.textValue());
        }
    }

    private long parseTimestamp(final JsonNode node) throws IOException {
        try {
            // The text must carry an offset or zone; any sub-millisecond part is dropped by
            // toEpochMilli.
            ZonedDateTime time = ZonedDateTime.parse(node.asText());
            return time.toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // The DateTimeParseException is not attached as the cause, so only this message
            // reaches the caller.
            throw new JsonParseException(parser, "Failed to parse timestamp.");
        }
    }

    /**
     * Collects the error messages of the given item and always throws them as an exception.
     */
    private void handleStreamErrors(final JsonNode node) throws IOException {
        // Without an Errors field there is no message to report, so a generic parse error is
        // thrown.
        JsonNode errors = node.get("Errors");
        if (errors == null) {
            throw new JsonParseException(parser, "Errors field missing.");
        }
        StringJoiner joiner = new StringJoiner(" ");
        // findValues searches the whole Errors subtree for every Message field; textual elements
        // of array messages and textual single messages are joined with spaces, so
        // [{"Message":["a","b"]},{"Message":"c"}] gives "a b c".
        for (JsonNode messageNode : errors.findValues("Message")) {
            if (messageNode.isArray()) {
                Iterator<JsonNode> messages = messageNode.elements();
                while (messages.hasNext()) {
                    JsonNode message = messages.next();
                    if (message.isTextual()) {
                        joiner.add(message.asText());
                    }
                }
            } else if (messageNode.isTextual()) {
                joiner.add(messageNode.asText());
            }
        }
        throw new WebApiException(-1, joiner.toString());
    }

    @Override
    public void close() throws IOException {
        parser.close();
    }

}
