/*
 * Gathers the objects on all connected input ports into a collection and keeps it in the process's
 * IOObject cache under a name set by parameter. Each later execution in the same process appends
 * to that one stored collection. Before storing, each object's source gets the naming postfix
 * appended. The output port carries only the objects of the current execution. At design time a
 * meta-data rule derives a common element type from the inputs.
 */
package com.solrevex.extension.operator.blending;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

public class PersistentCollector extends Operator {

    private final InputPortExtender inExtender = new InputPortExtender("input", getInputPorts());
    private final OutputPort collectionOutput = getOutputPorts().createPort("collection");

    public static final String PARAMETER_OBJECTNAME = "objectname";

    public static final String PARAMETER_NAMING_CONVENTION = "naming_convention";

    public PersistentCollector(OperatorDescription description) {
        super(description);
        inExtender.start();
        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                // unfold collections and check class, use first not-null class
                boolean unfold = true;
                MetaData commonSupertype = null;
                for (InputPort in : inExtender.getManagedPorts()) {
                    MetaData md = in.getMetaData();
                    if (unfold && md instanceof CollectionMetaData) {
                        md = ((CollectionMetaData) md).getElementMetaDataRecursive();
                    }
                    if (md == null) {
                        continue;
                    }
                    if (commonSupertype == null) {
                        commonSupertype = md;
                    } else {
                        // if we find a class that is assignable to the collected superType, we keep it
                        // if the superType is assignable to this class, we take this one as superType
                        // in all other cases, a warning is added and generic collection meta data is delivered
                        if (commonSupertype.getObjectClass().equals(md.getObjectClass())) { // exact match
                            continue;
                        } else if (md.getObjectClass().isAssignableFrom(commonSupertype.getObjectClass())) {
                            commonSupertype = md;
                        } else if (commonSupertype.getObjectClass().isAssignableFrom(md.getObjectClass())) ;
                        else {
                            in.addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, in, "incompatible_ioobjects",
                                    commonSupertype.getObjectClass().getSimpleName(), md.getObjectClass().getSimpleName()));
                            collectionOutput.deliverMD(new CollectionMetaData(new MetaData()));
                            return;
                        }
                    }
                }
                // If no port has meta data, commonSupertype stays null and is passed on as it is.
                collectionOutput.deliverMD(new CollectionMetaData(commonSupertype));
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        List<IOObject> list = inExtender.getData(IOObject.class, true);

        for (IOObject ioObject : list) {
            // For example, a source "Read" with postfix "_x" becomes "Read_x". The change applies
            // to the same objects that are both cached and delivered.
            ioObject.setSource(ioObject.getSource() + getParameterAsString(PARAMETER_NAMING_CONVENTION));
        }

        String objectname = getParameterAsString(PARAMETER_OBJECTNAME);
        IOObject object = null;

        // This lookup decides whether to store a new collection or to append to the one left by an
        // earlier execution.
        object = getProcess().getIOObjectCache().get(objectname);

        if (object == null) {
            getProcess().getIOObjectCache().store(objectname, new IOObjectCollection(list));
        } else {
            // The cast assumes that whatever is stored under this name is an IOObjectCollection.
            IOObjectCollection<IOObject> currentCollection = (IOObjectCollection<IOObject>) object;
            for (IOObject ioObject : list) {
                currentCollection.add(ioObject);
            }
            // Stores the grown collection again under the same name.
            getProcess().getIOObjectCache().store(objectname, currentCollection);
        }

        // Builds a new collection over this execution's list only, not over the accumulated one.
        collectionOutput.deliver(new IOObjectCollection(list));
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeString(PARAMETER_OBJECTNAME,"Provide a unique name to the object collection.", false));
        types.add(new ParameterTypeString(PARAMETER_NAMING_CONVENTION,"Provide a unique postfix to the object collection.", false));
        return types;
    }
}
