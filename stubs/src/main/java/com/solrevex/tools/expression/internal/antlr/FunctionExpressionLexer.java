// Stand-in for the SolreVex Studio core: the tokens of an expression: attributes in [brackets] (with \ escapes), names, and the other signs, numbers and "strings" (spaces skipped).
package com.solrevex.tools.expression.internal.antlr;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.atn.ATN;

public class FunctionExpressionLexer extends Lexer {

	public static final int ATTRIBUTE = 1;
	public static final int NAME = 2;
	public static final int OTHER = 3;

	private final String text;
	private int position;

	public FunctionExpressionLexer(CharStream input) {
		super(input);
		this.text = input.toString();
	}

	/**
	 * Tokens here carry only their type and text, and the input stream is never advanced, unlike
	 * ANTLR's lexer, which reads from the stream and records each token's positions, line and
	 * column.
	 */
	@Override
	public Token nextToken() {
		while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
			position++;
		}
		if (position >= text.length()) {
			return new CommonToken(Token.EOF, "<EOF>");
		}
		int start = position;
		char c = text.charAt(position);
		int type = OTHER;
		if (c == '[') {
			type = ATTRIBUTE;
			position++;
			while (position < text.length() && text.charAt(position) != ']') {
				position += text.charAt(position) == '\\' ? 2 : 1;
			}
			position = Math.min(position + 1, text.length());
		} else if (Character.isLetter(c) || c == '_') {
			type = NAME;
			while (position < text.length()
					&& (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
				position++;
			}
		} else if (c == '"') {
			position++;
			while (position < text.length() && text.charAt(position) != '"') {
				position += text.charAt(position) == '\\' ? 2 : 1;
			}
			position = Math.min(position + 1, text.length());
		} else {
			position++;
		}
		return new CommonToken(type, text.substring(start, Math.min(position, text.length())));
	}

	@Override
	public String[] getRuleNames() {
		return new String[0];
	}

	@Override
	public String getGrammarFileName() {
		return "FunctionExpressionLexer.g4";
	}

	@Override
	public ATN getATN() {
		return null;
	}
}
