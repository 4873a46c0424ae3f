package com.solrevex.extension.indatabase.db.object;

import com.solrevex.extension.indatabase.provider.DatabaseProvider;

import java.io.Serial;
import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Class represents a string expression, whose square brackets can be replaced by custom ones on build.
 */
@Getter
@ToString
@EqualsAndHashCode
public final class Expression implements Serializable {

    @Serial
    private static final long serialVersionUID = -4417340845464816995L;

    /**
     * Expression definition
     */
    private final String expression;

    /**
     * Indicates whether the square brackets should be replaced with vendor-dependent brackets in the build.
     */
    private final boolean replacingSquareBrackets;

    /**
     * Creates new expression with square brackets replacing allowed.
     *
     * @param expr Expression definition.
     */
    public Expression(final String expr) {
        // Bracket replacement is on by default; pass false to keep literal square brackets in the
        // SQL.
        this(expr, true);
    }

    /**
     * Creates new expression with square brackets replacing defined by passed attribute.
     *
     * @param expr                     Expression definition.
     * @param replacingSquareBrackets  Flag indicating whether square brackets should be replaced with vendor-dependent characters.
     */
    public Expression(final String expr, final boolean replacingSquareBrackets) {
        this.expression = expr;
        this.replacingSquareBrackets = replacingSquareBrackets;
    }

    /**
     * Returns SQL statement for this expression.
     *
     * @param provider Provider for the current database vendor.
     * @return SQL statement.
     */
    public String toSql(final DatabaseProvider provider) {
        // When replacement is off, the text is returned as given, with no quoting or checks.
        if (replacingSquareBrackets) {
            return replaceBrackets(provider, expression);
        }
        return expression;
    }

    /**
     * Replaces square brackets with vendor-dependent enclosing characters.
     *
     * @param provider   Provider for the current database vendor.
     * @param expression Expression definition.
     * @return Expression definition with replaced brackets.
     */
    private static String replaceBrackets(final DatabaseProvider provider, final String expression) {
        // Both '[' and ']' become the same character, including brackets inside string literals,
        // e.g. "[a b]" becomes "\"a b\"" for a double-quote provider. The enclosing character is
        // used as a replaceAll replacement, so '$' or '\' in it is treated as a group reference or
        // escape.
        return expression.replaceAll("\\[|\\]", provider.getEnclosingCharacter());
    }

}
