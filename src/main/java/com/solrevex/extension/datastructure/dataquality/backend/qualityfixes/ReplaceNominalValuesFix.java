package com.solrevex.extension.datastructure.dataquality.backend.qualityfixes;

import com.solrevex.extension.datastructure.dataquality.backend.dto.ReplaceNominalValuesFixConfigDto;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AbstractFixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.filter.AttributeValueReplace;

import java.util.List;
import java.util.Map;

/**
 * This class creates a process structure to replace nominal values.
 *
 */
public class ReplaceNominalValuesFix extends AbstractFixCreator<ReplaceNominalValuesFixConfigDto> {

    /**
     *  Constants
     */
    public static final String NAME = "Replace Values";
    public static final QualityFixType KEY = QualityFixType.REPLACE_VALUES_NOMINAL;
    public static final String DESCRIPTION = "The values of the attributes will be replaced.";

    /**
     * Properties
     */
    private List<String> attributeNames;
    private Map<String, String> replacementMap;
    private boolean searchForCompleteEntry;


    /**
     * Constructor
     * @param attributeNames ... names of the attributes to which the replacement mapping will be applied
     * @param replacementMap ... map with replacement mappings (<currentValue, replacementValue>)
     * @param searchForCompleteEntry ... Whether complete current value has to be found or part of the current value is enough
     */
    public ReplaceNominalValuesFix(List<String> attributeNames, Map<String, String> replacementMap, boolean searchForCompleteEntry) {
        this.attributeNames = attributeNames;
        this.replacementMap = replacementMap;
        this.searchForCompleteEntry = searchForCompleteEntry;
    }

    /**
     * Returns the key of this fix class.
     *
     * @return the key of this fix class.
     */
    public QualityFixType getKey() {
        return KEY;
    }

    /**
     * Returns the description of this fix class.
     *
     * @return the description of this fix class.
     */
    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Configures this fix.
     *
     * @param fixPropertyDto ... contains fix property.
     */
    @Override
    public void configureFix(ReplaceNominalValuesFixConfigDto fixPropertyDto) {
        // Overwrites all three settings from the DTO, replacing whatever the constructor or
        // setters stored.
        this.attributeNames = fixPropertyDto.getAttributeNames();
        this.replacementMap = fixPropertyDto.getReplacementMap();
        this.searchForCompleteEntry = fixPropertyDto.isSearchForCompleteEntry();
    }

    /**
     * Returns the Dto with this fix's configuration.
     *
     * @return the Dto with this fix's configuration.
     */
    @Override
    public ReplaceNominalValuesFixConfigDto getConfigurationDto() {
        ReplaceNominalValuesFixConfigDto fixConfigDto = new ReplaceNominalValuesFixConfigDto();
        fixConfigDto.setAttributeNames(this.attributeNames);
        fixConfigDto.setReplacementMap(this.replacementMap);
        fixConfigDto.setSearchForCompleteEntry(this.searchForCompleteEntry);
        return fixConfigDto;
    }

    /**
     * Uses the default configuration of this fix.
     */
    @Override
    public void useDefaultConfiguration() {
        // do nothing
    }

    /**
     * Returns the name of this fix class.
     *
     * @return the name of this fix class.
     */
    public String getName() {
        return NAME;
    }

    /**
     * Updates a process with this fix implementation.
     *
     * @param process          the main process.
     * @param previousOutputPort the previous used output port.
     * @return the changed process containing this fix
     * @throws OperatorCreationException if an operator could not be created
     */
    public OutputPort updateProcess(ExecutionUnit process, OutputPort previousOutputPort) throws OperatorCreationException {

        // Each map entry adds its own AttributeValueReplace operator, chained onto the previous
        // operator's output. Replacements therefore run in map iteration order, and a later key
        // can match text that an earlier entry produced. An empty map adds no operator and returns
        // previousOutputPort unchanged.
        for (Map.Entry<String, String> replacement : replacementMap.entrySet()) {
            Operator replace = createSubsetOperator(
                    AttributeValueReplace.class,
                    this.attributeNames,
                    false,
                    false);

            // The key is used as a regular expression, so it is escaped and optionally anchored
            // first; the value is passed on as given.
            replace.setParameter("replace_what", adaptReplaceWhat(replacement.getKey()));
            replace.setParameter("replace_by", replacement.getValue());


            // addSingleOperator returns the new operator's output port. Reassigning it is what
            // makes the next entry's operator consume this one's result.
            previousOutputPort = addSingleOperator(process,
                    replace, previousOutputPort,
                    "example set input", "example set output");
        }

        return previousOutputPort;
    }

    /**
     * Turns a literal current value into a pattern that matches only that text. For example, "a.b"
     * becomes "a\.b", and with searchForCompleteEntry it becomes "^a\.b$", so "xa.by" is no longer
     * matched.
     */
    private String adaptReplaceWhat(String replaceWhat) {
        StringBuilder builder = new StringBuilder();
        if (this.searchForCompleteEntry) {
            // Anchoring at both ends makes the pattern match the whole value only. Without the
            // anchors, any occurrence inside a longer value is replaced.
            builder.append("^");
        }

        // escaping non-word characters
        builder.append(replaceWhat.replaceAll("[\\W]", "\\\\$0"));

        if (this.searchForCompleteEntry) {
            builder.append("$");
        }

        return builder.toString();
    }



    /**
     * Empty constructor.
     */
    public ReplaceNominalValuesFix(){}

    /**
     * @return names of the attributes to which the replacement mapping will be applied.
     */
    public List<String> getAttributeNames() {
        return attributeNames;
    }

    /**
     * @param attributeNames ... names of the attributes to which the replacement mapping will be applied.
     */
    public void setAttributeNames(List<String> attributeNames) {
        this.attributeNames = attributeNames;
    }

    /**
     * @return the replacementMap containing <currentValue, replacementValue>
     */
    public Map<String, String> getReplacementMap() {
        return replacementMap;
    }

    /**
     * @param replacementMap the replacementMap containing <currentValue, replacementValue>
     */
    public void setReplacementMap(Map<String, String> replacementMap) {
        this.replacementMap = replacementMap;
    }

    /**
     * @return whether complete current value has to be found or part of the current value is enough
     */
    public boolean isSearchForCompleteEntry() {
        return searchForCompleteEntry;
    }

    /**
     * @param searchForCompleteEntry whether complete current value has to be found or part of the current value is enough
     */
    public void setSearchForCompleteEntry(boolean searchForCompleteEntry) {
        this.searchForCompleteEntry = searchForCompleteEntry;
    }
}
