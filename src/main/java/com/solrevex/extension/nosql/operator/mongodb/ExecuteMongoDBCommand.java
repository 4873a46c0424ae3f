/*
 * Runs one MongoDB command and delivers the server's JSON reply as a document. The command is read
 * from the text of a document on the command port when that port is connected, and otherwise from
 * the command parameter. A command the server rejects is reported as a result document holding the
 * error message rather than failing the run. JSON and other MongoDB failures are left to the
 * inherited doWork, which turns them into user errors.
 */
package com.solrevex.extension.nosql.operator.mongodb;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoDatabase;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.text.Document;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.I18N;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class represents a {@link MongoDBConnector} {@link Operator} that takes a {@link Document} from an <code>INPUT command</code> {@link InputPort} and executes it as MongoDB command on the specified mongoDB instance.
 * The <code>OUTPUT result</code> {@link OutputPort} of the {@link Operator} provides access to the result of the command.
 *
 */
public class ExecuteMongoDBCommand extends MongoDBConnector {

	public static final String COMMAND_INPUT_PORT_NAME = "command";
	private final InputPort commandInput = getInputPorts().createPort(COMMAND_INPUT_PORT_NAME);

	public static final String DOCUMENTS_OUTPUT_PORT_NAME = "result";
	private OutputPort resultOutput = getOutputPorts().createPort(DOCUMENTS_OUTPUT_PORT_NAME);

	public static final String PARAMETER_MONGODB_COMMAND = "command";

	public ExecuteMongoDBCommand(OperatorDescription description) {
		// read-only, so no write concern parameters are offered
		super(description, true);
		
		// The port is optional because the command parameter is used when nothing is connected.
		SimplePrecondition precondition = new SimplePrecondition(commandInput, new MetaData(Document.class)) {

			@Override
			protected boolean isMandatory() {
				return false;
			}
		};
		commandInput.addPrecondition(precondition);

		// Declares a single Document on the result port, matching the one document doOperations
		// delivers.
		getTransformer().addRule(new GenerateNewMDRule(resultOutput, new MetaData(Document.class)));
	}

	@Override
	public void doOperations(MongoDatabase db) throws OperatorException {

		try {
			org.bson.Document command;
			// A connected port takes precedence over the parameter, even when the parameter also
			// holds text.
			if (commandInput.isConnected()) {
				Document document = commandInput.getData(Document.class);
				command = MongoDBUtils.parseToBsonDocument(document.getTokenText());
			} else {
				command = MongoDBUtils.parseToBsonDocument(getParameterAsString(PARAMETER_MONGODB_COMMAND));
			}

			Document result = null;
			try {
				result = new Document(db.runCommand(command).toJson());
			} catch (MongoCommandException e) {
				// MongoCommandException is a MongoException, so catching it here keeps server-side
				// command errors out of doWork's mongo_exception user error and delivers them as
				// output instead.
				result = new Document(e.getMessage());
			}
			resultOutput.deliver(result);
		} catch (NoSuchElementException e) {
			throw new UserError(this, e, "nosql.mongodb.incomplete_command");
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> parameterTypes = super.getParameterTypes();

		ParameterType type;

		type = new ParameterTypeText(PARAMETER_MONGODB_COMMAND,
				I18N.getGUIMessage("operator.parameter.mongodb_command.description"), TextType.JAVA);
		type.setExpert(false);
		type.setPrimary(true);
		// Ties the command parameter to the connection state of commandInput, which is handed over
		// through a supplier rather than directly.
		ParameterCondition condition = new PortConnectedCondition(this, () -> commandInput, true, false);
		type.registerDependencyCondition(condition);
		parameterTypes.add(type);

		return parameterTypes;
	}

}
