package com.solrevex.extension.datastructure.dataassistant;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.datastructure.data_requirement.schema.DataSchemaJsonAdapter;
import com.solrevex.extension.datastructure.operator.data_module.AdjustDataToSchemaOperator;
import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callback adapter that contains method which can be invoked from the Data Assistant frontend. Make sure to keep the
 * {@link JsAccessible} annotation since that's how its exposed to the frontend.
 *
 */
// annotation needed for js functions to be called in browser
@JsAccessible
public class DataAssistantCallbackAdapter {

    /**
     * The operator supplies the schemata and the starting mapping. Edits sent by the frontend are
     * kept only in currentMapping until they are read back.
     */
    private final AdjustDataToSchemaOperator adjustDataOperator;
    /**
     * Starts as the operator's mapping and is replaced whole by each successful setMapping call.
     */
    private Map<String, List<String>> currentMapping;

    DataAssistantCallbackAdapter(AdjustDataToSchemaOperator adjustDataOperator) {
        this.adjustDataOperator = adjustDataOperator;
        this.currentMapping = adjustDataOperator.getCurrentMapping();
    }

    /**
     * Adapter method to be able to access the mapping from the front end via javascript and therefore to return the
     * mapping as json to be able to store it in the operator.
     *
     * @param dataSchemaMapping string of json containing the mapping
     */
    public void setMapping(String dataSchemaMapping){
        setDataSchemaMappingFromJson(dataSchemaMapping);
    }

    /**
     * Get the user data as string to access it from the frontend via javascript call
     *
     * @return the user data as string
     */
    public String getUserData(){
        // Map.get yields null when the schemata hold no USER_DATA entry, and toString then throws
        // a NullPointerException.
        return adjustDataOperator.getAdjustmentContainer().getSchemata().get(DataSchemaJsonAdapter.JsonAdapterType.USER_DATA).toString();
    }

    /**
     * Get the use case schema as string to access it from the frontend via javascript call
     *
     * @return the use case schema as string
     */
    public String getSchema(){
        return adjustDataOperator.getAdjustmentContainer().getSchemata().get(DataSchemaJsonAdapter.JsonAdapterType.USE_CASE_SCHEMA).toString();
    }

    /**
     * Method to get the initial (or current) mapping as json string to be able to set it onto the data assistant
     * @return a json string with the initial (or current) mapping
     */
    public String getInitialMapping(){
        try {
            // Serialises the operator's mapping, not currentMapping, so edits sent by the frontend
            // in this dialog are not included.
            return new ObjectMapper().writeValueAsString(adjustDataOperator.getCurrentMapping());
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        // Reached only when serialisation fails, so the frontend then receives an empty JSON
        // object.
        return "{}";
    }

    public Map<String, List<String>> getCurrentMapping() {
        return currentMapping;
    }

    /**
         * Internal method to store the data schemata mapping retrieved from the front end
         *
         * @param dataSchemaMapping json string containing the mapping
         */
    private void setDataSchemaMappingFromJson(String dataSchemaMapping) {
        ObjectMapper objectMapper = new ObjectMapper();
        TypeReference<HashMap<String, List<String>>> typeRef
                = new TypeReference<HashMap<String, List<String>>>() {};
        try {
            // On a parse failure the exception is printed and the previous mapping stays in place.
            this.currentMapping = objectMapper.readValue(dataSchemaMapping, typeRef);
        } catch (Exception e ) {
            e.printStackTrace();
        }
    }
}
