/*
 * Gathers objects from a growing set of input ports, tags each one's source with a user-given
 * suffix, and keeps a running collection of them in the process's IOObject cache under a
 * user-given name. The first run under a name stores a new collection; later runs under the same
 * name append this run's objects to the cached one. The output port delivers only the objects of
 * the current run, not the accumulated cache. At setup time a meta data rule works out the most
 * general object class shared by all connected inputs and describes the output collection with it.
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

    public static final String PARAMETER_UNFOLD = "unfold";
    /**
     * Port extender that adds a new input port whenever the last one is connected; start() in the
     * constructor activates that behaviour.
     */
    private final InputPortExtender inExtender = new InputPortExtender("input", getInputPorts());
    private final OutputPort collectionOutput = getOutputPorts().createPort("collection");
    private static final String OBJECTNAME = "objectname";
    private static final String NAMINGCONVENTION = "naming_convention";


    public PersistentCollector(OperatorDescription description) {
        super(description);
        inExtender.start();
        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                // check if all inputs support a common superclass
                MetaData commonSupertype = null;
                // Collection meta data on an input is always unwrapped to its innermost element
                // meta data before comparison.
                boolean unfold = true;
                for (InputPort in : inExtender.getManagedPorts()) {
                    MetaData md = in.getMetaData();
                    if (unfold && md instanceof CollectionMetaData) {
                        md = ((CollectionMetaData) md).getElementMetaDataRecursive();
                    }
                    if (md == null) {
                        continue;
                    }
                    // Keeps the most general class seen so far: with an ExampleSet input followed
                    // by a plain IOObject input, the IOObject meta data replaces the ExampleSet
                    // one because IOObject is assignable from ExampleSet.
                    if (commonSupertype == null) {
                        commonSupertype = md;
                    } else if (!commonSupertype.getObjectClass().equals(md.getObjectClass())) {
                        if (md.getObjectClass().isAssignableFrom(commonSupertype.getObjectClass())) {
                            commonSupertype = md;
                        } else if (!commonSupertype.getObjectClass().isAssignableFrom(md.getObjectClass())) {
                            in.addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, in, "incompatible_ioobjects", commonSupertype.getObjectClass().getSimpleName(), md.getObjectClass().getSimpleName()));
                            collectionOutput.deliverMD(new CollectionMetaData(new MetaData()));
                            return;
                        }
                    }
                }
                // If every input had null meta data, commonSupertype stays null and that is what
                // the collection meta data is built from.
                collectionOutput.deliverMD(new CollectionMetaData(commonSupertype));
            }
        });
    }


    @Override
    public void doWork() throws OperatorException {
        // Retrieve input and append the postfix to the source of each object
        List<IOObject> list = inExtender.getData(IOObject.class, true);

        for(IOObject ioObject : list) {
            // The suffix is appended to each object's existing source in place, so the cached and
            // the delivered collections both see the renamed sources.
            ioObject.setSource(ioObject.getSource() + getParameterAsString(NAMINGCONVENTION));
        }

        // Retrieve the object name from the user defined parameter
        String objectname = getParameterAsString(OBJECTNAME);

        IOObject object = null;

        // The cache belongs to the running process, so collections persist across repeated runs of
        // this operator within it and are keyed only by the object name.
        object = this.getProcess().getIOObjectCache().get(objectname);
        if(object == null) {
            getProcess().getIOObjectCache().store(objectname,new IOObjectCollection(list));
        } else {
            // Anything already cached under this name must be an IOObjectCollection, otherwise
            // this cast throws ClassCastException.
            IOObjectCollection<IOObject> currentCollection = (IOObjectCollection<IOObject>)object;

            for(IOObject ioObject : list) {
                currentCollection.add(ioObject);
            }

            // Storing again under the same name keeps the cache entry pointing at the extended
            // collection.
            getProcess().getIOObjectCache().store(objectname,currentCollection);
        }

        collectionOutput.deliver(new IOObjectCollection(list));
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Both parameters are required strings; the name selects the cache entry and the postfix
        // is appended to every source.
        types.add(new ParameterTypeString(OBJECTNAME,"Provide a unique name to the object collection",false));
        types.add(new ParameterTypeString(NAMINGCONVENTION,"Provide a unique postfix to the object collection",false));

        return types;
    }
}
