/*
 * Keeps a growing list of port rows, each pairing one pass-through input port with one
 * pass-through output port in every given output collection, so one incoming object fans out to
 * several outputs. updatePorts sizes the list so every used row stays and free rows follow the
 * last used one. start runs it once and then reruns it whenever the ports or the owning operator
 * change. The readers, deliver, passDataThrough and both metadata rules walk managedRows in order,
 * so list index i is row number i+1.
 */
package com.elnoza.process.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortExtender;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.tools.Observable;
import com.solrevex.tools.Observer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Function;

public class OneToManyExtender implements PortExtender {

    /**
     * Holds a row's input port and its output ports, one per output collection in constructor
     * order; getOutputPorts returns this same list object, not a copy.
     */
    public class PortRow {

        protected InputPort          oneInputPort;
        protected ArrayList<OutputPort> manyOutputPorts;

        public PortRow(InputPort singlePort, ArrayList<OutputPort> multiPorts) {
            oneInputPort = singlePort;
            manyOutputPorts = multiPorts;
        }

        /**
         * A row is free only when neither its input nor any output is connected or locked;
         * updatePorts repeats this test inline instead of calling it.
         */
        public boolean isDisconnected() {
            if (oneInputPort.isConnected() || oneInputPort.isLocked()) {
                return false;
            }
            for (Port port : manyOutputPorts) {
                if (port.isConnected() || port.isLocked()) {
                    return false;
                }
            }
            return true;
        }

        public InputPort getInputPort() {
            return oneInputPort;
        }

        public List<OutputPort> getOutputPorts() {
            return manyOutputPorts;
        }
    }

    /** The name prefix of the managed ports. */
    private final String                               name;
    private final Ports<InputPort>                     oneInputPorts;
    /**
     * One entry per element of the constructor array; createPortRow adds a port to each, so every
     * row has as many outputs as this list has entries.
     */
    private final ArrayList<Ports<OutputPort>> manyOutputPorts;
    private final MetaData                             preconditionMetaData;

    /**
     * Lower bound on the number of rows, set through ensureMinimumNumberOfPorts.
     */
    protected int                                      minNumberOfPorts             = 0;
    /**
     * Upper bound on rows; zero or less, as by default, means no limit.
     */
    protected int                                      maxNumberOfPorts             = -1;
    /**
     * Rows numbered up to this value get a mandatory precondition, later rows an optional one.
     */
    protected int                                      requiredNumberOfConnectedPorts = 0;
    /**
     * Free rows kept after the last used row.
     */
    protected int                                      numberOfFreePorts            = 1;
    /**
     * Only updatePorts adds or removes rows here.
     */
    protected final List<PortRow>                      managedRows                  = new LinkedList<>();
    /**
     * Set while updatePorts adds or removes ports, so the port events those changes fire do not
     * start a nested resize of the list being walked.
     */
    private boolean                                    isChanging                   = false;

    /**
     * Both observers just resize, so any change to the watched ports or operator re-checks which
     * rows are in use.
     */
    private final Observer<Port>                       portObserver                 = new Observer<Port>() {

        @Override
        public void update(Observable<Port> observable, Port arg) {
            updatePorts();
        }
    };
    private final Observer<Operator>                   operatorObserver             = new Observer<Operator>() {

        @Override
        public void update(Observable<Operator> observable, Operator arg) {
            updatePorts();
        }
    };

    /**
     * See {@link #OneToManyExtender(String, InputPorts, OutputPorts[], MetaData)} and {@link #start()}.
     */
    public OneToManyExtender(String name, InputPorts inputPorts, OutputPorts[] multiOutputPorts) {
        // A null precondition means new input ports get none.
        this(name, inputPorts, multiOutputPorts, null);
    }

    /**
     * See {@link #OneToManyExtender(String, InputPorts, OutputPorts[], MetaData)} and {@link #start()}.
     *
     * @param name
     *            name of the ports. A space and a number extension will be added at the
     *            end.
     * @param inputPorts
     *            the {@link InputPorts} to which the new input ports will be added
     * @param multiOutputPorts
     *            the {@link OutputPorts} to which the output ports will be added
     * @param preconditionMetaData
     *            a {@link MetaData} object which defines preconditions for the new input ports; can
     *            be null
     */
    public OneToManyExtender(String name, InputPorts inputPorts, OutputPorts[] multiOutputPorts, MetaData preconditionMetaData) {
        // Zero mandatory rows makes every precondition optional.
        this(name, inputPorts, multiOutputPorts, preconditionMetaData, 0);
    }

    /**
     * See {@link #OneToManyExtender(String, InputPorts, OutputPorts[], MetaData)} and {@link #start()}.
     *
     * @param name
     *            name of the ports. A space and a number extension will be added at the
     *            end.
     * @param inputPorts
     *            the {@link InputPorts} to which the new input ports will be added
     * @param multiOutputPorts
     *            the {@link OutputPorts} to which the output ports will be added
     * @param preconditionMetaData
     *            a {@link MetaData} object which defines preconditions for the new input ports; can
     *            be null.
     * @param requiredNumberOfConnectedPorts
     *            The number of leading input ports whose precondition is mandatory; the
     *            preconditions of all further ports are optional.
     */
    public OneToManyExtender(String name, InputPorts inputPorts, OutputPorts[] multiOutputPorts, MetaData preconditionMetaData,
            int requiredNumberOfConnectedPorts) {
        this.name = name;
        this.oneInputPorts = inputPorts;
        this.preconditionMetaData = preconditionMetaData;
        this.requiredNumberOfConnectedPorts = requiredNumberOfConnectedPorts;
        this.manyOutputPorts = new ArrayList<Ports<OutputPort>>(Arrays.asList(multiOutputPorts));

        // Registers with every collection it will later add ports to.
        inputPorts.registerPortExtender(this);
        for (Ports<OutputPort> ports : multiOutputPorts) {
            ports.registerPortExtender(this);
        }
    }

    /**
     * Rows whose input holds no object of the class are skipped, so the result can be shorter than
     * the row list and positions need not match rows.
     */
    public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {
        List<T> results = new LinkedList<T>();
        for (PortRow row : managedRows) {
            T data = row.getInputPort().getDataOrNull(desiredClass);
            if (data != null) {
                results.add(data);
            }
        }
        return results;
    }

    /**
     * A null is kept for each empty row, so index i still matches row i+1, the layout deliver
     * expects.
     */
    public <T extends IOObject> List<T> getDataOrNull(Class<T> desiredClass) throws UserError {
        List<T> results = new LinkedList<T>();
        for (PortRow row : managedRows) {
            T data = row.getInputPort().getDataOrNull(desiredClass);
            results.add(data);
        }
        return results;
    }

    public List<MetaData> getMetaDataOrNull() throws UserError {
        List<MetaData> results = new LinkedList<MetaData>();
        for (PortRow row : managedRows) {
            results.add(row.getInputPort().getMetaData());
        }
        return results;
    }

    public <T extends MetaData> List<MetaData> getMetaDataOrNull(Class<T> forObjectClass) throws IncompatibleMDClassException {
        List<MetaData> results = new LinkedList<MetaData>();
        for (PortRow row : managedRows) {
            results.add(row.getInputPort().getMetaData(forObjectClass));
        }
        return results;
    }

    /** Starts automatic port updates. */
    public void start() {
        // Sizes the rows once before observing, so the free rows exist even if no later change
        // fires.
        updatePorts();
        oneInputPorts.getOwner().getOperator().addObserver(operatorObserver, false);
        oneInputPorts.addObserver(portObserver, false);
        for (Ports<OutputPort> ports : manyOutputPorts) {
            ports.addObserver(portObserver, false);
        }
    }

    /**
     * Same as {@link #start()} but returns this {@link OneToManyExtender}.
     * This way no starting call is needed to be put on its own line and this can be directly
     * assigned to a variable.
     */
    public OneToManyExtender startAndReturn() {
        this.start();
        return this;
    }

    /**
     * Delivers the i-th object to all output ports of the i-th port row. A null object clears
     * the data of the output ports of its row. Objects without a matching row are ignored.
     *
     * @param objects
     *            the {@link IOObject}s to deliver
     */
    public void deliver(List<? extends IOObject> objects) {
        // i counts list positions, so a null still uses up its row; with two rows and three
        // objects the third is dropped.
        int i = 0;
        for (IOObject object : objects) {
            if (managedRows.size() > i) {

                if (object != null) {
                    for (OutputPort port : managedRows.get(i).manyOutputPorts) {
                        port.deliver(object);
                    }
                } else {
                    for (OutputPort port : managedRows.get(i).manyOutputPorts) {
                        port.clear(Port.CLEAR_DATA);
                    }
                }

            }
            i++;
        }
    }

    @Override
    public String getNamePrefix() {
        return name + " ";
    }

    @Override
    public void ensureMinimumNumberOfPorts(int minNumber) {
        this.minNumberOfPorts = minNumber;
        // Resizes at once so the new minimum applies without waiting for a port event.
        updatePorts();
    }

    protected synchronized void updatePorts() {

        if (!isChanging) {
            // With the default of one free row, the minimum less one plus that free row gives the
            // minimum. Example: minimum 0, three rows, only row 2 connected: minNumber goes 0,
            // then 2 at row 2, then 3 after the free row, so three rows remain; connecting row 3
            // gives 4 and a row is added.
            int minNumber = Math.max(0, this.minNumberOfPorts - 1);

            int i = 1;
            for (PortRow managedRow : managedRows) {
                // The highest used row number wins, so free rows lying between used ones are kept.
                boolean isUsed = managedRow.getInputPort().isConnected() || managedRow.getInputPort().isLocked();
                for (OutputPort port : managedRow.getOutputPorts()) {
                    isUsed |= port.isConnected() || port.isLocked();
                }
                if (isUsed) {
                    if (i > minNumber) {
                        minNumber = i;
                    }
                }
                i++;
            }
            minNumber += numberOfFreePorts;

            // A positive maximum caps the count, which can cut off rows that are still connected.
            if (maxNumberOfPorts > 0) {
                minNumber = Math.min(minNumber, maxNumberOfPorts);
            }

            isChanging = true;
            // Shrinks by removing every row from index minNumber on, or grows by appending rows
            // numbered from size+1.
            if (managedRows.size() > minNumber) {
                ListIterator<PortRow> iterator = managedRows.listIterator(minNumber);
                while (iterator.hasNext()) {
                    PortRow row = iterator.next();
                    // Ports are removed before the row leaves the list; the iterator's own remove
                    // keeps the walk valid.
                    deletePortRow(row);
                    iterator.remove();
                }
            } else {
                for (int j = managedRows.size(); j < minNumber; j++) {
                    managedRows.add(createPortRow(j + 1));
                }
            }
            isChanging = false;
        }
    }

    private PortRow createPortRow(int number) {
        // number is the 1-based row number; the input and every output of the row share the name
        // prefix followed by a space and that number.
        InputPort newOneInputPort = oneInputPorts.createPassThroughPort(name + " " + number);
        if (preconditionMetaData != null) {
            // Rows 1 to requiredNumberOfConnectedPorts get a mandatory precondition; with a value
            // of 2, row 3 onward is optional.
            newOneInputPort.addPrecondition(new SimplePrecondition(newOneInputPort, preconditionMetaData, number <= requiredNumberOfConnectedPorts));
        }

        ArrayList<OutputPort> newManyOutputPorts = new ArrayList<>(manyOutputPorts.size());
        for (Ports<OutputPort> ports : manyOutputPorts) {
            OutputPort newManyOutputPort = ports.createPassThroughPort(name + " "+ number);
            newManyOutputPorts.add(newManyOutputPort);
        }
        return new PortRow(newOneInputPort, newManyOutputPorts);

    }

    private void deletePortRow(PortRow row) {
        oneInputPorts.removePort(row.oneInputPort);
        // Rows past the cap may still be connected, so each output is disconnected before it is
        // removed from the collection that owns it.
        for (OutputPort outputPort: row.manyOutputPorts) {
            if (outputPort.isConnected()) {
                outputPort.disconnect();
            }
            outputPort.getPorts().removePort(outputPort);
        }

    }

    /**
     * Collections are compared by identity, so only outputs created in that very collection count;
     * inputs are not checked.
     */
    public boolean isConnected(OutputPorts ports) {
        for (PortRow pair : managedRows) {
            for (OutputPort port : pair.manyOutputPorts) {
                if (port.getPorts() == ports) {
                    if (port.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True if any output of any row is connected; inputs do not count.
     */
    public boolean isConnected() {
        for (PortRow pair : managedRows) {
            for (OutputPort port : pair.manyOutputPorts) {
                if (port.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    public MDTransformationRule makePassThroughRule() {
        return new MDTransformationRule() {

            @Override
            public void transformMD() {
                for (PortRow row : managedRows) {
                    // Each output gets its own clone with itself added to the history, so outputs
                    // never share one metadata object; null input metadata passes on as null.
                    MetaData metaData = row.oneInputPort.getMetaData();
                    for (OutputPort outputPort : row.manyOutputPorts) {
                        MetaData clonedMetaData = null;
                        if (metaData != null) {
                            clonedMetaData = metaData.clone();
                            clonedMetaData.addToHistory(outputPort);
                        }
                        outputPort.deliverMD(clonedMetaData);
                    }
                    
                }
            }
        };

    }

    /**
     * The function runs once per output port, not once per row, and must return non-null for
     * non-null input, since addToHistory is called on its result.
     */
    public MDTransformationRule makeTransformationRule(Function<MetaData, MetaData> transformFunction) {
        return new MDTransformationRule() {

            @Override
            public void transformMD() {
                for (PortRow row : managedRows) {
                    MetaData metaData = row.oneInputPort.getMetaData();
                    for (OutputPort outputPort : row.manyOutputPorts) {
                        MetaData resultMetaData = null;
                        if (metaData != null) {
                            resultMetaData = transformFunction.apply(metaData);
                            resultMetaData.addToHistory(outputPort);
                        }
                        outputPort.deliverMD(resultMetaData);
                    }
                    
                }
                
            }
        };

    }

    /**
     * Returns the live list, so callers see later resizes.
     */
    public List<PortRow> getPortRows() {
        return managedRows;
    }

    public void passDataThrough() {
        for (PortRow row : managedRows) {
            // Whatever the input holds, null included, is passed as the same reference to every
            // output of the row.
            IOObject data = row.oneInputPort.getAnyDataOrNull();
            for (OutputPort out : row.manyOutputPorts) {
                out.deliver(data);
            }
            

        }
    }

}
