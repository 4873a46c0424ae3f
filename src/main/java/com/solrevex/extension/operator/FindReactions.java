/*
 * Fetches one Facebook post by id through FBConfigurable.connect, using the access token stored in
 * the chosen FB connection, and turns the JSON reply into a one-row example set of thirteen string
 * columns. The post's id, message, created time, shares and link always come from the first reply.
 * When the post's type is "video", a second request on the video object supplies the reaction
 * counts. Failures are logged with the raw reply and surface as an OperatorException naming the
 * post id.
 */
package com.solrevex.extension.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DoubleSparseArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.config.ConfigurationManager;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.util.List;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 *
 * Operator FindReactions collects the reaction counts of a specific post.
 *
 * The parameters are the Facebook connection to use and the post id of the post to look at.
 *
 * The output of the operator is an exampleset with one row holding the post's id, message, created time, shares,
 * reaction counts per reaction type and link.
 */
public class FindReactions extends Operator {
    private InputPort exampleSetInput = getInputPorts().createPort("example set");
    /**
     * Receives a one-row example set only when every required field of the response parses;
     * otherwise nothing is delivered and the failure is logged and ends the run with the operator's error.
     */
    private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

    public FindReactions(OperatorDescription description) {
        super(description);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Both parameters are appended to the inherited list, so the base operator's parameters
        // come first. The connection is a configurable of type "FB", and the post id is a required
        // string with an empty default.
        List<ParameterType> types= super.getParameterTypes();
        ParameterType type=new ParameterTypeConfigurable("facebook connection","Choose a FB connection","FB");
        type.setOptional(false);
        types.add(type);
        type = new ParameterTypeString(
                "post id", "This parameter is the Post ID.", "", false);
        type.setOptional(false);
        types.add(type);
        return types;
    }

    @Override
    public void doWork() throws OperatorException {
        // These are declared outside the try so the catch blocks can put postId and the raw
        // response into their messages. If a failure happens before the post id is read, the
        // message shows an empty id.
        String connectionName = "";
        String token = "";
        String response = "";
        String postId = "";

        try {
            // An undefined connection parameter ends the run with its own error, before any lookup.
            try {
                connectionName = getParameter("facebook connection");
            }
            catch (UndefinedParameterError e){
                e.printStackTrace();
                throw e;
            }
            // Surrounding whitespace is trimmed, so " 123 " and "123" request the same post.
            postId = getParameterAsString("post id").trim();
            FBConfigurable connection = null;
            // The connection is looked up by type "FB" and the chosen name, then cast to
            // FBConfigurable so its stored access_token can be read.
            connection = (FBConfigurable) ConfigurationManager.getInstance().lookup("FB", connectionName, getProcess().getRepositoryAccessor());
            token = connection.getParameter("access_token");

            FBConfigurable connectObj = new FBConfigurable();
            // The returned string is kept in response both for parsing and for the log lines in
            // the catch blocks.
            response = connectObj.connect(token, postId, 3);
            try {

                // getString throws when link, message, created_time, id or type is missing. The
                // inner catch then logs the exception and the raw response, and no row is
                // produced: the run ends with the operator's error.
                JSONObject responseJson = new JSONObject(response);
                String id = "";
                String link = responseJson.getString("link");
                String message = responseJson.getString("message");
                String created_time = responseJson.getString("created_time");
                id = responseJson.getString("id");
                String shares = "";
                try {
                    // Shares are optional. A missing "shares" object or "count" leaves an empty
                    // string and is only logged, so the row is still produced.
                    shares = String.valueOf(responseJson.getJSONObject("shares").getInt("count"));}
                catch (Exception e){
                    shares = "";
                    e.printStackTrace();
                    LogService.getRoot().log(Level.INFO, "Exception: " + e.toString());
                    LogService.getRoot().log(Level.INFO, "Response: " + response);
                }
                String type = responseJson.getString("type");

                // for videos the reactions are read from the video object named by the last part of the link
                if (type.equals("video")) {
                    // Java's split drops trailing empty strings, so both ".../videos/123" and
                    // ".../videos/123/" give "123" as the last part.
                    String[] linkParts = link.split("/");
                    String objectId = linkParts[linkParts.length - 1];
                    connectObj = new FBConfigurable();
                    response = connectObj.connect(token, objectId, 3);
                    // responseJson is replaced here, so for videos the reaction counts come from the
                    // second response, while id, message, created_time, shares and link were
                    // already read from the post.
                    responseJson = new JSONObject(response);

                }

                // Each count is read from <type>.summary.total_count. Any missing level throws a
                // JSONException, which goes to the inner catch. Counts are turned into strings
                // because every column is a nominal string attribute.
                String reactions = String.valueOf(responseJson.getJSONObject("reactions").getJSONObject("summary").getInt("total_count"));
                String like = String.valueOf(responseJson.getJSONObject("like").getJSONObject("summary").getInt("total_count"));
                String love = String.valueOf(responseJson.getJSONObject("love").getJSONObject("summary").getInt("total_count"));
                String wow = String.valueOf(responseJson.getJSONObject("wow").getJSONObject("summary").getInt("total_count"));
                String haha = String.valueOf(responseJson.getJSONObject("haha").getJSONObject("summary").getInt("total_count"));
                String sad = String.valueOf(responseJson.getJSONObject("sad").getJSONObject("summary").getInt("total_count"));
                String angry = String.valueOf(responseJson.getJSONObject("angry").getJSONObject("summary").getInt("total_count"));
                String thankful = String.valueOf(responseJson.getJSONObject("thankful").getJSONObject("summary").getInt("total_count"));

                Attribute[] attributes = new Attribute[13];
                attributes[0] = AttributeFactory.createAttribute("Post ID", Ontology.STRING);
                attributes[1] = AttributeFactory.createAttribute("Post Message", Ontology.STRING);
                attributes[2] = AttributeFactory.createAttribute("Post Created Time", Ontology.STRING);
                attributes[3] = AttributeFactory.createAttribute("Post Shares", Ontology.STRING);
                attributes[4] = AttributeFactory.createAttribute("Post Reactions", Ontology.STRING);
                attributes[5] = AttributeFactory.createAttribute("Post Likes", Ontology.STRING);
                attributes[6] = AttributeFactory.createAttribute("Post Loves", Ontology.STRING);
                attributes[7] = AttributeFactory.createAttribute("Post Wows", Ontology.STRING);
                attributes[8] = AttributeFactory.createAttribute("Post Hahas", Ontology.STRING);
                attributes[9] = AttributeFactory.createAttribute("Post Sads", Ontology.STRING);
                attributes[10] = AttributeFactory.createAttribute("Post Angrys", Ontology.STRING);
                attributes[11] = AttributeFactory.createAttribute("Post Thankfuls", Ontology.STRING);
                attributes[12] = AttributeFactory.createAttribute("Post Link", Ontology.STRING);

                // The table starts with no columns and gets the attributes in index order, so the
                // column order matches the array order.
                MemoryExampleTable table = new MemoryExampleTable(new Attribute[0]);
                table.addAttribute(attributes[0]);
                table.addAttribute(attributes[1]);
                table.addAttribute(attributes[2]);
                table.addAttribute(attributes[3]);
                table.addAttribute(attributes[4]);
                table.addAttribute(attributes[5]);
                table.addAttribute(attributes[6]);
                table.addAttribute(attributes[7]);
                table.addAttribute(attributes[8]);
                table.addAttribute(attributes[9]);
                table.addAttribute(attributes[10]);
                table.addAttribute(attributes[11]);
                table.addAttribute(attributes[12]);

                // mapString turns each text into its index in that attribute's nominal mapping,
                // and that index is what the row stores.
                DataRow row = new DoubleSparseArrayDataRow();
                row.set(attributes[0], attributes[0].getMapping().mapString(id));
                row.set(attributes[1], attributes[1].getMapping().mapString(message));
                row.set(attributes[2], attributes[2].getMapping().mapString(created_time));
                row.set(attributes[3], attributes[3].getMapping().mapString(shares));
                row.set(attributes[4], attributes[4].getMapping().mapString(reactions));
                row.set(attributes[5], attributes[5].getMapping().mapString(like));
                row.set(attributes[6], attributes[6].getMapping().mapString(love));
                row.set(attributes[7], attributes[7].getMapping().mapString(wow));
                row.set(attributes[8], attributes[8].getMapping().mapString(haha));
                row.set(attributes[9], attributes[9].getMapping().mapString(sad));
                row.set(attributes[10], attributes[10].getMapping().mapString(angry));
                row.set(attributes[11], attributes[11].getMapping().mapString(thankful));
                row.set(attributes[12], attributes[12].getMapping().mapString(link));

                // The table holds exactly one row, the single requested post.
                table.addDataRow(row);
                ExampleSet exampleSet = table.createExampleSet();
                this.exampleSetOutput.deliver(exampleSet);
            }

            catch (Exception e11){
                e11.printStackTrace();
                LogService.getRoot().log(Level.INFO,"Exception: "+e11.toString());
                LogService.getRoot().log(Level.INFO,"Response: "+response);
                // The OperatorException built here passes unchanged through the outer catch below,
                // so the error is wrapped only once.
                throw new OperatorException("The post " + postId + " cannot be read: " + e11, e11);
            }
        }
        catch (OperatorException e){
            // Any error that is already an OperatorException, including the one built by the inner
            // catch, passes through without being wrapped again.
            throw e;
        }
        catch (Exception e){
            // Errors from the lookup, the cast, the token read or the first connect end up here.
            // They are logged without the response and wrapped once.
            LogService.getRoot().log(Level.INFO,"Exception: "+e.toString());
            throw new OperatorException("The post " + postId + " cannot be read: " + e, e);
        }
    }

}
