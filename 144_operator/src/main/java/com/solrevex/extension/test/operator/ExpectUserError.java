package com.solrevex.extension.test.operator;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.MultiOutputPortPairExtender;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Operator class that executes its subprocess and expects a UserError to occur.
 */
public class ExpectUserError extends OperatorChain {

    private static final int SUBPROCESS = 0;
    public static final String PARAMETER_I18N_KEY = "i18n_key";
    /**
     * MultiOutputPortPairExtender to pass on all input data to the first subprocess (the only subprocess) of this operator
     */
    private final MultiOutputPortPairExtender inputExtender = new MultiOutputPortPairExtender("in", getInputPorts(), new OutputPorts[]{getSubprocess(SUBPROCESS).getInnerSources()});

    /**
     * Constructor to build a new ExpectUserError. The only subprocess gets an inputExtender and will consume all of its input.
     * @param description
     * 		The operator description.
     */
    public ExpectUserError(OperatorDescription description) {
        super(description, "Subprocess");
        // Starting the extender creates the port pairs; the pass-through rule forwards input
        // metadata to the inner sources.
        inputExtender.start();
        getTransformer().addRule(inputExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(SUBPROCESS)));
    }

    @Override
    public void doWork() throws OperatorException {
        ExecutionUnit subprocess = getSubprocess(SUBPROCESS);
        //clear anything leftover
        subprocess.getInnerSinks().clear(4);
        //pass all input to inner subprocess
        inputExtender.passDataThrough();

        boolean errorThrown = false;
        // Only UserError is caught here; any other exception leaves doWork unhandled.
        try {
            subprocess.execute();
        } catch (UserError e) {
            errorThrown = true;
            // Code -1 means the error is identified by a text key. Otherwise the numeric code is
            // compared as a decimal string, e.g. code 317 matches the parameter value "317".
            if (e.getCode() == -1) {
                //text message (i18n without number)
                if (e.getErrorIdentifier().equals(getParameter(PARAMETER_I18N_KEY))) {
                    LogService.getRoot().log(Level.INFO, "UserError " + e.getErrorIdentifier() + " occurred and will be neglected by " + getName() + ": " + e.getMessage(), e);
                } else {
                    // A different UserError than expected is replaced by one naming both the
                    // actual and the expected error.
                    throw new UserError(this, "test.expect_usererror.wrong_error", e.getErrorIdentifier(), getParameter(PARAMETER_I18N_KEY));
                }
            } else {
                //i18n with error number
                if (Integer.toString(e.getCode()).equals(getParameter(PARAMETER_I18N_KEY))) {
                    LogService.getRoot().log(Level.INFO, "UserError " + e.getCode() + " occurred and will be neglected by " + getName() + ": " + e.getMessage(), e);
                } else {
                    throw new UserError(this, "test.expect_usererror.wrong_error", e.getCode(), getParameter(PARAMETER_I18N_KEY));
                }
            }
        }
        //if other type of error happened, it will pass. only if no error occurs, this will raise an error
        if (!errorThrown) {
            // The subprocess completed without a UserError, which counts as a failure of this
            // operator.
            throw new UserError(this, "test.expect_usererror.no_error", getParameter(PARAMETER_I18N_KEY));
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // The operator's own key parameter is listed before the inherited ones.
        List<ParameterType> types = new LinkedList<>();
        types.add(new ParameterTypeString(PARAMETER_I18N_KEY, "The i18n_key of the error that the operator expects to occur..", false));
        types.addAll(super.getParameterTypes());
        return types;
    }
}
