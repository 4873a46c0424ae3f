package com.elnoza.parameters.conditions;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.conditions.ParameterCondition;

/**
 * Holds depending on the class of the operator's parent: with {@code whenChild} false, while the parent is not of the
 * given class (e.g. a property name, which the outermost element directly under the writer does not need). For an
 * operator without a parent yet, it holds as {@code whenWithoutParent} says.
 */
public class ChildOperatorParameterCondition extends ParameterCondition {

    private static final long serialVersionUID = 1L;

    private final transient Operator operator;
    private final Class<?> parentClass;
    private final boolean whenChild;
    private final boolean whenWithoutParent;

    public ChildOperatorParameterCondition(Operator operator, Class<?> parentClass, boolean whenChild, boolean becomeMandatory,
            boolean whenWithoutParent) {
        super(operator, becomeMandatory);
        this.operator = operator;
        this.parentClass = parentClass;
        this.whenChild = whenChild;
        this.whenWithoutParent = whenWithoutParent;
    }

    @Override
    public boolean isConditionFullfilled() {
        if (operator.getParent() == null) {
            return whenWithoutParent;
        }
        return parentClass.isInstance(operator.getParent()) == whenChild;
    }
}
