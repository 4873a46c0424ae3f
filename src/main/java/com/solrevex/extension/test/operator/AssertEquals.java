/*
 * Operator that compares every input on its extendable input ports against the first one, and
 * delivers the first on its output when all of them match. The constructor starts the port
 * extender and adds a pass-through rule so the output's meta data follows the inputs. On a
 * mismatch, doWork throws a user error naming the 1-based position of the differing input.
 */
package com.solrevex.extension.test.operator;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.test_utils.RapidAssert;

import java.util.List;

import org.junit.ComparisonFailure;

/**
 * Operator that asserts that all its inputs are equal before delivering one of them.
 * If they are not, a UserError is thrown.
 */
public class AssertEquals extends Operator {
    private final InputPortExtender inputExtender = new InputPortExtender("input", getInputPorts());
    private final OutputPort equalOutput = getOutputPorts().createPort("equal");

    public AssertEquals(OperatorDescription description) {
        super(description);

        inputExtender.start();
        getTransformer().addRule(inputExtender.makePassThroughRule(equalOutput));
    }

    @Override
    public void doWork() throws OperatorException {
        // With an empty list, nothing is compared and the output gets no object.
        List<IOObject> data = inputExtender.getData(IOObject.class, false);
        if (data.isEmpty()) {
            return;
        }
        IOObject first = data.get(0);
        for (int i = 1; i < data.size(); i++) {
            try {
                RapidAssert.assertEquals(data.get(i), first);
            } catch (ComparisonFailure e) {
                // the error id depends on whether the objects differ or could not be compared at all
                String message = e.getMessage().replace("<", "''").replace(">", "''");
                String errorId = "assert_equals.";
                if (message.contains("not equal")) {
                    errorId += "not_equal";
                } else {
                    errorId += "cannot_compare";
                }
                // The position is i + 1, so the second input (i = 1) is reported as 2.
                throw new UserError(this, errorId, i + 1, message);
            } catch (AssertionError e) {
               // Any other assertion error is always reported as not equal.
               String message = e.getMessage().replace("<", "''").replace(">", "''");
               throw new UserError(this, "assert_equals.not_equal", i + 1, message);
            }
        }
        equalOutput.deliver(first);
    }
}
