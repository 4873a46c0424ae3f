// Stand-in for the SolreVex Studio core: a text document passed between operators.
package com.solrevex.operator.text;

import com.solrevex.operator.ResultObjectAdapter;

public class Document extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final String text;

	public Document(String text) {
		this.text = text;
	}

	public String getTokenText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}

	private java.util.List<Token> tokens;

	private final java.util.Map<String, Object> metaDataValues = new java.util.LinkedHashMap<>();

	private final java.util.Map<String, Integer> metaDataTypes = new java.util.HashMap<>();

	/** A document of the given tokens; its text is the tokens joined by blanks. */
	public Document(java.util.List<Token> tokens) {
		this.text = tokens.stream().map(Token::getToken).collect(java.util.stream.Collectors.joining(" "));
		this.tokens = new java.util.ArrayList<>(tokens);
	}

	/** The document's tokens; a document made from text is one token holding the whole text. */
	public java.util.List<Token> getTokenSequence() {
		if (tokens == null) {
			tokens = new java.util.ArrayList<>(java.util.List.of(new Token(text, 1.0f)));
		}
		return tokens;
	}

	public String getDisplayText() {
		return text;
	}

	/** Adds a meta data value of the given value type (a {@link com.solrevex.tools.Ontology} constant). */
	public void addMetaData(String key, Object value, int valueType) {
		metaDataValues.put(key, value);
		metaDataTypes.put(key, valueType);
	}

	public java.util.Set<String> getMetaDataKeys() {
		return metaDataValues.keySet();
	}

	public int getMetaDataType(String key) {
		return metaDataTypes.get(key);
	}

	public Object getMetaDataValue(String key) {
		return metaDataValues.get(key);
	}
}
