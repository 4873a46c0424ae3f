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

	private final java.util.Map<String, Object> metaData = new java.util.LinkedHashMap<>();

	private final java.util.Map<String, Integer> metaDataTypes = new java.util.LinkedHashMap<>();

	/** A document of the given tokens (a tokenized text); its text is the tokens joined by blanks. */
	public Document(java.util.List<Token> tokens) {
		this(String.join(" ", tokens.stream().map(Token::getToken).toList()));
		this.tokens = new java.util.ArrayList<>(tokens);
	}

	/** The text to show for the document. */
	public String getDisplayText() {
		return text;
	}

	/** The tokens; a document made from a plain text (not tokenized) is a single token of that text. */
	public java.util.List<Token> getTokenSequence() {
		return tokens != null ? tokens : java.util.List.of(new Token(text, 1d));
	}

	/** Adds a meta data value (a string or number) of the given value type (Ontology). */
	public void addMetaData(String key, Object value, int valueType) {
		metaData.put(key, value);
		metaDataTypes.put(key, valueType);
	}

	public java.util.Set<String> getMetaDataKeys() {
		return metaData.keySet();
	}

	public Object getMetaDataValue(String key) {
		return metaData.get(key);
	}

	/** The value type (Ontology) of the meta data value, or -1 if there is none. */
	public int getMetaDataType(String key) {
		return metaDataTypes.getOrDefault(key, -1);
	}
}
