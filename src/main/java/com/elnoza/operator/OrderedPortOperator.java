package com.elnoza.operator;

import com.solrevex.operator.OperatorDescription;

/**
 * A licensed operator whose ports are made by port extenders and plain ports side by side.
 */
public abstract class OrderedPortOperator extends LicensedOperator {

    public OrderedPortOperator(OperatorDescription description) {
        super(description);
    }
}
