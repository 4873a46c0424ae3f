/*
 * Wraps a precondition and switches it on or off by the connection state of a port, tested anew at
 * each call. While that state equals whenConnected, check, isCompatible and assumeSatisfied go to
 * the wrapped condition. Otherwise check and assumeSatisfied do nothing and isCompatible gives
 * true.
 */
package com.elnoza.process.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.CompatibilityLevel;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;

/**
 * Applies a precondition only while a port is connected (or, with {@code whenConnected} false, only while it is
 * not).
 */
public class PortConnectedPrecondition implements Precondition {

    /**
     * Used only by getInputPort, not for the switching.
     */
    private final InputPort inputPort;
    private final Precondition condition;
    /**
     * Whose connection state decides; it can be a different port from inputPort.
     */
    private final InputPort conditionPort;
    private final boolean whenConnected;

    public PortConnectedPrecondition(InputPort inputPort, Precondition condition, InputPort conditionPort, boolean whenConnected) {
        this.inputPort = inputPort;
        this.condition = condition;
        this.conditionPort = conditionPort;
        this.whenConnected = whenConnected;
    }

    private boolean applies() {
        // With whenConnected true and conditionPort unconnected this is false, so the condition is
        // skipped.
        return conditionPort.isConnected() == whenConnected;
    }

    @Override
    public void check(MetaData metaData) {
        if (applies()) {
            condition.check(metaData);
        }
    }

    @Override
    public String getDescription() {
        return condition.getDescription();
    }

    @Override
    public boolean isCompatible(MetaData input, CompatibilityLevel level) {
        // While the condition does not apply, any meta data counts as compatible.
        return !applies() || condition.isCompatible(input, level);
    }

    @Override
    public void assumeSatisfied() {
        if (applies()) {
            condition.assumeSatisfied();
        }
    }

    @Override
    public MetaData getExpectedMetaData() {
        // Passed through even while the condition does not apply.
        return condition.getExpectedMetaData();
    }

    public InputPort getInputPort() {
        return inputPort;
    }
}
