package com.solrevex.extension.datastructure.dataquality.middleware;

import com.google.gson.Gson;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.datastructure.dataquality.DataQualityHelper;
import com.solrevex.extension.datastructure.dataquality.backend.dataprovider.DataSetInfoProvider;
import com.solrevex.extension.datastructure.dataquality.backend.dto.FixConfigurationDto;
import com.solrevex.extension.datastructure.dataquality.backend.dto.IssueResultInfoDto;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.AttributeQualityCheck;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.DataSetQualityCheck;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.FixCreator;
import com.solrevex.extension.datastructure.dataquality.backend.interfaces.IssueResult;
import com.solrevex.extension.datastructure.dataquality.backend.processcreation.ProcessCreator;
import com.solrevex.extension.datastructure.dataquality.backend.types.QualityFixType;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class runs the data quality checks and collects the selected fixes for the data quality UI.
 */
@JsAccessible
public class DataQualityManager {

    // key of the check result keys in the JSON result
    public static final String CHECK_RESULT_KEYS = "check_result_keys";

    // the location to the example set
    private String dataSetLocation = "";

    private final Logger logger;

    // map for the results of the applied checks
    private Map<String, IssueResult<? extends IssueResultInfoDto>> checkResults = new LinkedHashMap<>();

    // map for the selected fixes
    private Map<String, FixCreator<? extends FixConfigurationDto>> selectedFixes = new LinkedHashMap<>();

    public DataQualityManager(Logger logger) {
        this.logger = logger;
    }

    /**
     * Sets the location to the data set.
     *
     * @param dataSetLocation Consists of: repository://data/TestSet ("repository://" + folderName + "/" + dataSetName)
     */
    public void setDataSetLocation(String dataSetLocation) {
        this.dataSetLocation = dataSetLocation;
    }

    /**
     * Executes all registered data quality checks on given data set. Results are stored into map checkResults.
     *
     * @throws OperatorException         if the data set could not be retrieved.
     * @throws OperatorCreationException if the data set could not be retrieved.
     */
    public void checkDataSet() throws OperatorException, OperatorCreationException {
        // Without a location, the method returns early and keeps the results and selections from
        // any earlier run.
        if (this.dataSetLocation == null || this.dataSetLocation.isEmpty()) {
            return;
        }

        // get data set from repository
        ExampleSet data = DataSetInfoProvider.getDataSet(dataSetLocation);

        // no quality test results are cached at this time
        this.checkResults = new LinkedHashMap<>();
        // Selections are reset together with the results, because they are keyed by check result
        // keys from the previous run.
        this.selectedFixes = new LinkedHashMap<>();

        // run data set checks
        for (DataSetQualityCheck dataSetQualityCheck : DataQualityHelper.DATA_SET_QUALITY_CHECKS) {

            // For duplicate keys from data set checks, a warning is logged and the later result
            // replaces the earlier one.
            for (IssueResult<IssueResultInfoDto> checkResult : dataSetQualityCheck.checkExampleSet(data)) {
                if (this.checkResults.containsKey(checkResult.getKey())) {
                    this.logger.warning("IssueResult with key: " + checkResult.getKey() + " is already in checkResults Map. Entry will be overwritten!");
                }
                this.checkResults.put(checkResult.getKey(), checkResult);
            }
        }


        // run attribute checks
        Iterator<AttributeRole> iterator = data.getAttributes().allAttributeRoles();

        while (iterator.hasNext()) {
            AttributeRole role = iterator.next();

            for (AttributeQualityCheck attributeQualityCheck : DataQualityHelper.ATTRIBUTE_QUALITY_CHECKS) {
                for (IssueResult<? extends IssueResultInfoDto> checkResult : attributeQualityCheck.checkAttribute(data, role)) {
                    // The key depends only on the check and the attribute role. Several results
                    // from one check for the same attribute overwrite each other, and only the
                    // last is kept, without a warning.
                    String key = attributeQualityCheck.createKey(role);
                    this.checkResults.put(key, checkResult);
                }
            }
        }
    }

    /**
     * Access function for query controller.
     *
     * @return a JSON-String containing a key-set of the issue results
     */
    public String getAllCheckResults() {

        Map<String, Set<String>> helperMap = new LinkedHashMap<>();
        // Keys come out in insertion order: data set checks first, then attribute checks in
        // attribute role order.
        helperMap.put(CHECK_RESULT_KEYS, this.checkResults.keySet());
        return new Gson().toJson(helperMap);
    }

    /**
     * Access function for query controller.
     *
     * @param checkResultKey the key of the check result from which the result info should be returned.
     * @return a JSON-String containing the info DTO.
     */
    public String getResultInfos(String checkResultKey) {

        // An unknown key makes the helper throw instead of returning null.
        IssueResult<? extends IssueResultInfoDto> checkResult = DataQualityHelper.getFromMapOrException(checkResultKey, "check result", this.checkResults);
        return new Gson().toJson(checkResult.getIssueResultInfoDto());
    }

    /**
     *
     * Access function for query controller.
     *
     * @return a JSON-String containing the info DTO's of all results
     */
    public String getAllResultInfos() {
        Map<String, IssueResultInfoDto> resultMap = new LinkedHashMap<>();
        for (Map.Entry<String, IssueResult<? extends IssueResultInfoDto>> checkResult : this.checkResults.entrySet()) {
            resultMap.put(checkResult.getKey(), checkResult.getValue().getIssueResultInfoDto());
        }
        return new Gson().toJson(resultMap);
    }

    /**
     * Set a fix for the given check result
     *
     * @param checkResultKey ... key of the check result
     * @param selectedFixKey ... key of the selected fix option
     */
    public void setSelectedFix(String checkResultKey, String selectedFixKey) {
        IssueResult<? extends IssueResultInfoDto> checkResult = DataQualityHelper.getFromMapOrException(checkResultKey, "check result", this.checkResults);

        // QualityFixType.get returns null for an unknown fix key, and that null is passed on
        // unchecked.
        FixCreator<FixConfigurationDto> fix = checkResult.setFixOperator(QualityFixType.get(selectedFixKey));
        this.selectedFixes.put(checkResultKey, fix);
    }

    /**
     * Set a fix for the given check result
     *
     * @param checkResultKey ... key of the check result
     * @param selectedFixKey ... key of the selected fix option
     * @param fixConfigurationDtoString ... configuration of the selected fix as JSON-String
     */
    public void setSelectedFix(String checkResultKey, String selectedFixKey, String fixConfigurationDtoString) {
        IssueResult<? extends IssueResultInfoDto> checkResult = DataQualityHelper.getFromMapOrException(checkResultKey, "check result", this.checkResults);

        FixConfigurationDto fixConfigurationDto = DataQualityHelper.createFixPropertyDto(QualityFixType.get(selectedFixKey), fixConfigurationDtoString);

        // If no configuration DTO can be built, the fix is created the same way as with the
        // two-argument overload.
        if (fixConfigurationDto == null) {
            this.selectedFixes.put(checkResultKey, checkResult.setFixOperator(QualityFixType.get(selectedFixKey)));
        }
        else {
            this.selectedFixes.put(checkResultKey, checkResult.setFixOperator(QualityFixType.get(selectedFixKey), fixConfigurationDto));
        }

    }

    /**
     *  open new process for selected cleansing changes.
     *
     * @throws OperatorCreationException ... if the new operators could not be created.
     */
    public void createProcess() throws OperatorCreationException {
        ProcessCreator processCreator = new ProcessCreator();
        // Fixes are applied in selection order. Selecting a new fix for an already chosen check
        // result replaces the fix but keeps its original position.
        com.solrevex.Process process = processCreator.createProcess(this.dataSetLocation, new ArrayList<>(this.selectedFixes.values()));

        MainFrame mainFrame = SolreVexGUI.getMainFrame();

        mainFrame.close();
        mainFrame.setProcess(process, true);
    }

    /**
     * @return the quality test results in a map
     */
    public Map<String, IssueResult<? extends IssueResultInfoDto>> getCheckResults() {
        // Returns the live map, not a copy, so callers see and cause changes.
        return this.checkResults;
    }

    /**
     * @return the selected fixes in a map
     */
    public Map<String, FixCreator<? extends FixConfigurationDto>> getSelectedFixes() {
        // Returns the live map, not a copy.
        return this.selectedFixes;
    }

}
