/*
 * Reads one post through a chosen connection and turns it into a one-row example set of post
 * details and reaction counts. The user picks a connection of type FB and enters a post ID. doWork
 * looks up that connection's access token, requests the post and parses the JSON reply. For a
 * video post, a second request fetches the counts from the video object. All thirteen values are
 * stored as nominal strings, and the set is delivered on the output port.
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
 * Operator class of Fetch reactions.
 *
 */
public class FindReactions extends Operator{

	
	
	private InputPort exampleSetInput = getInputPorts().createPort("example set");
	/**
	 * Receives the one-row example set, and nothing else; when doWork throws, nothing is delivered
	 * here.
	 */
	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	
	public FindReactions(OperatorDescription description) {
		super(description);
	}
	
	/**
	 * Adds the post ID text field and the required connection chooser to the inherited parameters;
	 * the keys given here are the ones doWork reads back, so renaming one means changing both
	 * places.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		// The third argument "FB" is the configurable type id; it must match the type passed to
		// the ConfigurationManager lookup in doWork.
		ParameterType type = new ParameterTypeConfigurable("FB Connection", "Choose a FB connection", "FB");
		type.setOptional(false);
		
		types.add(new ParameterTypeString("Post ID", "This parameter is the Post ID.", "", false));
		types.add(type);
		
		return types;
	}
	
	/**
	 * Every failure is logged and ends the run with the operator's error, so the output port
	 * gets no example set.
	 */
	public void doWork() throws OperatorException {
		// These start as empty strings so the catch blocks can log response and build a message
		// with postId even when the failure comes before they are set.
		String connectionName = "";
		String token = "";
		String response = "";
		String postId = "";
		
		// The outer try passes OperatorExceptions through and wraps anything else, such as a
		// failed connection lookup or cast, into an OperatorException that names the post ID.
		try {
		try {
			// A missing connection choice is logged and then rethrown to the outer handler.
			connectionName = (String)getParameter("FB Connection");
		} catch (UndefinedParameterError e1) {
			e1.printStackTrace();
			LogService.getRoot().log(Level.INFO, "Exception: " + e1.toString());
			throw e1;
		}
		postId = (String)getParameterAsString("Post ID");

		FBConfigurable connection = null;		
		// Looks the named connection up under the same type id "FB" used by the parameter; its
		// access_token parameter is the credential for both requests below.
		connection = (FBConfigurable)ConfigurationManager.getInstance().lookup("FB", connectionName, getProcess().getRepositoryAccessor());
		token = (String)connection.getParameter("access_token");

		// A new FBConfigurable only sends the request, so the token read above is passed in
		// explicitly; the raw reply text is kept in response for the error logs.
		FBConfigurable connectObj = new FBConfigurable();
		response = connectObj.connect(token, postId, 3);
		

		
		// Any parse error or missing key in here is logged together with the raw reply and becomes
		// an OperatorException naming the post.
		try {
			JSONObject obj1 = new JSONObject(response);
				
			String id = "";
			// link, message, created_time and id are required: JSONObject.getString throws when a
			// key is absent, which aborts the whole read.
			String link = obj1.getString("link");
			String message = obj1.getString("message");
			String created_time = obj1.getString("created_time");
			id = obj1.getString("id");
			
			String shares;
			String type;
			String reactions;
			String like;
			String love;
			String wow;
			String haha;
			String sad;
			String angry;
			String thankful;
			
			// Shares is the only optional field: a post without a shares object gets an empty
			// string and the run goes on.
			try{
				shares = obj1.getJSONObject("shares").getString("count");
			}
			catch(Exception e){
				shares = "";
				e.printStackTrace();
				LogService.getRoot().log(Level.INFO, "Exception: " + e.toString());
				LogService.getRoot().log(Level.INFO, "Response: " + response);
			}
			
			// for videos the reactions are fetched from the video object named by the last segment of the link
			type = obj1.getString("type");
			// obj1 is replaced here, so link, message, time and id stay those of the post while
			// only the reaction counts below come from the video object.
			if(type.equals("video")){
				// String.split drops trailing empty strings, so a link ending in "/videos/987/"
				// still yields "987" as the last element.
				String[] temp = link.split("/");
				String objectId = temp[temp.length-1];
				connectObj = new FBConfigurable();
				// response now holds the video reply, so a failure past this point logs that reply
				// instead of the post's.
				response = connectObj.connect(token, objectId, 3);
				obj1 = new JSONObject(response);
			}
			
			// Each count is read from summary.total_count of an aliased field; the reply must
			// contain reactions plus the seven aliases from like to thankful, or getString throws
			// and the read fails.
			reactions = obj1.getJSONObject("reactions").getJSONObject("summary").getString("total_count");
			like = obj1.getJSONObject("like").getJSONObject("summary").getString("total_count");
			love = obj1.getJSONObject("love").getJSONObject("summary").getString("total_count");
			wow = obj1.getJSONObject("wow").getJSONObject("summary").getString("total_count");
			haha = obj1.getJSONObject("haha").getJSONObject("summary").getString("total_count");
			sad = obj1.getJSONObject("sad").getJSONObject("summary").getString("total_count");
			angry = obj1.getJSONObject("angry").getJSONObject("summary").getString("total_count");
			thankful = obj1.getJSONObject("thankful").getJSONObject("summary").getString("total_count");
			
			// All thirteen attributes are of string type, so counts such as the like total stay
			// nominal text, not numbers; this index order is also the order the columns are added
			// in.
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
			
			//the data table holding the attributes and their values
			MemoryExampleTable table = new MemoryExampleTable(new Attribute[0]);
			// addAttribute gives each attribute its column in the table, which row.set relies on,
			// so these calls must come before the values are written.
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
			//create new row for data in the table
			//this gives a value on the table for each attribute
			DataRow row = new DoubleSparseArrayDataRow();
			
			//set the value of each element in the table
			row.set(attributes[0], attributes[0].getMapping().mapString(id));
			// Each string is first mapped to its index in that attribute's nominal mapping, and
			// that index is what the row stores.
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
			
			// The table gets exactly this one row, so the example set holds a single example.
			table.addDataRow(row);
			
			//Create a data set from the attributes and the data table values
			ExampleSet exampleSet = table.createExampleSet();
			
			exampleSetOutput.deliver(exampleSet);
			
		}	catch (Exception e) {
			e.printStackTrace();
			LogService.getRoot().log(Level.INFO, "Exception: " + e.toString());
			LogService.getRoot().log(Level.INFO, "Response: " + response);
			// The original exception is kept as the cause and its text is also appended, e.g. "The
			// post 123 cannot be read: org.json.JSONException: ...".
			throw new OperatorException("The post " + postId + " cannot be read: " + e, e);
		}
		} catch (OperatorException e) {
			// Rethrown as is so an exception already built by the inner handler is not wrapped a
			// second time.
			throw e;
		} catch (Exception e) {
			// Failures before the parse, such as in the connection lookup or the request, are
			// logged here without the reply text.
			LogService.getRoot().log(Level.INFO, "Exception: " + e.toString());
			throw new OperatorException("The post " + postId + " cannot be read: " + e, e);
		} 
		
	}
	
}
