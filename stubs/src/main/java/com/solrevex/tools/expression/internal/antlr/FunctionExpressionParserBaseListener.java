// Stand-in for the SolreVex Studio core: a listener of expression trees that does nothing unless overridden.
package com.solrevex.tools.expression.internal.antlr;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.TerminalNode;

public class FunctionExpressionParserBaseListener implements ParseTreeListener {

	public void enterAttribute(FunctionExpressionParser.AttributeContext ctx) {}

	public void enterVariable(FunctionExpressionParser.VariableContext ctx) {}

	@Override
	public void visitTerminal(TerminalNode node) {}

	@Override
	public void visitErrorNode(ErrorNode node) {}

	@Override
	public void enterEveryRule(ParserRuleContext ctx) {}

	@Override
	public void exitEveryRule(ParserRuleContext ctx) {}
}
