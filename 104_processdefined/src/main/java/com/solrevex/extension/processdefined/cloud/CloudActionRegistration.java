/*
 * Exposes the "Extract into Subprocess" feature to the Cloud front end by handing two callbacks to
 * a studio action registry, which is found by reflection at run time. The check callback tells
 * whether a selected operator can be extracted, and the extraction callback performs the
 * extraction. Both callbacks take a list of objects and reject anything other than exactly one
 * operator. The enum has no constants and only holds the static register method.
 */
package com.solrevex.extension.processdefined.cloud;

import com.solrevex.extension.processdefined.actions.ExtractIntoSubprocessAction;
import com.solrevex.extension.processdefined.operator.OpenableCustomOperator;
import com.solrevex.operator.Operator;
import com.solrevex.tools.FunctionWithThrowable;
import com.solrevex.tools.LogService;

import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;

/**
 * Contains extension hooks needed for SolreVex Cloud.
 *
 */
public enum CloudActionRegistration {

    ;

    /**
     * Registers Cloud Actions for "Extract into Subprocess".
     */
    public static void register() {

        // Answers Boolean true only for a single operator that is an OpenableCustomOperator and
        // not hidden, and false for any other single operator; it throws for an empty list, a list
        // of two or more, or a non-operator element.
        FunctionWithThrowable<List<Object>, Object, Exception> checkFunction = new FunctionWithThrowable<>() {
            @Override
            public Object applyWithException(List<Object> objects) throws Exception {
                if (objects.size() == 1 && objects.get(0) instanceof Operator) {
		            return objects.get(0) instanceof OpenableCustomOperator && !((OpenableCustomOperator) objects.get(0)).isHidden();
                } else {
                    throw new IllegalArgumentException("Expected exactly one operator");
                }
            }
        };

        // Repeats the check callback's tests so that a direct call cannot extract a hidden or
        // non-custom operator; here a failed test throws instead of returning false.
        FunctionWithThrowable<List<Object>, Object, Exception> extractionFunction = new FunctionWithThrowable<>() {
            @Override
            public Object applyWithException(List<Object> objects) throws Exception {
                if (objects.size() == 1 && objects.get(0) instanceof Operator) {
		            if (objects.get(0) instanceof OpenableCustomOperator && !((OpenableCustomOperator) objects.get(0)).isHidden()) {
                        ExtractIntoSubprocessAction.extractCustomOperator((Operator) objects.get(0));
                    } else {
                        throw new IllegalArgumentException("Expected non-hidden custom operator");
                    }
                } else {
                    throw new IllegalArgumentException("Expected exactly one operator");
                }
                return null;
            }
        };

        Class<?> myClass;
        try {
            // The registry is looked up by name, so a missing class, a missing method or a failed
            // invoke is only logged as a warning; if the second invoke fails, the first action
            // stays registered.
            myClass = Class.forName("com.solrevex.studio.internal.ActionRegistry");
            Method registerAction = myClass.getDeclaredMethod("registerAction", String.class, FunctionWithThrowable.class);
            registerAction.invoke(null, "isExtractableCustomOperator", checkFunction);
            registerAction.invoke(null, "extractCustomOperator", extractionFunction);
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to register Cloud Actions", e);
        }
    }
}
