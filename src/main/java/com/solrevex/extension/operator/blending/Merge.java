/*
 * Merges any number of example sets side by side into one set, placing their columns next to each
 * other instead of joining them on a key. doWork first calls fillAttributeListsAndMaps, which
 * walks every attribute of every input in port order. For each attribute it decides whether to
 * keep it, rename it or demote it from special to regular, and it records the outcome in shared
 * fields that the row loop then reads. Rows are matched by position, so row n takes row n of each
 * source set, and the output has as many rows as the largest input. Annotations are merged last,
 * and a separate meta-data rule mirrors the attribute handling at design time.
 */
package com.solrevex.extension.operator.blending;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataInfo;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.util.Pair;

public class Merge extends Operator {

    /**
     * Each extra input port accepts an example set but is optional, so an unconnected port does
     * not fail the precondition check.
     */
    private final InputPortExtender inputExtender = new InputPortExtender("example set", getInputPorts()) {

        @Override
        protected Precondition makePrecondition(InputPort port) {
            return new ExampleSetPrecondition(port) {
                {
                    setOptional(true);
                }
            };
        }
    };

    private final OutputPort mergedOutput = getOutputPorts().createPort("merged set");

    // parameters
    public static final String PARAMETER_HANDLE_DUPLICATE_ATTRIBUTES = "handling_of_duplicate_attributes";
    public static final String PARAMETER_HANDLE_SPECIAL_ATTRIBUTES = "handling_of_special_attributes";
    public static final String PARAMETER_HANDLE_DUPLICATE_ANNOTATIONS = "handling_of_duplicate_annotations";

    // enums used for the parameters
    public enum DuplicateNameHandling {
        RENAME,
        KEEP_ONLY_FIRST
    }

    public enum SpecialAttributeHandling {
        KEEP_FIRST_SPECIAL_OTHER_REGULAR,
        KEEP_ONLY_FIRST,
        CHANGE_ALL_SPECIAL_TO_REGULAR
    }

    // lists and maps to keep attributes
    private List<Attribute> newAttributeList;
    /**
     * Counts how often each original attribute name has been seen; that count becomes the suffix
     * of a renamed duplicate.
     */
    private Map<String, Integer> duplicateAttributesMap;
    /**
     * Maps each kept attribute to the special role it gets in the result; any attribute missing
     * from this map ends up regular.
     */
    private Map<Attribute, String> specialAttributesMap;

    //keeps old attributes under the new name for the values to be accessed
    private Map<String, Pair<ExampleSet, Attribute>> newOldAttributesLinkedMap;

    // size of the largest set to merge
    private int maxSize;

    public Merge(OperatorDescription description) {
        super(description);
        inputExtender.start();
        getTransformer().addRule(inputExtender.makeFlatteningPassThroughRule(mergedOutput));
        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                // Collects meta data from connected ports only, and ignores anything that is not
                // example-set meta data.
                List<MetaData> metaDatas = inputExtender.getMetaData(true);
                List<ExampleSetMetaData> emds = new ArrayList<>(metaDatas.size());
                for (MetaData data : metaDatas) {
                    if (data instanceof ExampleSetMetaData) {
                        emds.add((ExampleSetMetaData) data);
                    }
                }

                DuplicateNameHandling duplicateAttributeNameHandling=null;
                SpecialAttributeHandling specialAttributeHandling=null;
                try {
                    // Category values are stored in lower case (see getParameterTypes), so
                    // upper-casing them turns them back into enum constant names.
                    duplicateAttributeNameHandling = DuplicateNameHandling
                            .valueOf(getParameterAsString(PARAMETER_HANDLE_DUPLICATE_ATTRIBUTES).toUpperCase());
                    specialAttributeHandling = SpecialAttributeHandling
                            .valueOf(getParameterAsString(PARAMETER_HANDLE_SPECIAL_ATTRIBUTES).toUpperCase());
                } catch (UndefinedParameterError error) {
                    error.printStackTrace();
                }

                ExampleSetMetaData resultExampleSetMetaData = new ExampleSetMetaData();
                int maxSize = 0;
                for (ExampleSetMetaData exampleSetMetaData : emds) {
                    // The merged set is predicted to have as many examples as the largest input,
                    // the same rule doWork applies to the data.
                    maxSize = Math.max(maxSize, exampleSetMetaData.getNumberOfExamples().getNumber());
                    for (AttributeMetaData attributeMetaData : exampleSetMetaData.getAllAttributes()) {
                        AttributeMetaData newAttributeMetaData = attributeMetaData.clone();

                        String attributeName = attributeMetaData.getName();
                        // Duplicate handling starts only on a clash with a name already placed,
                        // whether it came from an earlier input or from earlier in the same input.
                        if (resultExampleSetMetaData.containsAttributeName(attributeName) == MetaDataInfo.YES) {
                            switch (duplicateAttributeNameHandling) {
                                case KEEP_ONLY_FIRST:
                                    continue;
                                case RENAME:
                                    String duplicateAttributeName = attributeName;
                                    // Tries name_2, name_3 and so on until a free name is found.
                                    // For example, a second "age" becomes "age_2", as in doWork.
                                    int i = 2;
                                    while (resultExampleSetMetaData.containsAttributeName(duplicateAttributeName) == MetaDataInfo.YES) {
                                        duplicateAttributeName = attributeName + "_" + i;
                                        i++;
                                    }
                                    newAttributeMetaData.setName(duplicateAttributeName);
                            }
                        }

                        // A special role is checked against the roles already in the result.
                        // CHANGE_ALL_SPECIAL_TO_REGULAR demotes every special attribute. Under the
                        // other settings, a role that is already taken is dropped with
                        // KEEP_ONLY_FIRST and demoted to regular otherwise.
                        if (attributeMetaData.isSpecial()) {
                            if (specialAttributeHandling == SpecialAttributeHandling.CHANGE_ALL_SPECIAL_TO_REGULAR) {
                                newAttributeMetaData.setRegular();
                            } else if (resultExampleSetMetaData.hasSpecial(attributeMetaData.getRole()) == MetaDataInfo.YES) {
                                if (specialAttributeHandling == SpecialAttributeHandling.KEEP_ONLY_FIRST) {
                                    continue;
                                }
                                newAttributeMetaData.setRegular();
                            }
                        }
                        resultExampleSetMetaData.addAttribute(newAttributeMetaData);
                    }
                }

                resultExampleSetMetaData.setNumberOfExamples(maxSize);

                mergedOutput.deliverMD(resultExampleSetMetaData);
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        List<ExampleSet> allExampleSets = inputExtender.getData(ExampleSet.class, true);

        // All three handlings are read before any work starts; for example the stored value
        // "keep_only_first" upper-cases to KEEP_ONLY_FIRST.
        DuplicateNameHandling duplicateAttributeNameHandling = DuplicateNameHandling
                .valueOf(getParameterAsString(PARAMETER_HANDLE_DUPLICATE_ATTRIBUTES).toUpperCase());
        SpecialAttributeHandling specialAttributeHandling = SpecialAttributeHandling
                .valueOf(getParameterAsString(PARAMETER_HANDLE_SPECIAL_ATTRIBUTES).toUpperCase());
        DuplicateNameHandling duplicateAnnotationNameHandling = DuplicateNameHandling
                .valueOf(getParameterAsString(PARAMETER_HANDLE_DUPLICATE_ANNOTATIONS).toUpperCase());

        fillAttributeListsAndMaps(allExampleSets, duplicateAttributeNameHandling, specialAttributeHandling);

        //after all maps and lists for example set creation are filled, we can proceed to fill the examples
        ExampleSetBuilder builder = ExampleSets.from(newAttributeList);
        builder.withExpectedSize(maxSize);
        for (int currentRowNumber = 0; currentRowNumber < maxSize; currentRowNumber++) {
            double[] currentRow = new double[newAttributeList.size()];
            int i = 0;
            for (Attribute newAttribute : newAttributeList) {
                ExampleSet exampleSet = newOldAttributesLinkedMap.get(newAttribute.getName()).getFirst();
                double value = 0;
                // Shorter inputs are padded. With inputs of 3 and 5 rows the result has 5, and
                // rows 3 and 4 hold NaN in every column taken from the 3-row set.
                if (currentRowNumber >= exampleSet.size()) {        // the attribute value is missing because the current row number exceeds the set size
                    value = Double.NaN;
                } else {
                    Attribute oldAttribute = newOldAttributesLinkedMap.get(newAttribute.getName()).getSecond();
                    value = exampleSet.getExample(currentRowNumber).getValue(oldAttribute);
                    // have to check the nominal values in order to preserve them
                    if (oldAttribute.isNominal() && !Double.isNaN(value)) {
                        value = newAttribute.getMapping()
                                .mapString(oldAttribute.getMapping().mapIndex((int) value));
                    }
                }
                currentRow[i] = value;
                i++;
            }

            builder.addRow(currentRow);
        }

        // Only attributes listed in specialAttributesMap get a role; all others stay regular.
        ExampleSet resultSet = builder.withRoles(specialAttributesMap).build();

        switch (duplicateAnnotationNameHandling) {
            case KEEP_ONLY_FIRST:
                // Annotations come from the first input alone, and those of later inputs are not
                // copied.
                resultSet.getAnnotations().addAll(allExampleSets.get(0).getAnnotations());
                break;
            case RENAME:
                // Records, per annotation key, how many copies have been seen so far; it drives
                // the suffix the same way duplicateAttributesMap does for attributes.
                Map<String, Integer> duplicateAnnotationsMap = new LinkedHashMap<>();
                for (ExampleSet exampleSet : allExampleSets) {
                    Annotations annotations = new Annotations();
                    annotations.addAll(exampleSet.getAnnotations());
                    // The loop walks the input's own keys while the renaming happens in the copy,
                    // so removals do not disturb it. For example, with two inputs that both have
                    // key "Source", the first is copied as "Source" with count 1; the second
                    // clashes, becomes "Source_2" and raises the count to 2.
                    for (String key : exampleSet.getAnnotations().getKeys()) {
                        if (resultSet.getAnnotations().containsKey(key)) {
                            int currentNumber = duplicateAnnotationsMap.get(key) + 1;
                            String value = annotations.getAnnotation(key);
                            // The renaming is done in a copy of the input set's Annotations before
                            // they are copied with addAll.
                            annotations.remove(key);
                            annotations.setAnnotation(key + "_" + currentNumber, value);
                            duplicateAnnotationsMap.put(key, currentNumber);
                        } else {
                            duplicateAnnotationsMap.put(key, 1);
                        }
                    }
                    resultSet.getAnnotations().addAll(annotations);
                }
                break;
        }

        mergedOutput.deliver(resultSet);
    }

    private void fillAttributeListsAndMaps(List<ExampleSet> allExampleSets, DuplicateNameHandling duplicateAttributeHandling,
                                           SpecialAttributeHandling specialAttributeHandling) {
        // Every shared field is rebuilt on each call, so nothing from an earlier execution carries
        // over into this one.
        newAttributeList = new ArrayList<>();
        duplicateAttributesMap = new LinkedHashMap<>();
        specialAttributesMap = new LinkedHashMap<>();
        newOldAttributesLinkedMap = new LinkedHashMap<>();
        maxSize = 0;
        for (ExampleSet exampleSet : allExampleSets) {
            maxSize = Math.max(maxSize, exampleSet.size());

            // iterate over all attributes and roles and fill the lists and maps
            Iterator<AttributeRole> attributeRoles = exampleSet.getAttributes().allAttributeRoles();
            while (attributeRoles.hasNext()) {
                AttributeRole oldRole = attributeRoles.next();
                Attribute oldAttribute = oldRole.getAttribute();
                String attributeName = oldAttribute.getName();

                // Example with RENAME: the first "age" is counted as 1 and kept as "age", a second
                // becomes "age_2" and a third "age_3". With KEEP_ONLY_FIRST, any later "age" is
                // skipped before a new attribute is created.
                if (duplicateAttributesMap.containsKey(attributeName)) {
                    switch (duplicateAttributeHandling) {
                        case KEEP_ONLY_FIRST:
                            continue;
                        case RENAME:
                            int numberOfEntries = duplicateAttributesMap.get(attributeName) + 1;
                            duplicateAttributesMap.put(attributeName, numberOfEntries);
                            attributeName = attributeName + "_" + numberOfEntries;
                    }
                } else {
                    duplicateAttributesMap.put(attributeName, 1);
                }

                // The new attribute copies only the name and value type from the old one; its
                // nominal values are mapped in doWork as rows are built.
                Attribute newAttribute = AttributeFactory.createAttribute(attributeName, oldAttribute.getValueType());

                if (oldRole.isSpecial()) {
                    switch (specialAttributeHandling) {
                        case KEEP_ONLY_FIRST:
                            // The first attribute with a given role name keeps that role. A later
                            // attribute with the same role name is dropped entirely, even though
                            // its name has already been counted in duplicateAttributesMap.
                            if (!specialAttributesMap.containsValue(oldRole.getSpecialName())) {
                                newAttributeList.add(newAttribute);
                                specialAttributesMap.put(newAttribute, oldRole.getSpecialName());
                                newOldAttributesLinkedMap.put(attributeName, new Pair<>(exampleSet, oldAttribute));
                            }
                            break;
                        case KEEP_FIRST_SPECIAL_OTHER_REGULAR:
                            // A later attribute whose role name is already used is still kept but
                            // gets no role, so it becomes regular.
                            if (!specialAttributesMap.containsValue(oldRole.getSpecialName())) {
                                specialAttributesMap.put(newAttribute, oldRole.getSpecialName());
                            }
                            newAttributeList.add(newAttribute);
                            newOldAttributesLinkedMap.put(attributeName, new Pair<>(exampleSet, oldAttribute));
                            break;
                        case CHANGE_ALL_SPECIAL_TO_REGULAR:
                            // Special attributes are kept as columns but get no entry in
                            // specialAttributesMap, so each one turns regular.
                            newAttributeList.add(newAttribute);
                            newOldAttributesLinkedMap.put(attributeName, new Pair<>(exampleSet, oldAttribute));
                            break;
                    }
                } else {
                    newAttributeList.add(newAttribute);
                    newOldAttributesLinkedMap.put(attributeName, new Pair<>(exampleSet, oldAttribute));
                }
            }
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Category names are the lower-cased enum names in declaration order; default index 0
        // makes RENAME and KEEP_FIRST_SPECIAL_OTHER_REGULAR the defaults.
        DuplicateNameHandling[] DAHvalues = DuplicateNameHandling.values();
        String[] DAHnames = new String[DAHvalues.length];
        for (int i = 0; i < DAHnames.length; i++) {
            DAHnames[i] = DAHvalues[i].name().toLowerCase();
        }

        ParameterTypeCategory duplicateAttributesParameter = new ParameterTypeCategory(
                PARAMETER_HANDLE_DUPLICATE_ATTRIBUTES,
                "This parameter defines how equally named attributes are treated.",
                DAHnames,
                0,
                false);
        types.add(duplicateAttributesParameter);

        SpecialAttributeHandling[] SAHvalues = SpecialAttributeHandling.values();
        String[] SAHnames = new String[SAHvalues.length];
        for (int i = 0; i < SAHnames.length; i++) {
            SAHnames[i] = SAHvalues[i].name().toLowerCase();
        }

        ParameterTypeCategory specialAttributesParameter = new ParameterTypeCategory(
                PARAMETER_HANDLE_SPECIAL_ATTRIBUTES,
                "This parameter defines how special attributes are treated.",
                SAHnames,
                0,
                false);
        types.add(specialAttributesParameter);

        // Annotations reuse the DuplicateNameHandling names, so they offer the same two choices as
        // attributes.
        ParameterTypeCategory duplicateAnnotationsParameter = new ParameterTypeCategory(
                PARAMETER_HANDLE_DUPLICATE_ANNOTATIONS,
                "This parameter defines how equally named annotations are treated.",
                DAHnames,
                0,
                true);
        types.add(duplicateAnnotationsParameter);

        return types;
    }
}
