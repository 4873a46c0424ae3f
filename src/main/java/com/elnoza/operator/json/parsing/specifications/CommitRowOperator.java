/*
 * Adds a commit step to JSON parser specifications. For each specification object on a connected
 * input, a CommitParseAction bound to that object's current path is registered as a leave action,
 * and the objects are then handed on to the paired outputs. Port pairs come from a
 * OneToOneExtender, whose pass-through rule forwards each input's metadata unchanged.
 */
package com.elnoza.operator.json.parsing.specifications;

import com.elnoza.json.actions.CommitParseAction;
import com.elnoza.license.ProductInformation;
import com.elnoza.objects.JSONParserSpecificationObject;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.extension.PluginInitWebAutomationExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;

import java.util.List;

public class CommitRowOperator extends LicensedOperator {

    private OneToOneExtender parseSpecificationExtender = new OneToOneExtender("parse specifications", getInputPorts(), getOutputPorts());

    public CommitRowOperator(final OperatorDescription description) {
        super(description);

        parseSpecificationExtender.start();
        getTransformer().addRule(parseSpecificationExtender.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // The list holds one entry per managed input; entries may be null and are skipped below.
        List<JSONParserSpecificationObject> parserObjects = parseSpecificationExtender.getDataOrNull(JSONParserSpecificationObject.class);

        for (JSONParserSpecificationObject parserObject : parserObjects) {
            if (parserObject != null) {
                parserObject.addLeaveAction(new CommitParseAction(parserObject.getCurrentPath()));
            }
        }
        // The leave actions are added to the received objects before they are forwarded.
        parseSpecificationExtender.passDataThrough();
    }

    /**
     * Adds no parameters of its own.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        return super.getParameterTypes();
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAutomationExtension.PRODUCT_INFORMATION;
    }

}
