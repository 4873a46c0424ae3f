/*
 * Converts one column to the type chosen by a wrong-type check. It creates conversion operators,
 * adds them to an execution unit behind the given output port, and returns the last new output
 * port, so the next fix in ProcessCreator.updateExecutionUnit can chain onto it. The target type
 * picks the branch: NUMERIC builds two or three operators, TEXT, DATETIME and BINOMINAL build one
 * each, and any other value adds nothing. Only the first entry of attributeNames is used, and
 * guessedFormat supplies both the number separators and the date pattern.
 */
package com.solrevex.extension.datastructure.dataquality.backend.qualityfixes;

import com.solrevex.extension.datastructure.dataquality.backend.attributequalitychecks.WrongTypeCheck;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractDefaultFixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.filter.AttributeValueReplace;
import com.solrevex.operator.preprocessing.filter.Nominal2Date;
import com.solrevex.operator.preprocessing.filter.Nominal2String;
import com.solrevex.operator.preprocessing.filter.NominalNumbers2Numerical;
import com.solrevex.operator.preprocessing.filter.NominalToBinominal;
import com.solrevex.operator.preprocessing.filter.Numerical2Real;
import com.solrevex.operator.preprocessing.filter.Real2Integer;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.tools.OperatorService;

import java.util.List;

public class ChangeTypeFix extends AbstractDefaultFixCreator {
    public static final String NAME = "Change Column Type";
    public static final QualityFixType KEY = QualityFixType.CHANGE_TYPE;
    public static final String DESCRIPTION = "Change column type to %s.";
    /**
     * Only index 0 is read by updateProcess, so the list must hold at least one name for any
     * converting branch.
     */
    private List<String> attributeNames;
    private WrongTypeCheck.TargetType targetType;
    private String guessedFormat;

    /**
     * Defaults to true, so a numeric conversion ends with a real column; the integer step can only
     * run after setToRealOnly(false).
     */
    private boolean toRealOnly = true;

    public ChangeTypeFix(List<String> attributeNames, WrongTypeCheck.TargetType targetType, String guessedFormat) {
        this.attributeNames = attributeNames;
        this.targetType = targetType;
        this.guessedFormat = guessedFormat;
    }

    @Override
    public QualityFixType getKey() {
        return KEY;
    }

    @Override
    public String getDescription() {
        // The lower-cased string of the target type fills the %s placeholder of DESCRIPTION.
        return String.format(DESCRIPTION, targetType.toString().toLowerCase());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public OutputPort updateProcess(ExecutionUnit process, OutputPort previousOutputPort) throws OperatorCreationException {
        OutputPort updatedProcess;

        Operator currentOperator;
        // Switching on targetType throws NullPointerException if it was never set, for example
        // after the no-argument constructor.
        switch (targetType) {
            case NUMERIC:
                // US style is assumed, with '.' for decimals and ',' for grouping, so "1,234.5"
                // parses as 1234.5; a NONUS guess swaps both, so "1.234,5" gives the same value.
                // guessedFormat must be non-null here because equals is called on it.
                String doubleDecimal = ".";
                String doubleGrouping = ",";

                if (guessedFormat.equals(WrongTypeCheck.DecimalFormats.NONUS.toString())) {
                    doubleDecimal = ",";
                    doubleGrouping = ".";
                }
                //Add Replace Operator
                currentOperator = OperatorService.createOperator(AttributeValueReplace.class);
                currentOperator.setParameter("attribute_filter_type", AttributeSubsetSelector.CONDITION_NAMES[1]);
                currentOperator.setParameter("attribute", attributeNames.get(0));
                currentOperator.setParameter("include_special_attributes", Boolean.TRUE.toString());
                // Blanks are removed before parsing, so a value like "1 234" reaches the number
                // parser as "1234".
                currentOperator.setParameter("replace_what", " ");
                currentOperator.setParameter("replace_by", "");

                // Each step takes the port returned by the step before it, so the operators run in
                // the order they are added.
                updatedProcess = addSingleProcessingOperator(process, currentOperator, previousOutputPort);


                // Converts the cleaned nominal values to numbers using the decimal and grouping
                // characters picked above.
                currentOperator = OperatorService.createOperator(NominalNumbers2Numerical.class);
                currentOperator.setParameter("attribute_filter_type", AttributeSubsetSelector.CONDITION_NAMES[1]);
                currentOperator.setParameter("attribute", attributeNames.get(0));
                currentOperator.setParameter("include_special_attributes", Boolean.TRUE.toString());
                currentOperator.setParameter("unparsable_value_handling", NominalNumbers2Numerical.UNPARSABLE_VALUES_HANDLING_METHOD[0]);
                currentOperator.setParameter("decimal_character", doubleDecimal);
                // Grouping is switched on so that the grouping character chosen above is honoured
                // while parsing.
                currentOperator.setParameter("grouped_digits", Boolean.TRUE.toString());
                currentOperator.setParameter("grouping_character", doubleGrouping);

                updatedProcess = addSingleProcessingOperator(process, currentOperator, updatedProcess);

                //If selected to real operator is added
                if (toRealOnly) {
                    currentOperator = OperatorService.createOperator(Numerical2Real.class);
                    currentOperator.setParameter("attribute_filter_type", AttributeSubsetSelector.CONDITION_NAMES[1]);
                    currentOperator.setParameter("attribute", attributeNames.get(0));
                    currentOperator.setParameter("include_special_attributes", Boolean.TRUE.toString());
                    updatedProcess = addSingleProcessingOperator(process, currentOperator, updatedProcess);
                }

                //Add Real2Integer if the format has no decimals and real conversion is not forced
                if (guessedFormat.equals(WrongTypeCheck.DecimalFormats.NONE.toString()) && !toRealOnly) {
                    currentOperator = OperatorService.createOperator(Real2Integer.class);
                    currentOperator.setParameter("attribute_filter_type", AttributeSubsetSelector.CONDITION_NAMES[1]);
                    currentOperator.setParameter("attribute", attributeNames.get(0));
                    currentOperator.setParameter("include_special_attributes", Boolean.TRUE.toString());

                    updatedProcess = addSingleProcessingOperator(process, currentOperator, updatedProcess);
                }

                break;
            case TEXT:
                currentOperator = OperatorService.createOperator(Nominal2String.class);
                currentOperator.setParameter("attribute_filter_type", AttributeSubsetSelector.CONDITION_NAMES[1]);
                currentOperator.setParameter("attribute", attributeNames.get(0));
                currentOperator.setParameter("include_special_attributes", Boolean.TRUE.toString());

                updatedProcess = addSingleProcessingOperator(process, currentOperator, previousOutputPort);
                break;
            case DATETIME:
                currentOperator = OperatorService.createOperator(Nominal2Date.class);
                // Unlike the other branches, this operator takes the column by name directly and
                // reads guessedFormat as a date pattern. For DATETIME the guess must therefore be
                // a pattern rather than one of the decimal format names; dates are read in UTC.
                currentOperator.setParameter("attribute_name", attributeNames.get(0));
                currentOperator.setParameter("date_type", Nominal2Date.VALUE_TYPES[0]);
                currentOperator.setParameter("date_format", guessedFormat);
                currentOperator.setParameter("time_zone", "UTC");

                updatedProcess = addSingleProcessingOperator(process, currentOperator, previousOutputPort);
                break;
            case BINOMINAL:
                currentOperator = OperatorService.createOperator(NominalToBinominal.class);
                currentOperator.setParameter("attribute_filter_type", AttributeSubsetSelector.CONDITION_NAMES[1]);
                currentOperator.setParameter("attribute", attributeNames.get(0));
                currentOperator.setParameter("include_special_attributes", Boolean.TRUE.toString());

                updatedProcess = addSingleProcessingOperator(process, currentOperator, previousOutputPort);
                break;
            default:
                // An unhandled target type adds no operator and hands the incoming port back, so
                // the chain passes through unchanged.
                updatedProcess = previousOutputPort;
        }

        return updatedProcess;
    }

    public void setToRealOnly(boolean toRealOnly) {
        this.toRealOnly = toRealOnly;
    }

    /**
     * Leaves all fields null; attributeNames, targetType and guessedFormat must be set through the
     * setters before updateProcess is called.
     */
    public ChangeTypeFix() {
    }

    public List<String> getAttributeNames() {
        return attributeNames;
    }

    public void setAttributeNames(List<String> attributeNames) {
        this.attributeNames = attributeNames;
    }

    public WrongTypeCheck.TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(WrongTypeCheck.TargetType targetType) {
        this.targetType = targetType;
    }

    public String getGuessedFormat() {
        return guessedFormat;
    }

    public void setGuessedFormat(String guessedFormat) {
        this.guessedFormat = guessedFormat;
    }
}
