package com.solrevex.extension.indatabase.operator.function;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.LexerInterpreter;
import org.antlr.v4.runtime.ParserInterpreter;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.tool.Grammar;

import com.solrevex.tools.expression.ExpressionContext;
import com.solrevex.tools.expression.ExpressionParsingException;

/**
 * Checks the syntax of an in-database expression against the dialect's grammar (an ANTLR 4 grammar read at run time;
 * its first rule is the expression).
 */
public class SQLExpressionParser {

	private final Grammar grammar;

	/**
	 * @param controllingProcess
	 *            the process whose operator's expression is checked
	 * @param context
	 *            the attributes the expression may use
	 * @param parameterKey
	 *            the expression's parameter
	 * @param grammarStream
	 *            the dialect's grammar (closed here)
	 */
	public SQLExpressionParser(com.solrevex.Process controllingProcess, ExpressionContext context, String parameterKey,
			InputStream grammarStream) {
		try (InputStream in = grammarStream) {
			grammar = new Grammar(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | org.antlr.runtime.RecognitionException e) {
			throw new ExpressionParsingException("Cannot read the grammar: " + e.getMessage());
		}
	}

	/** Parses the expression; a syntax error is thrown with its position. */
	public void checkSyntax(String expression) throws ExpressionParsingException {
		BaseErrorListener failOnError = new BaseErrorListener() {

			@Override
			public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int position, String message,
					org.antlr.v4.runtime.RecognitionException e) {
				throw new ExpressionParsingException(String.format("Syntax error at %d:%d: %s", line, position, message));
			}
		};
		LexerInterpreter lexer = grammar.createLexerInterpreter(CharStreams.fromString(expression));
		lexer.removeErrorListeners();
		lexer.addErrorListener(failOnError);
		ParserInterpreter parser = grammar.createParserInterpreter(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(failOnError);
		parser.parse(0);
	}
}
