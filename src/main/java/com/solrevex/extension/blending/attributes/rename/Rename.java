/*
 * Renames table columns using pairs of old and new names. The pairs come from a connected
 * dictionary table, whose two nominal columns are chosen by parameters, or from a parameter list
 * when no dictionary is connected. doWork gets the pairs from getRenameList. apply then collapses
 * chains such as a -> b, b -> c into a -> c, checks for name clashes and renames, and the renamed
 * copy is delivered beside the untouched input. At setup, metadata is renamed only from the
 * parameter list, with the same uniqueness and chain handling, and problems are added as setup
 * errors or warnings instead of being thrown.
 */
package com.solrevex.extension.blending.attributes.rename;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Table;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.operator.ports.metadata.table.ColumnSetPrecondition;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.operator.ports.metadata.table.TablePassThroughRule;
import com.solrevex.operator.ports.metadata.table.TablePrecondition;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This operator renames an attribute.
 */
public class Rename extends Operator {

    /**
     * Key of the list parameter, whose entries are two-element arrays {old name, new name}.
     */
    public static final String PARAMETER_RENAME_ATTRIBUTES = "rename attributes";
    public static final String PARAMETER_FROM_ATTRIBUTE = "from_attribute";
    public static final String PARAMETER_TO_ATTRIBUTE = "to_attribute";

    private final InputPort tableInput = getInputPorts().createPort("example set input");
    /**
     * Optional second input. When it is connected, its rows replace the parameter list as the
     * source of renamings.
     */
    private final InputPort dictionaryInput = getInputPorts().createPort("dictionary input");

    private final OutputPort tableOutput = getOutputPorts().createPort("example set output");
    private final OutputPort originalOutput = getOutputPorts().createPort("original");

    /**
     * Default constructor for blendingAttributes
     *
     * @param description the description of this operator
     */
    public Rename(OperatorDescription description) {
        super(description);

        tableInput.addPrecondition(new TablePrecondition(tableInput));
        TablePrecondition dictionaryPC = new TablePrecondition(dictionaryInput);
        // Marked optional so that an unconnected dictionary raises no setup error.
        dictionaryPC.setOptional(true);
        dictionaryInput.addPrecondition(dictionaryPC);

        // Checks that the columns named by the from and to parameters exist in the dictionary
        // metadata.
        dictionaryInput.addPrecondition(new ColumnSetPrecondition(dictionaryInput,
                ColumnSetPrecondition.getColumnsByParameter(this, PARAMETER_FROM_ATTRIBUTE, PARAMETER_TO_ATTRIBUTE)));

        getTransformer().addRule(new TablePassThroughRule(tableInput, originalOutput, SetRelation.EQUAL));

        getTransformer().addRule(new TablePassThroughRule(tableInput, tableOutput, SetRelation.EQUAL) {
            @Override
            public TableMetaData modifyTableMetaData(TableMetaData metaData) {
                // Delegates to modifyMetaData, which also reports setup problems through addError.
                return Rename.this.modifyMetaData(metaData);
            }
        });
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Both conditions watch the dictionary port and differ only in their last flag. The rename
        // list is tied to one of them and the two dictionary column selectors to the other, so
        // which parameters apply depends on the port's connection state.
        PortConnectedCondition dictionaryConnected = new PortConnectedCondition(this, () -> dictionaryInput, false, true);
        PortConnectedCondition dictionaryNotConnected = new PortConnectedCondition(this, () -> dictionaryInput, false, false);

        ParameterType renameList = new ParameterTypeList(PARAMETER_RENAME_ATTRIBUTES, "Use this list to define the renaming of the attributes.",
                new ParameterTypeAttribute("old name", "The old name of the attribute.", tableInput, false),
                new ParameterTypeString("new name", "The new name of the attribute.", false), false);
        renameList.registerDependencyCondition(dictionaryNotConnected);
        renameList.setPrimary(true);

        // Both selectors accept only nominal columns, which matches the type check in
        // validateDictionary.
        ParameterType fromAttribute = new ParameterTypeAttribute(PARAMETER_FROM_ATTRIBUTE,
                "Attribute in the dictionary holding the old names.", dictionaryInput, false, Ontology.NOMINAL);
        fromAttribute.registerDependencyCondition(dictionaryConnected);
        ParameterType toAttribute = new ParameterTypeAttribute(PARAMETER_TO_ATTRIBUTE,
                "Attribute in the dictionary holding the new names.", dictionaryInput, false, Ontology.NOMINAL);
        toAttribute.registerDependencyCondition(dictionaryConnected);
        types.add(renameList);
        types.add(fromAttribute);
        types.add(toAttribute);
        return types;
    }

    @Override
    public void doWork() throws OperatorException {
        IOTable ioTable = tableInput.getData(IOTable.class);
        Table result = apply(ioTable.getTable());
        // The input is delivered unchanged next to the renamed copy. Annotations are copied
        // because the new IOTable starts without them.
        originalOutput.deliver(ioTable);
        IOTable newIOTable = new IOTable(result);
        newIOTable.getAnnotations().addAll(ioTable.getAnnotations());
        tableOutput.deliver(newIOTable);
    }

    private Table apply(final Table table) throws OperatorException {
        List<String[]> renameList = getRenameList();
        // With nothing to rename, the input table object itself is returned and no copy is made.
        if (!renameList.isEmpty()) {
            Map<String, String> renameMap = removeTemporaryVariables(table, renameList);
            return table.rename(renameMap);
        }
        return table;
    }

    /**
     * A new name clashes only if a column of that name exists and is not itself renamed away. For
     * example, with columns x and y, x -> y fails. But x -> y together with y -> z passes, because
     * y is also a key of the map.
     */
    private void validateRenameMap(Table table, Map<String, String> renameMap) throws UserError {
        for (String newName : renameMap.values()) {
            if (table.contains(newName) && !renameMap.containsKey(newName)) {
                throw new UserError(this, "duplicate_attribute", newName);
            }
        }
    }

    /**
     * A connected dictionary takes precedence over the parameter list. With neither, the result is
     * empty and apply returns the table unchanged.
     */
    private List<String[]> getRenameList() throws UserError {
        if (dictionaryInput.isConnected()) {
            Table dic = dictionaryInput.getData(IOTable.class).getTable();
            String from = getParameterAsString(PARAMETER_FROM_ATTRIBUTE);
            String to = getParameterAsString(PARAMETER_TO_ATTRIBUTE);
            validateDictionary(dic, from, to);
            // Pre-sized to the dictionary height, since each dictionary row yields exactly one
            // pair or an error.
            List<String[]> renameList = new ArrayList<>(dic.height());
            ObjectReader<String> fromReader = Readers.objectReader(dic.column(from), String.class);
            ObjectReader<String> toReader = Readers.objectReader(dic.column(to), String.class);
            // Both readers walk columns of the same table in step, so each row gives one pair.
            // Only the to reader is tested because both columns share the dictionary's height.
            while (toReader.hasRemaining()) {
                String fromName = fromReader.read();
                String toName = toReader.read();
                // A missing name in either column is reported as a user error.
                if (fromName == null) {
                    throw new UserError(this, "missing_values", "Rename", from);
                }
                if (toName == null) {
                    throw new UserError(this, "missing_values", "Rename", to);
                }
                renameList.add(new String[]{fromName, toName});
            }
            return renameList;
        } else if (isParameterSet(PARAMETER_RENAME_ATTRIBUTES)) {
            return getParameterList(PARAMETER_RENAME_ATTRIBUTES);
        }
        return Collections.emptyList();
    }

    /**
     * Checks run in order: both parameters non-empty, both columns present, then both nominal. The
     * first failure is thrown. Types are compared by id, so only NOMINAL columns pass.
     */
    private void validateDictionary(Table dic, String from, String to) throws UserError {
        if (from.isEmpty()) {
            throw new UndefinedParameterError(PARAMETER_FROM_ATTRIBUTE, this);
        }
        if (to.isEmpty()) {
            throw new UndefinedParameterError(PARAMETER_TO_ATTRIBUTE, this);
        }
        if (!dic.contains(from)) {
            throw new AttributeNotFoundError(this, PARAMETER_FROM_ATTRIBUTE, from);
        }
        if (!dic.contains(to)) {
            throw new AttributeNotFoundError(this, PARAMETER_TO_ATTRIBUTE, to);
        }
        if (dic.column(from).type().id() != ColumnType.NOMINAL.id()) {
            throw new UserError(this, 103, "Rename", from);
        }
        if (dic.column(to).type().id() != ColumnType.NOMINAL.id()) {
            throw new UserError(this, 103, "Rename", to);
        }
    }

    /**
     * Metadata can be predicted only from the parameter list. With a dictionary connected, or with
     * no list set, the input metadata is returned unchanged along with an information note. An
     * empty list returns early without that note. A UserError from checkUnique becomes a setup
     * error instead of propagating.
     */
    private TableMetaData modifyMetaData(TableMetaData metaData) {
        if (!dictionaryInput.isConnected() && isParameterSet(PARAMETER_RENAME_ATTRIBUTES)) {
            try {
                List<String[]> renameList = getParameterList(PARAMETER_RENAME_ATTRIBUTES);
                if (renameList.isEmpty()) {
                    return metaData;
                }
                // Must run before removeTemporaryVariablesMD, because its Collectors.toMap calls
                // throw IllegalStateException on a duplicate key.
                checkUnique(renameList);
                Map<String, String> renameMap = removeTemporaryVariablesMD(metaData, renameList);
                validateRenameMapMD(metaData, renameMap);
                return metaData.rename(renameMap);
            } catch (UserError e) {
                addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), Collections.emptyList(), true, e.getMessage()));
                return metaData;
            }
        }
        addError(new SimpleProcessSetupError(ProcessSetupError.Severity.INFORMATION, getPortOwner(), "rename.no_meta_data"));
        return metaData;
    }

    /**
     * Uses the same clash rule as validateRenameMap. Instead of throwing, it adds a warning with a
     * quick fix that points at the rename list.
     */
    private void validateRenameMapMD(TableMetaData metaData, Map<String, String> renameMap) {
        for (String newName : renameMap.values()) {
            if (metaData.column(newName) != null && !renameMap.containsKey(newName)) {
                addError(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, tableInput,
                        Collections.singletonList(new ParameterSettingQuickFix(this, "rename attributes")),
                        "duplicate_attribute", newName));
            }
        }
    }

    /**
     * This method removes some temporary renaming variables e.g. a -> b, b -> c
     */
    private Map<String, String> removeTemporaryVariables(Table table, List<String[]> renameList) throws UserError {
        // Must run before the toMap calls below, which throw on duplicate keys; a repeated new
        // name would also duplicate a key of inverseMap. Chains are then resolved through
        // inverseMap. With a -> b, b -> c on a table holding only a, the pair b -> c finds no
        // column b. inverseMap maps b back to a, so b -> c is replaced by a -> c, and the result
        // is {a=c}.
        checkUnique(renameList);
        Map<String, String> renameMap = renameList.stream().collect(Collectors.toMap(element -> element[0], element -> element[1]));
        Map<String, String> inverseMap = renameList.stream().collect(Collectors.toMap(element -> element[1], element -> element[0]));
        for (String[] names : renameList) {
            String oldName = names[0];
            String newName = names[1];

            // An old name that is absent from the table is accepted only if another pair produces
            // it as a new name. Otherwise AttributeNotFoundError names it.
            if (!table.contains(oldName)) {
                String originalName = inverseMap.get(oldName);
                if (originalName == null) {
                    throw new AttributeNotFoundError(this, PARAMETER_RENAME_ATTRIBUTES, oldName);
                }
                renameMap.remove(oldName); // remove old rename variables (see method description)
                inverseMap.remove(oldName);

                renameMap.put(originalName, newName);// add new rename variables (see method description)
                inverseMap.put(newName, originalName);
            }
        }
        // The clash check runs on the collapsed map, so intermediate names such as b no longer
        // count as targets.
        validateRenameMap(table, renameMap);
        return renameMap;
    }

    /**
     * This method removes some temporary renaming variables e.g. a -> b, b -> c.
     * Does the same as {@link #removeTemporaryVariables(Table, List)} but without a supplied Table,
     * so this method only considers the MetaData.
     */
    private Map<String, String> removeTemporaryVariablesMD(TableMetaData md, List<String[]> renameList) {
        // Does not call checkUnique itself. modifyMetaData calls it first, so the toMap calls here
        // see no duplicate keys.
        Map<String, String> renameMap = renameList.stream().collect(Collectors.toMap(element -> element[0], element -> element[1]));
        Map<String, String> inverseMap = renameList.stream().collect(Collectors.toMap(element -> element[1], element -> element[0]));
        for (String[] names : renameList) {
            String oldName = names[0];
            String newName = names[1];

            // An old name that is missing and not produced by another pair adds an error on the
            // input port, and its pair is dropped. The remaining renames still show up in the
            // metadata.
            if (md.column(oldName) == null) {
                String originalName = inverseMap.get(oldName);
                if (originalName == null) {
                    addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, tableInput, "missing_attribute", oldName));
                    renameMap.remove(oldName);
                } else {
                    renameMap.remove(oldName); // remove old rename variables (see method description)
                    inverseMap.remove(oldName);

                    renameMap.put(originalName, newName);// add new rename variables (see method description)
                    inverseMap.put(newName, originalName);
                }
            }
        }
        return renameMap;
    }

    /**
     * Scans the pairs in order and throws on the first repeated name, testing the new name before
     * the old one. For example, a -> x, b -> x fails with the duplicate new name error for x.
     */
    private void checkUnique(List<String[]> renameList) throws UserError {
        HashSet<String> uniqueNewNames = new HashSet<>();
        HashSet<String> uniqueOldNames = new HashSet<>();
        for (String[] names : renameList) {
            String oldName = names[0];
            String newName = names[1];
            if (!uniqueNewNames.add(newName)) {
                throw new UserError(this, "rename.duplicate_new_name", newName);
            }
            if (!uniqueOldNames.add(oldName)) {
                throw new UserError(this, "rename.duplicate_old_name", oldName);
            }
        }
    }
}
