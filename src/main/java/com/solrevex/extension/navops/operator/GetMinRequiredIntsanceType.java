/*
 * Estimates, for each instance type, how many nodes are needed to hold the combined load of a set
 * of jobs. doWork sums the slots and memory columns of the job table. For each row of the
 * instance-type table it then takes the larger of ceil(total slots / nb_cpu) and ceil(total memory
 * / ram_size). The result is an example set of instance_type and max_node_count, with one row per
 * instance type in input order.
 */
package com.solrevex.extension.navops.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.reader.NumericReader;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Table;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class GetMinRequiredIntsanceType extends Operator {

    /**
     * Both inputs are Belt tables. doWork reads the slots and memory columns from the job set, and
     * instance_type, nb_cpu and ram_size from the it set.
     */
    private InputPort jobsInput = getInputPorts().createPort("job set", IOTable.class);
    private InputPort instanceTypeInput = getInputPorts().createPort("it set", IOTable.class);
    private final OutputPort outputPort = getOutputPorts().createPort("example set");

    public GetMinRequiredIntsanceType(OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateNewExampleSetMDRule(outputPort));
    }

    @Override
    public void doWork() throws OperatorException {
        LogService.getRoot().log(Level.INFO, "Get max required instance type...");


        // Obtenir les données sous forme de objet Table
        IOTable ioJobTable = jobsInput.getData(IOTable.class);
        Table jobTable = ioJobTable.getTable();

        IOTable ioITTable = instanceTypeInput.getData(IOTable.class);
        Table itTable = ioITTable.getTable();


        // Initialiser la somme
        double totalSlots = 0.0;
        double totalMemory = 0.0;


        // Obtenir les colonnes
        Column slotsCol = jobTable.column("slots");
        Column memoryCol = jobTable.column("memory");

        // Lecteur pour les valeurs numériques
        NumericReader slotsReader = Readers.numericReader(slotsCol);
        NumericReader memoryReader = Readers.numericReader(memoryCol);


        // Both readers walk the same table, so they run out together. Missing values (NaN) add 0;
        // for example, slots 2, NaN and 3 sum to 5.
        while (slotsReader.hasRemaining() && memoryReader.hasRemaining()) {
            double slotVal = slotsReader.read();
            double memVal = memoryReader.read();
            totalSlots += Double.isNaN(slotVal) ? 0 : slotVal;
            totalMemory += Double.isNaN(memVal) ? 0 : memVal;
        }


        // Obtenir tous les instance_type en string
        int rowCount = itTable.height();
        // The buffer is sized to the instance-type table's height; every later loop indexes rows
        // from 0 up to this size.
        ObjectBuffer<String> instanceTypeBuffer = Buffers.textBuffer(rowCount);

        Column itColumn = itTable.column("instance_type");
        ObjectReader<String> reader = Readers.objectReader(itColumn, String.class);

        int i = 0;
        while (reader.hasRemaining()) {
            instanceTypeBuffer.set(i++, reader.read());
        }

        // Déterminer le nombre de node nécessaire pour chaque instance_type
        Column cpuColumn = itTable.column("nb_cpu");
        Column ramColumn = itTable.column("ram_size");

        // These readers are read once per row without a hasRemaining check, which relies on each
        // column holding rowCount values.
        NumericReader cpuReader = Readers.numericReader(cpuColumn);
        NumericReader ramReader = Readers.numericReader(ramColumn);

        NumericBuffer maxNodesBuffer = Buffers.realBuffer(rowCount);

        for (int row = 0; row < rowCount; row++) {
            String instanceName = instanceTypeBuffer.get(row);
            double cpu = cpuReader.read();
            double ram = ramReader.read();

            // For example, 10 slots and 40 memory against nb_cpu 4 and ram_size 16 give
            // ceil(2.5)=3 twice, so 3 nodes. A zero divisor gives infinity, which the int cast
            // turns into Integer.MAX_VALUE. A NaN quotient, as from 0/0 or a missing divisor,
            // casts to 0.
            int requiredCpuNodes = (int) Math.ceil(totalSlots / cpu);
            int requiredRamNodes = (int) Math.ceil(totalMemory / ram);
            // The larger count is taken because the nodes must cover both the CPU total and the
            // RAM total.
            int maxNodes = Math.max(requiredCpuNodes, requiredRamNodes);

            maxNodesBuffer.set(row, maxNodes);

            LogService.getRoot().log(Level.INFO, "Instance Type: " + instanceName);
            LogService.getRoot().log(Level.INFO, "  CPU cores per node: " + cpu + ", required nodes by CPU: " + requiredCpuNodes);
            LogService.getRoot().log(Level.INFO, "  RAM per node: " + ram + ", required nodes by RAM: " + requiredRamNodes);
            LogService.getRoot().log(Level.INFO, "  Total slots needed: " + totalSlots + ", total memory needed: " + totalMemory);
            LogService.getRoot().log(Level.INFO, "  => Max nodes required: " + maxNodes);
        }


        // Création de l'output
        List<Attribute> attributes = new ArrayList<>();
        Attribute instanceAttr = AttributeFactory.createAttribute("instance_type", Ontology.STRING);
        Attribute maxNodesAttr = AttributeFactory.createAttribute("max_node_count", Ontology.NUMERICAL);

        attributes.add(instanceAttr);
        attributes.add(maxNodesAttr);

        MemoryExampleTable table = new MemoryExampleTable(attributes);

        for (int row = 0; row < rowCount; row++) {
            double[] data = new double[attributes.size()];
            // Each name is added to the string column's mapping, and the row order matches the
            // instance-type table.
            data[0] = instanceAttr.getMapping().mapString(instanceTypeBuffer.get(row));
            data[1] = maxNodesBuffer.get(row);
            table.addDataRow(new DoubleArrayDataRow(data));
        }

        ExampleSet output = table.createExampleSet();

        outputPort.deliver(output);
    }
}
