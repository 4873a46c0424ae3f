/*
 * Builds a database join of two table inputs, "left" and "right", as one Join DbStep, using the
 * key pairs, join type and duplicate-handling options from the parameters. The same buildDbStep is
 * used in two places: the TableUnionRule in the constructor calls it to derive the output meta
 * data at design time, and it also serves as this operator's buildDbStep override. Before anything
 * is built, checkParameters validates every key pair against the column names and types of both
 * inputs. The remove_double_attributes parameter drives both the meta-data postfix and the join's
 * keepAll flag, so the preview and the generated join treat duplicates the same way.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.extension.concurrency.operator.preprocessing.join.BeltTableJoin;
import com.solrevex.extension.indatabase.db.step.DbStep;
import com.solrevex.extension.indatabase.db.step.Join;
import com.solrevex.extension.indatabase.exceptions.ConnectionEntryNotFound;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.OperatorOrSetupError;
import com.solrevex.extension.indatabase.metadata.DbMetaDataTools;
import com.solrevex.extension.indatabase.metadata.DbTableColumnMetaData;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TableUnionRule;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Operator to join two TableDbSteps.
 */
public class JoinOperator extends AbstractNestedOperator {

    /**
     * Port name, also passed as an argument in error messages and used to find the port whose meta
     * data fills the left key attribute chooser.
     */
    private static final String LEFT_EXAMPLE_SET_INPUT = "left";

    /**
     * Counterpart of the left name for the right input, with the same uses in error messages and
     * the right key attribute chooser.
     */
    private static final String RIGHT_EXAMPLE_SET_INPUT = "right";

    private InputPort leftInput = createInputPortWithPrecondition(LEFT_EXAMPLE_SET_INPUT);

    private InputPort rightInput = createInputPortWithPrecondition(RIGHT_EXAMPLE_SET_INPUT);

    /**
     * Single output port; getOutputPort exposes it, and modifyMetaData records it in the meta-data
     * history.
     */
    private OutputPort joinOutput = getOutputPorts().createPort("join");

    public JoinOperator(OperatorDescription description) {
        super(description, false);
        // The rule merges the meta data of both inputs into joinOutput. Its "_from_es2" postfix is
        // replaced at call time by getPostfix.
        getTransformer().addRule(new TableUnionRule(leftInput, rightInput, joinOutput, "_from_es2") {

            @Override
            protected String getPostfix() {
                // Returning null disables renaming. This follows the same parameter as keepAll in
                // buildDbStep: duplicate attributes get the "_from_es2" postfix only while
                // remove_double_attributes is unchecked.
                return getParameterAsBoolean("remove_double_attributes") ? null : "_from_es2";
            }

            @Override
            protected TableMetaData modifyMetaData(TableMetaData leftMD, TableMetaData rightMD) {
                // Meta data comes from building the same DbStep used at execution time, so the
                // preview matches the generated SQL. If either input has no database column meta
                // data, the result is empty meta data.
                DbTableColumnMetaData leftDbcmd = DbMetaDataTools.readColumnMetaData(leftMD);
                // Both inputs need database column meta data; if either read yields null, the join
                // cannot be rebuilt for the preview.
                DbTableColumnMetaData rightDbcmd = DbMetaDataTools.readColumnMetaData(rightMD);
                TableMetaData defaultOutput = new TableMetaData();
                if (leftDbcmd != null && rightDbcmd != null) {
                    try {
                        // buildDbStep runs checkParameters first, so missing or mismatched keys
                        // come out here as OperatorOrSetupError.
                        DbStep dbStep = buildDbStep(leftDbcmd.getDbStep(), rightDbcmd.getDbStep());
                        TableMetaData md = DbMetaDataTools.buildTableMetaData(getProvider(), dbStep);
                        md.addToHistory(getOutputPort());
                        return md;
                    } catch (UndefinedParameterError | NestNotFoundException | ConnectionEntryNotFound e) {
                        return defaultOutput;
                    } catch (OperatorOrSetupError e) {
                        // Errors carried by the exception are attached to this operator, so
                        // invalid keys are reported at design time.
                        e.addSetupError(JoinOperator.this);
                        return defaultOutput;
                    }
                }
                return defaultOutput;
            }

        });
    }

    @Override
    protected OutputPort getOutputPort() {
        // Ties the base class's output handling to the "join" port, which is also the port written
        // into the meta-data history.
        return joinOutput;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // The parameters of the base class come first, and the join options are appended after
        // them.
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeBoolean("remove_double_attributes", "Indicates if double attributes should be removed or renamed", true));
        // Default index 0 selects the first entry of JOIN_TYPES. buildDbStep upper-cases the
        // chosen name and passes it to Join.JoinType.valueOf, so each entry must equal an enum
        // constant apart from case, or valueOf throws IllegalArgumentException.
        types.add(new ParameterTypeCategory("join_type", "Specifies which join should be executed.", BeltTableJoin.JOIN_TYPES,
                0, false));
        // Each list entry is a two-element array: index 0 is the left attribute and index 1 the
        // right one. Each chooser is filled from the meta data of its own input port.
        ParameterType joinAttributes = new ParameterTypeList("key_attributes",
                "The attributes which shall be used for join. Attributes which shall be matched must be of the same type.",
                new ParameterTypeAttribute("left_key_attributes", "The attribute in the left example set to be used for the join.",
                        getInputPorts().getPortByName(LEFT_EXAMPLE_SET_INPUT), true),
                new ParameterTypeAttribute("right_key_attributes",
                        "The attribute in the right example set to be used for the join.",
                        getInputPorts().getPortByName(RIGHT_EXAMPLE_SET_INPUT), true),
                false);
        // At least one key pair is required. buildDbStep also rejects an empty list through
        // checkParameters.
        joinAttributes.setOptional(false);
        types.add(joinAttributes);
        ParameterType keepBoth = new ParameterTypeBoolean("keep_both_join_attributes",
                "If checked, both columns of a join pair will be kept. Usually this is unneccessary since both attributes are identical.",
                false, true);
        types.add(keepBoth);
        return types;
    }

    /**
     * inputs must hold at least two steps, with the left step at index 0 and the right step at
     * index 1. Any further entries are ignored.
     */
    @Override
    public DbStep buildDbStep(DbStep... inputs)
            throws UndefinedParameterError, NestNotFoundException, ConnectionEntryNotFound, OperatorOrSetupError {
        // Validation runs before the join is built and stops at the first invalid key pair.
        checkParameters(getProvider(), inputs[0], inputs[1]);
        return Join.builder()
                .left(inputs[0])
                .right(inputs[1])
                .keepBothKeys(getParameterAsBoolean("keep_both_join_attributes"))
                .keepAll(!getParameterAsBoolean("remove_double_attributes")) // keep all the input attributes if remove double attributes is unchecked
                .type(Join.JoinType.valueOf(getParameterAsString("join_type").toUpperCase()))
                .keys(getParameterList("key_attributes")
                        .stream()
                        .flatMap(pair -> Stream.of(pair[0],pair[1]))
                        .toArray(String[]::new))
                .build();
    }


    /**
     * Checks the key_attributes.
     */
    private void checkParameters(DatabaseProvider provider, DbStep left, DbStep right) throws OperatorOrSetupError, UndefinedParameterError {
        // Each entry is a pair of the form [left name, right name].
        List<String[]> keys = getParameterList("key_attributes");
        // An empty list gives both a setup error, whose quick fix opens the key_attributes
        // parameter, and a user error for runtime.
        if (keys.isEmpty()) {
            throw new OperatorOrSetupError()
                    .withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
                            Collections.singletonList(new ParameterSettingQuickFix(this,"key_attributes")), "parameter.required_missing", "key_attributes"))
                    .withUserError(new UserError(this, "join.no_key_attributes_list"));
        }
        // These maps hold destination column name to type code. The types are looked up only after
        // both names have been checked to exist.
        Map<String, Integer> leftColumns = new HashMap<>();
        // If two columns share a destination name, the later one's type replaces the earlier one's
        // in the map.
        left.getColumns(provider).forEach(c -> leftColumns.put(c.getDestCol(), c.getType()));
        Map<String, Integer> rightColumns = new HashMap<>();
        right.getColumns(provider).forEach(c -> rightColumns.put(c.getDestCol(), c.getType()));
        for (String[] p : keys) {
            // A missing left name is reported on the left port, and the user error names the
            // missing attribute first and its partner second.
            if (!leftColumns.containsKey(p[0])) {
                throw new OperatorOrSetupError()
                        .withMetaDataError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, leftInput, "missing_attribute", p[0]))
                        .withUserError(new UserError(this, "join.illegal_key_attribute", p[0], LEFT_EXAMPLE_SET_INPUT,
                                p[1], RIGHT_EXAMPLE_SET_INPUT));
            }
            // For a missing right name the arguments are swapped, so that the missing name again
            // comes first in the message.
            if (!rightColumns.containsKey(p[1])) {
                throw new OperatorOrSetupError()
                        .withMetaDataError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, rightInput, "missing_attribute", p[1]))
                        .withUserError(new UserError(this, "join.illegal_key_attribute", p[1], RIGHT_EXAMPLE_SET_INPUT,
                                p[0], LEFT_EXAMPLE_SET_INPUT));
            }

            // Database type codes are converted to value-type indices so that they can be compared
            // in the ontology.
            int leftType = DbMetaDataTools.getSolreVexTypeIndex(leftColumns.get(p[0]));
            int rightType = DbMetaDataTools.getSolreVexTypeIndex(rightColumns.get(p[1]));
            // Keys are compatible when one value type is the same as, or a subtype of, the other
            // in the ontology. Identical types always pass.
            if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(leftType, rightType)
                    && !Ontology.ATTRIBUTE_VALUE_TYPE.isA(rightType, leftType)) {
                // The setup error is registered directly so the type mismatch also shows at design
                // time. The exception then reports it at runtime.
                addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "attributes_type_mismatch",
                        p[0], LEFT_EXAMPLE_SET_INPUT, p[1], RIGHT_EXAMPLE_SET_INPUT));
                // The check stops at the first bad pair, so later pairs are not examined until
                // this one is corrected.
                throw new OperatorOrSetupError()
                        .withUserError(new UserError(this, "join.illegal_key_attribute", p[1], RIGHT_EXAMPLE_SET_INPUT,
                                p[0], LEFT_EXAMPLE_SET_INPUT));
            }
        }
    }

}
