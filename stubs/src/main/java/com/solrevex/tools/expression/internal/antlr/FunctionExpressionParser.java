// Stand-in for the SolreVex Studio core: parses the tokens of an expression into a tree whose attribute nodes are the [bracketed] names and whose variable nodes are the names that call no function.
package com.solrevex.tools.expression.internal.antlr;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

public class FunctionExpressionParser extends Parser {

	/** A [bracketed] attribute. */
	public static class AttributeContext extends ParserRuleContext {

		@Override
		public void enterRule(ParseTreeListener listener) {
			if (listener instanceof FunctionExpressionParserBaseListener) {
				((FunctionExpressionParserBaseListener) listener).enterAttribute(this);
			}
		}
	}

	/** A name that calls no function: a variable (an attribute, a constant or a macro). */
	public static class VariableContext extends ParserRuleContext {

		@Override
		public void enterRule(ParseTreeListener listener) {
			if (listener instanceof FunctionExpressionParserBaseListener) {
				((FunctionExpressionParserBaseListener) listener).enterVariable(this);
			}
		}
	}

	/** The whole expression. */
	public static class OperationExpContext extends ParserRuleContext {
	}

	public FunctionExpressionParser(TokenStream input) {
		super(input);
	}

	public OperationExpContext operationExp() {
		List<Token> tokens = new ArrayList<>();
		for (Token token = getTokenStream().LT(1); token.getType() != Token.EOF; token = getTokenStream().LT(1)) {
			tokens.add(token);
			getTokenStream().consume();
		}
		OperationExpContext expression = new OperationExpContext();
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			ParserRuleContext node = null;
			if (token.getType() == FunctionExpressionLexer.ATTRIBUTE) {
				node = new AttributeContext();
			} else if (token.getType() == FunctionExpressionLexer.NAME
					&& (i + 1 >= tokens.size() || !"(".equals(tokens.get(i + 1).getText()))) {
				node = new VariableContext();
			}
			TerminalNodeImpl terminal = new TerminalNodeImpl(token);
			if (node == null) {
				expression.addAnyChild(terminal);
			} else {
				node.addAnyChild(terminal);
				expression.addAnyChild(node);
			}
		}
		return expression;
	}

	@Override
	@Deprecated
	public String[] getTokenNames() {
		return new String[0];
	}

	@Override
	public String[] getRuleNames() {
		return new String[0];
	}

	@Override
	public String getGrammarFileName() {
		return "FunctionExpressionParser.g4";
	}

	@Override
	public ATN getATN() {
		return null;
	}
}
