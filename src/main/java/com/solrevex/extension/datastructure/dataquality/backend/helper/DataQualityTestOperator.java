/*
 * Operator chain that checks a repository entry for data quality issues, publishes what it found,
 * picks one fix per issue at random and then runs those fixes through its inner subprocess. In
 * doWork the manager checks the data set, its combined info becomes a one-row table, each issue
 * becomes one row of the issues table and each offered fix one row of the fixes table. The chosen
 * fixes are then written into the subprocess, which runs, and whatever reaches its inner sink is
 * passed out as the fixed data.
 */
package com.solrevex.extension.datastructure.dataquality.backend.helper;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.FixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.IssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.processcreation.ProcessCreator;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;
import com.solrevex.extension.datastructure.dataquality.middleware.DataQualityManager;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.io.RepositorySource;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataQualityTestOperator extends OperatorChain {

    /**
     * One name serves the inner sink and the outer output, and it is also passed to ProcessCreator
     * when the subprocess is rebuilt.
     */
    public static final String FIXED_DATA_PORT_NAME = "fixed data";

    private final OutputPort allResultInfoOutputPort = getOutputPorts().createPort("result infos");
    private final OutputPort issuesOutputPort = getOutputPorts().createPort("issues");
    private final OutputPort fixesOutputPort = getOutputPorts().createPort("fixes");
    /**
     * Inner sink of the single subprocess; it is read only after that subprocess has run.
     */
    private final InputPort innerDataSink = getSubprocess(0).getInnerSinks().createPort(FIXED_DATA_PORT_NAME, ExampleSet.class);
    private final OutputPort fixedDataOutputPort = getOutputPorts().createPort(FIXED_DATA_PORT_NAME);

    public DataQualityTestOperator(OperatorDescription description) {
        // The one subprocess is labelled Fixes. The port fields above are initialized after this
        // super call and before the body below, so the rules can use them.
        super(description, "Fixes");

        // These rules let the design-time view predict outputs without running anything: metadata
        // flows through the inner process, and the fixed data output mirrors the inner sink.
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
        getTransformer().addPassThroughRule(innerDataSink, fixedDataOutputPort);
        // The column layouts declared in these rules must match the attributes built in doWork by
        // name and type, or the design-time metadata will disagree with the delivered tables.
        getTransformer().addRule(new GenerateNewExampleSetMDRule(allResultInfoOutputPort) {
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData emd) {
                emd.addAttribute(new AttributeMetaData("All Result Info", Ontology.NOMINAL));
                return emd;
            }
        });
        getTransformer().addRule(new GenerateNewExampleSetMDRule(issuesOutputPort) {
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData emd) {
                emd.addAttribute(new AttributeMetaData("Key", Ontology.NOMINAL));
                emd.addAttribute(new AttributeMetaData("Name", Ontology.NOMINAL));
                emd.addAttribute(new AttributeMetaData("Type Key", Ontology.NOMINAL));
                emd.addAttribute(new AttributeMetaData("Description", Ontology.NOMINAL));
                emd.addAttribute(new AttributeMetaData("Result Info", Ontology.NOMINAL));
                emd.addAttribute(new AttributeMetaData("Selected Fix Key", Ontology.NOMINAL));
                return emd;
            }
        });
        getTransformer().addRule(new GenerateNewExampleSetMDRule(fixesOutputPort) {
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData emd) {
                emd.addAttribute(new AttributeMetaData("Issue Key", Ontology.NOMINAL));
                emd.addAttribute(new AttributeMetaData("Key", Ontology.NOMINAL));
                emd.addAttribute(new AttributeMetaData("Name", Ontology.NOMINAL));
                emd.addAttribute(new AttributeMetaData("Description", Ontology.NOMINAL));
                emd.addAttribute(new AttributeMetaData("Result Info", Ontology.NOMINAL));
                return emd;
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        // The location is read under the retrieval operator's repository entry key, which exists
        // because getParameterTypes borrows that operator's parameters.
        String dataSetLocation = getParameterAsString(RepositorySource.PARAMETER_REPOSITORY_ENTRY);

        // A fresh manager is created on each run, so no check state carries over from one
        // execution to the next.
        DataQualityManager manager = new DataQualityManager(getLogger());
        manager.setDataSetLocation(dataSetLocation);
        try {
            manager.checkDataSet();
        } catch (OperatorCreationException e) {
            throw new OperatorException(e.getMessage(), e);
        }

        String allResultInfo = manager.getAllResultInfos();
        Attribute allResultInfoAtt = AttributeFactory.createAttribute("All Result Info", Ontology.NOMINAL);
        ExampleSetBuilder allResultInfoBuilder = ExampleSets.from(allResultInfoAtt);
        // mapString returns the string's index in the attribute's nominal mapping and adds the
        // string if it is new; that index is the double stored in the row.
        allResultInfoBuilder.addRow(new double[]{allResultInfoAtt.getMapping().mapString(allResultInfo)});
        allResultInfoOutputPort.deliver(allResultInfoBuilder.build());

        // With a local seed set, the fix selection below repeats from one run to the next.
        RandomGenerator randomGenerator = RandomGenerator.getRandomGenerator(getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED),
                getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED));

        // Issue table columns, in the order used by resultRow. Each Attribute owns its own
        // mapping, so Key and Name here stay separate from the like-named fix columns.
        Attribute resultKeyAtt = AttributeFactory.createAttribute("Key", Ontology.NOMINAL);
        Attribute resultNameAtt = AttributeFactory.createAttribute("Name", Ontology.NOMINAL);
        Attribute resultTypeKeyAtt = AttributeFactory.createAttribute("Type Key", Ontology.NOMINAL);
        Attribute resultDescriptionAtt = AttributeFactory.createAttribute("Description", Ontology.NOMINAL);
        Attribute resultInfoAtt = AttributeFactory.createAttribute("Result Info", Ontology.NOMINAL);
        Attribute resultSelectedFixAtt = AttributeFactory.createAttribute("Selected Fix Key", Ontology.NOMINAL);
        ExampleSetBuilder issuesBuilder = ExampleSets.from(resultKeyAtt, resultNameAtt, resultTypeKeyAtt, resultDescriptionAtt,
                resultInfoAtt, resultSelectedFixAtt);

        // Fixes table columns, in the order of fixesRow; Issue Key links each fix row to the Key
        // of its issue row.
        Attribute fixesIssueKeyAtt = AttributeFactory.createAttribute("Issue Key", Ontology.NOMINAL);
        Attribute fixesKeyAtt = AttributeFactory.createAttribute("Key", Ontology.NOMINAL);
        Attribute fixesNamesAtt = AttributeFactory.createAttribute("Name", Ontology.NOMINAL);
        Attribute fixesDescriptionAtt = AttributeFactory.createAttribute("Description", Ontology.NOMINAL);
        Attribute fixesResultInfoAtt = AttributeFactory.createAttribute("Result Info", Ontology.NOMINAL);
        ExampleSetBuilder fixesBuilder = ExampleSets.from(fixesIssueKeyAtt, fixesKeyAtt, fixesNamesAtt, fixesDescriptionAtt, fixesResultInfoAtt);

        Map<String, IssueResult<? extends IssueResultInfoDto>> checkResults = manager.getCheckResults();
        // Each entry is one issue, and its key is reused for the manager's result info and fix
        // selection calls.
        for (Map.Entry<String, IssueResult<? extends IssueResultInfoDto>> checkResult : checkResults.entrySet()) {
            String key = checkResult.getKey();
            IssueResult<? extends IssueResultInfoDto> result = checkResult.getValue();

            // pick one of the possible fixes at random
            Map<QualityFixType, FixCreator<FixConfigurationDto>> possibleFixes = result.getPossibleFixes();
            // The key array follows the map's iteration order, and the random index picks the key
            // at that position.
            FixCreator<FixConfigurationDto> selectedFix = possibleFixes.get(possibleFixes.keySet().toArray()[randomGenerator.nextIntInRange(0, possibleFixes.size())]);
            // The choice is recorded under the issue key by fix type name; getSelectedFixes later
            // supplies these fixes to the subprocess rebuild.
            manager.setSelectedFix(key, selectedFix.getKey().getName());

            // Every offered fix gets a row, not only the chosen one; the chosen fix is marked only
            // in the last column of the issue row.
            for (Map.Entry<QualityFixType, FixCreator<FixConfigurationDto>> possibleFix : possibleFixes.entrySet()) {
                FixCreator<FixConfigurationDto> fix = possibleFix.getValue();
                double[] fixesRow = new double[5];
                fixesRow[0] = fixesIssueKeyAtt.getMapping().mapString(key);
                fixesRow[1] = fixesKeyAtt.getMapping().mapString(fix.getKey().getName());
                fixesRow[2] = fixesNamesAtt.getMapping().mapString(fix.getName());
                fixesRow[3] = fixesDescriptionAtt.getMapping().mapString(fix.getDescription());
                fixesRow[4] = fixesResultInfoAtt.getMapping().mapString(fix.getResultInfos());
                fixesBuilder.addRow(fixesRow);
            }

            // Slots follow the builder's attribute order: key, name, type key, description, result
            // info and then the selected fix.
            double[] resultRow = new double[6];
            resultRow[0] = resultKeyAtt.getMapping().mapString(key);
            resultRow[1] = resultNameAtt.getMapping().mapString(result.getName());
            resultRow[2] = resultTypeKeyAtt.getMapping().mapString(result.getKey());
            resultRow[3] = resultDescriptionAtt.getMapping().mapString(result.getDescription());
            // The result info is taken from the manager by issue key, not from the result object.
            resultRow[4] = resultInfoAtt.getMapping().mapString(manager.getResultInfos(key));
            resultRow[5] = resultSelectedFixAtt.getMapping().mapString(selectedFix.getKey().getName());
            issuesBuilder.addRow(resultRow);
        }

        // If there are no issues, both tables are delivered with columns but no rows.
        issuesOutputPort.deliver(issuesBuilder.build());
        fixesOutputPort.deliver(fixesBuilder.build());


        try {
            // Rebuilds the subprocess from the location, the sink name and the selected fixes in
            // the manager map's order. This has to happen before super.doWork, because that call
            // executes the subprocess.
            new ProcessCreator().updateExecutionUnit(getSubprocess(0), dataSetLocation, FIXED_DATA_PORT_NAME,
                    new ArrayList<>(manager.getSelectedFixes().values()));
        } catch (OperatorCreationException e) {
            throw new OperatorException(e.getMessage(), e);
        }

        // Runs the rebuilt subprocess; the inner sink only holds data after this returns.
        super.doWork();

        fixedDataOutputPort.deliver(innerDataSink.getRawData());
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // The retrieval operator's parameters come first, which supplies the key read in doWork,
        // followed by the random generator parameters.
        List<ParameterType> types = new ArrayList<>();

        // A separate retrieval operator is created only to borrow its parameter definitions. If
        // that fails, the stack trace is printed and the list holds only the random parameters.
        try {
            RepositorySource op = OperatorService.createOperator(RepositorySource.class);
            types.addAll(op.getParameterTypes());
        } catch (OperatorCreationException e) {
            e.printStackTrace();
        }
        types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
        return types;
    }
}
