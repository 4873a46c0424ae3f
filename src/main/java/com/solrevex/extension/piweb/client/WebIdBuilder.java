package com.solrevex.extension.piweb.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Set;

/**
 * Builds web ids for PI Web API. Usage example:
 * <pre><code>
 * String afWebId = new WebIdBuilder(WebIdBuilder.IdType.FULL)
 *     .marker(WebIdBuilder.Marker.AF_ELEMENT)
 *     .systemId("205D519A-01D4-4DA3-9A45-125D743AB007")
 *     .elementId("7FC01598-AD7D-BE71-4872-EA34B9F6399E")
 *     .build();
 * System.out.println(afWebId);
 * </code></pre>
 *
 */
public class WebIdBuilder {

	/**
	 * Written right after the type character. Together with the two-character marker it forms the
	 * four-character prefix.
	 */
	private static final String ID_VERSION = "1";

	// The first three GUID components are stored little-endian, the remaining bytes keep their order.
	private static final int[] GUID_BYTE_ORDER = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};

	// Various sets of IdTypes.
	private static final Set<IdType> SYSTEM_ID = EnumSet.of(IdType.FULL, IdType.ID_ONLY);
	/**
	 * For PI_POINT the slot for the element GUID holds the encoded point id instead.
	 */
	private static final Set<IdType> ELEMENT_ID = EnumSet.of(IdType.FULL, IdType.ID_ONLY, IdType.LOCAL_ID_ONLY,
			IdType.DEFAULT_ID_ONLY);
	private static final Set<IdType> NAME_PAYLOAD = EnumSet.of(IdType.FULL, IdType.PATH_ONLY);

	private final IdType type;
	private Marker marker;
	private String systemId;
	private String elementId;
	/**
	 * -1 marks "not set", so -1 cannot be used as a real point id.
	 */
	private long pointId = -1;
	private String namePayload;

	/**
	 * Construct a new web id builder that defines the id content type.
	 *
	 * @param type
	 * 		type of the web id
	 */
	public WebIdBuilder(IdType type) {
		this.type = type;
	}

	/**
	 * Specify the marker used to construct the web id.
	 *
	 * @param marker
	 * 		the marker
	 * @return the updated builder instance
	 */
	public WebIdBuilder marker(Marker marker) {
		this.marker = marker;
		return this;
	}

	/**
	 * Specify the GUID of the parent asset database system.
	 *
	 * @param guid
	 * 		the GUID string representation
	 * @return the updated builder instance
	 */
	public WebIdBuilder systemId(String guid) {
		systemId = guid;
		return this;
	}

	/**
	 * Specify the GUID of the element (e.g. asset database element).
	 *
	 * @param guid
	 * 		the GUID string representation
	 * @return the updated builder instance
	 */
	public WebIdBuilder elementId(String guid) {
		elementId = guid;
		return this;
	}

	/**
	 * Specify the numeric PI Point id.
	 *
	 * @param id
	 * 		the int32 id
	 * @return the updated builder instance
	 */
	public WebIdBuilder pointId(long id) {
		pointId = id;
		return this;
	}

	/**
	 * Specify the name of the web id payload for special web id types.
	 *
	 * @param payload
	 * 		the payload
	 * @return the updated builder instance
	 */
	public WebIdBuilder namePayload(String payload) {
		namePayload = payload;
		return this;
	}

	/**
	 * Builds web id string.
	 *
	 * @return the web id string
	 */
	public String build() {
		if (marker == null) {
			throw new IllegalStateException("Web id marker not specified");
		}
		// The order is fixed: prefix, then system GUID, then element or point id, then name
		// payload.
		StringBuilder builder = new StringBuilder()
				.append(type) // Web id type.
				.append(ID_VERSION) // Version.
				.append(marker); // Marker.
		if (SYSTEM_ID.contains(type)) {
			builder.append(encodeSystemId());
		}
		if (ELEMENT_ID.contains(type)) {
			if (marker == Marker.PI_POINT) {
				builder.append(encodePointId());
			} else {
				builder.append(encodeElementId());
			}
		}
		if (NAME_PAYLOAD.contains(type)) {
			builder.append(encodeNamePayload());
		}
		return builder.toString();
	}

	/**
	 * Encodes a GUID into a web id string, e.g. {@code 205D519A-01D4-4DA3-9A45-125D743AB007}.
	 */
	private String encodeSystemId() {
		if (systemId == null) {
			throw new IllegalStateException("No system id specified.");
		}
		return encodeGuid(systemId);
	}

	/**
	 * Encodes a GUID into a web id string, e.g. {@code 7FC01598-AD7D-BE71-4872-EA34B9F6399E}.
	 */
	private String encodeElementId() {
		if (elementId == null) {
			throw new IllegalStateException("No element id specified.");
		}
		return encodeGuid(elementId);
	}

	/**
	 * Encodes the point id into a web id string.
	 */
	private String encodePointId() {
		// The cast keeps only the low 32 bits of larger values.
		if (pointId == -1) {
			throw new IllegalStateException("No point id specified.");
		}
		// We know that we got a valid int as input.
		return encodeInt((int) pointId);
	}

	/**
	 * Encodes the name payload into a web id string.
	 */
	private String encodeNamePayload() {
		if (namePayload == null) {
			throw new IllegalStateException("No name payload specified.");
		}
		return encodeString(namePayload);
	}

	/**
	 * Encodes an integer in Base64 format. Note: Base64 encoded integers always end with the padding {@code ==}, no
	 * need to include it.
	 *
	 * @param value
	 * 		the int to encode
	 * @return the Base64 encoded int (padding stripped)
	 */
	private String encodeInt(int value) {
		// Four little-endian bytes. The URL encoder uses '-' and '_' in place of '+' and '/'.
		byte[] bytes = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
		String encoded = Base64.getUrlEncoder().encodeToString(bytes);
		// Four bytes encode to eight characters, and the last two are always "==". Only the first
		// six carry data.
		return encoded.substring(0, 6);
	}

	/**
	 * Encodes the GUID in Base64 format. See {@code GUID_BYTE_ORDER} for an explanation of the byte order of the web
	 * id.
	 *
	 * @param guid
	 * 		the GUID hex string representation
	 * @return the Base64 encoded GUID
	 */
	private String encodeGuid(String guid) {
		String hexGuid = guid.replace("-", ""); // Strip hyphens;
		byte[] bytes = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Each index picks a hex pair of the hyphen-free GUID. E.g. bytes[0] takes index 3,
			// which is the characters at positions 6 and 7.
			int position = (GUID_BYTE_ORDER[i]) * 2;
			String hexByte = hexGuid.substring(position, position + 2);
			// Parsed as a short because Byte.parseByte rejects pairs above 7F. The cast then wraps
			// them, e.g. "9A" becomes 154 and then -102.
			bytes[i] = (byte) Short.parseShort(hexByte, 16);
		}
		String encoded = Base64.getUrlEncoder().encodeToString(bytes);
		// Sixteen bytes encode to 24 characters ending in "==". The 22 kept characters hold all
		// the data.
		return encoded.substring(0, 22); // Cut padding.
	}

	/**
	 * Encodes the string in UTF-8 Base64 format. The padding is stripped. Note: We currently do not encode the length.
	 *
	 * @param string
	 * 		the string to encode
	 * @return the Base64 encoded bytes (padding stripped)
	 */
	private String encodeString(String string) {
		String encoded = Base64.getUrlEncoder().encodeToString(string.getBytes(StandardCharsets.UTF_8));
		// Padding is one or two '=' at the end, depending on the byte count modulo 3.
		int index = encoded.indexOf('=');
		if (index != -1) {
			encoded = encoded.substring(0, index);
		}
		return encoded;
	}

	/**
	 * The web id types.
	 */
	public enum IdType {
		/**
		 * The character is the first character of every web id, through toString.
		 */
		FULL('F'),
		ID_ONLY('I'),
		PATH_ONLY('P'),
		LOCAL_ID_ONLY('L'),
		DEFAULT_ID_ONLY('D');

		private final char type;

		IdType(char marker) {
			this.type = marker;
		}

		@Override
		public String toString() {
			return String.valueOf(type);
		}
	}

	/**
	 * The markers for the used structures.
	 */
	public enum Marker {
		/**
		 * Each marker is exactly two characters, which keeps the prefix length fixed.
		 */
		AF_ELEMENT("EM"),
		PI_DATA_SERVER("DS"),
		PI_POINT("DP");

		private final String marker;

		Marker(String marker) {
			this.marker = marker;
		}

		@Override
		public String toString() {
			return marker;
		}
	}

}
