package com.solrevex.extension.datastructure.operator.data_module;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;

/**
 * Carries its details in fields rather than a message; they are rendered only through getUserError
 * or getMetaDataError.
 */
public class ReferenceSetNotConnectedException extends Exception{

    private static final long serialVersionUID = 1013210965419792115L;

    private final String parameterKey;

    private final String selectionMethod;

    private final String portName;

    private static final String USER_ERROR_KEY = "data_module.reference_set_not_connected";

    private static final String META_DATA_ERROR_KEY = "data_structure_extension.data_module.reference_set_not_connected";


    /**
     * Constructs a new {@link ReferenceSetNotConnectedException}
     *
     * @param parameterKey
     *  the key of the parameter w.r.t. which the reference set is missing
     * @param selectionMethod
     *  name of the selection method of the parameter
     * @param portName
     *  name of the missing reference set port
     */
    public ReferenceSetNotConnectedException(final String parameterKey, final String selectionMethod,
                                             final String portName) {
        super();

        this.parameterKey = parameterKey;
        this.selectionMethod = selectionMethod;
        this.portName = portName;
    }


    /**
     * Turns this exception into a user error for the given {@link Operator}.
     *
     * @param operator
     *  operator in which context the user error should be raised
     *
     * @return
     *  the user error containing all relevant info
     */
    public UserError getUserError(final Operator operator) {
        // Runtime form. Arguments are passed in the same order as in getMetaDataError, so both
        // message keys must use the same placeholder order.
        return new UserError(operator, USER_ERROR_KEY, parameterKey, selectionMethod, portName);
    }


    /**
     * Turns this exception into a meta data error for the given {@link Port}.
     *
     * @param port
     *  the port at which the error should be raised
     *
     * @return
     *  the meta data error containing all relevant info
     */
    public SimpleMetaDataError getMetaDataError(final Port port) {
        // Design-time form reported at the given port, always with ERROR severity.
        return new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, port, META_DATA_ERROR_KEY, parameterKey,
                selectionMethod, portName);
    }

}
