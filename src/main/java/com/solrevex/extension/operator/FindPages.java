package com.solrevex.extension.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DoubleSparseArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 *
 * Operator FindPages searches Facebook pages matching a query string.
 *
 * The parameters are the Facebook connection to use and the query string that specifies the pages to search for.
 *
 * The output of the operator is an exampleset of page ids with names.
 */
public class FindPages extends Operator {
    private static final String ACCESS_TOKEN = "Access-Token";

    private final String USER_AGENT = "Google Chrome";
    /**
     * Receives the page table only when every step of doWork succeeds; on any exception the catch
     * below ends the run with the operator's error and nothing is delivered.
     */
    private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

    public FindPages(OperatorDescription description) {
        super(description);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types= super.getParameterTypes();
        // The value is a connection name looked up under configuration type "FB" in doWork, so it
        // must match a configured connection.
        ParameterType type=new ParameterTypeConfigurable("facebook connection","Choose a FB connection","FB");
        type.setOptional(false);
        types.add(type);
        type = new ParameterTypeString(
                "query string", "This parameter is the Search String", "", false);
        type.setOptional(false);
        types.add(type);
        return types;
    }

    @Override
    public void doWork() throws OperatorException {
        LogService.getRoot().log(Level.INFO, "Doing Something...");
        String connectionName="";
        int recordNo=25;
        try {
            connectionName=getParameterAsString("facebook connection");
            FBConfigurable connection=null;
            connection=(FBConfigurable) ConfigurationManager.getInstance().lookup("FB",connectionName,getProcess().getRepositoryAccessor());
            String accessToken=connection.getParameter("access_token");
            // Trimmed before encoding, so leading or trailing whitespace never reaches the
            // request.
            String searchString = getParameterAsString("query string").trim();

            // URLEncoder applies form encoding, so "red cafe" is sent as "red+cafe"; the access
            // token is appended without encoding.
            String url=FBConfigurable.getGraphUrl()+"/pages/search/?q="+ URLEncoder.encode(searchString,"UTF-8")+
                    "&access_token="+accessToken;

            HttpResponse<String> response = Unirest.get(url).header("cache-control", "no-cache").asString();

            JsonElement jel = new JsonParser().parse(response.getBody().toString());

            JsonObject job = jel.getAsJsonObject();

            // Each entry of "data" must carry "id" and "name"; a missing key gives null and
            // getAsString throws, which ends the run with the operator's error.
            JsonArray jarray = job.getAsJsonArray("data");

            int size = jarray.size();
            List<String> ids = new ArrayList<>();
            List<String> names = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                JsonElement id = jarray.get(i).getAsJsonObject().get("id");
                JsonElement name = jarray.get(i).getAsJsonObject().get("name");


                ids.add(id.getAsString());
                names.add(name.getAsString());

            }

            Attribute[] attributes = new Attribute[3];
            attributes[0] = AttributeFactory.createAttribute("Page ID", Ontology.STRING);
            attributes[1] = AttributeFactory.createAttribute("Page Name", Ontology.STRING);

            // Columns are added in this order, so Page ID is the first column and Page Name the
            // second.
            MemoryExampleTable table = new MemoryExampleTable(new Attribute[0]);
            table.addAttribute(attributes[0]);
            table.addAttribute(attributes[1]);
            for (int i = 0; i < size; i++) {
                DataRow row = new DoubleSparseArrayDataRow();
                // Row i pairs ids.get(i) with names.get(i), so both lists must stay the same
                // length. Values are stored as nominal mapping indices. With zero pages the result
                // has both columns and no rows.
                row.set(attributes[0], attributes[0].getMapping().mapString(ids.get(i)));
                row.set(attributes[1], attributes[1].getMapping().mapString(names.get(i)));

                table.addDataRow(row);

            }

            ExampleSet exampleSet = table.createExampleSet();
            this.exampleSetOutput.deliver(exampleSet);
        }

        catch (Exception e11){
            e11.printStackTrace();
            throw new OperatorException("The pages cannot be found: " + e11, e11);
        }
    }}
