/*
 * Builds a database select step that adds new columns, or replaces existing ones, from a list of
 * attribute-name and database-expression pairs over the single input. `getParameterTypes` declares
 * the expression list, the `keep_all` switch and the bracket-replacement switch. `buildDbStep`
 * rejects a configuration that would produce no columns, then hands off to
 * `buildColumnExpressions`. That method walks the input columns in their order and swaps in an
 * expression wherever a name matches. Expressions whose names match no input column are appended
 * at the end in the order they were configured.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.extension.indatabase.db.object.Column;
import com.solrevex.extension.indatabase.db.object.ColumnExpr;
import com.solrevex.extension.indatabase.db.object.Expression;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Select;
import com.solrevex.extension.indatabase.exceptions.ConnectionEntryNotFound;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.extension.indatabase.gui.ParameterTypeDbExpression;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Operator to generate attributes
 */
public class GenerateAttributes extends AbstractNestedOperator {

    /**
     * Parameter key for the bracket-replacement switch; its value is read once per build and
     * handed to every `Expression` created from the list.
     */
    public static final String PARAMETER_REPLACE_SQUARE_BRACKETS = "replace_square_brackets";
    public static final String DESCRIPTION_REPLACE_SQUARE_BRACKETS = "Replace square brackets. By default square brackets are replaced in function expressions by the"
            + " database specific characters used for escaping special identifiers (e.g. with backticks(`) for Google BigQuery). "
            + "In some situations you may not want to replace the square brackets in the expression. Uncheck this parameter to do so.";

    /**
     * Create an operator with the given description
     *
     * @param description the operator description
     */
    public GenerateAttributes(OperatorDescription description) {
        super(description, true);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Starts from the parent's parameter list so the inherited parameters stay first and the
        // ones below are appended after them.
        List<ParameterType> types = super.getParameterTypes();

        // Each row of this list is a two-element array: `row[0]` is the attribute name and
        // `row[1]` is the expression text, which is how `buildColumnExpressions` reads it.
        ParameterType type = new ParameterTypeList("function_descriptions",
                                                   "List of attributes to generate. You can both create new attributes, as well as overwrite existing ones. "
                                                        + "The second parameter in each row defines the expression that generate the value of the attribute. "
                                                        + "You can use other attributes, macros and database-specific operators and functions in these expressions."
                                                        + " Use brackets ([]) around attributes (columns) that will automatically be replaced by db-specific quote characters"
                                                        + " to make sure that lowercase/uppercase and special characters are handled properly.",
                new ParameterTypeString("attribute_name", "Specifies the name of the constructed attribute"),
                new ParameterTypeDbExpression("function_expressions", "Expression to use for generation. Note that you "
                        +
                        "need to use database-specific syntax here.", getInputPort()));
        type.setExpert(false);
        type.setPrimary(true);
        types.add(type);
        // Defaults to true, so input columns that are not overwritten pass through unless the user
        // unchecks it.
        types.add(new ParameterTypeBoolean("keep_all",
                "If set to true, all the original attributes are kept, otherwise they are removed from the example set.",
                true));
        type = new ParameterTypeBoolean(GenerateAttributes.PARAMETER_REPLACE_SQUARE_BRACKETS,
                                      GenerateAttributes.DESCRIPTION_REPLACE_SQUARE_BRACKETS,
                                      true, true);
        types.add(type);
        return types;
    }

    @Override
    public DbStep buildDbStep(DbStep... inputs) throws
            UndefinedParameterError,
            NestNotFoundException,
            ConnectionEntryNotFound,
            OperatorOrSetupError {
        // Rejects only the case that would select zero columns. An empty list with `keep_all` true
        // is accepted and simply passes all input columns through unchanged.
        if (getParameterList("function_descriptions").isEmpty() && !getParameterAsBoolean("keep_all")) {
            throw new OperatorOrSetupError()
                    .withUserError(new UserError(this, "generate_attributes" + ".empty"))
                    .withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
                            Collections.singletonList(new ParameterSettingQuickFix(this,"function_descriptions")),
                            "generate_attributes" + ".empty"));
        }
        // Only the first input is used, both as the column source and as the `FROM` of the
        // resulting select.
        return Select.builder().columns(buildColumnExpressions(inputs[0])).from(inputs[0]).build();
    }

    private List<Column> buildColumnExpressions(DbStep input)
            throws UndefinedParameterError, NestNotFoundException, OperatorOrSetupError {
        // map through which we get easier access to functions and outputs
        Map<String, Expression> exprs = new LinkedHashMap<>();
        // Read once here so every expression built below shares the same replacement setting.
        boolean replacingSquareBrackets = getParameterAsBoolean(PARAMETER_REPLACE_SQUARE_BRACKETS);
        // `LinkedHashMap` keeps dialog order. If a name appears in two rows, the later expression
        // wins but keeps the position of the first.
        getParameterList("function_descriptions").forEach(row -> exprs.put(row[0], new Expression(row[1], replacingSquareBrackets)));
        boolean keepAll = getParameterAsBoolean("keep_all");

        List<Column> res = new ArrayList<>();

        // outside of execution, warn if an expression contains the enclosing character more than once
        if (!isRunning() && replacingSquareBrackets) {
            DatabaseProvider provider = getProvider();
            String quote = provider.getEnclosingCharacter();

            // `indexOf` and `lastIndexOf` differ only when the quote character occurs at least
            // twice. With no occurrence both return -1, and with one they are equal. For example,
            // with quote "`" the expression "`a` + 1" gives 0 and 2, which triggers the warning.
            boolean anyExpressionHasTwoEnclosingChars = exprs.values().stream()
                    .anyMatch(expr -> expr.getExpression().indexOf(quote) != expr.getExpression().lastIndexOf(quote));
            if (anyExpressionHasTwoEnclosingChars) {
                // Only a warning is recorded here; the build continues and the expression is used
                // as written.
                addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(),
                        "quoted_expression", provider.getLiteralEnclosingCharacter()));
            }
        }

        // create columns based on generated and chosen input columns
        input.getColumnRefs(getProvider())
                .stream()
                .flatMap(c -> {
                    // A generated name that equals an input column replaces that column in its
                    // original position rather than being added at the end.
                    if (exprs.containsKey(c.getDestCol())) {
                        Stream<Column> colExpr = Stream
                                .of(new ColumnExpr(exprs.get(c.getDestCol()), c.getDestCol()));
                        // Removing the entry prevents the same expression from being appended a
                        // second time by the loop that follows.
                        exprs.remove(c.getDestCol());
                        return colExpr;
                    }
                    // Input columns that no expression targets survive only when `keep_all` is
                    // set.
                    if (keepAll) {
                        return Stream.of(c);
                    }
                    return Stream.empty();
                })
                .forEachOrdered(res::add);

        // add generated columns but in the order of the
        // dialog config
        exprs.entrySet()
                .forEach(e -> res.add(new ColumnExpr(e.getValue(), e.getKey())));

        return res;
    }

}
