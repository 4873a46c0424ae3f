package com.elnoza.operator;

import com.solrevex.operator.OperatorDescription;

/**
 * A licensed operator chain whose ports are made by port extenders and plain ports side by side.
 */
public abstract class OrderedPortOperatorChain extends LicensedOperatorChain {

    public OrderedPortOperatorChain(OperatorDescription description, String subprocessName) {
        super(description, subprocessName);
    }
}
