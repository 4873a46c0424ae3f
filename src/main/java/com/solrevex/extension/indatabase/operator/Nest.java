/*
 * Configures and runs an in-database operator chain: a single inner subprocess holds steps that
 * are turned into SQL, and this operator supplies the database connection, the SQL dialect and the
 * settings for concurrent queries. initHandlers resolves a DatabaseProvider (the dialect) and then
 * a CachedDatabaseHandler built with that provider, and stores both in volatile fields. It runs on
 * every metadata pass while designing and again at the start of doWork. The connection comes from
 * one of three places: a legacy predefined connection name, a repository connection entry, or the
 * selector's input port. checkInnerOperators walks the nested operators; while designing it
 * reports setup errors and quick fixes, and at run time it throws instead.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.SolreVex;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.adapter.ConnectionAdapterHandler;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnection;
import com.solrevex.extension.cloud.connectivity.operator.google.GoogleServiceConnectionTypeInformationSelector;
import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.OperatorMap;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.db.object.Table;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.UserOrSetupError;
import com.solrevex.extension.indatabase.gui.ParameterTypeDbConnection;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.provider.bigquery.GoogleBigQueryService;
import com.solrevex.extension.indatabase.provider.other.GenericProvider;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.gui.properties.ExpressionPropertyDialog;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.operator.ports.quickfix.ParameterSettingQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeConnectionLocation;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.local.SimpleConnectionEntry;
import com.solrevex.tools.FunctionWithThrowable;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.ConfigurationException;
import com.solrevex.tools.container.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;

import org.apache.commons.lang.ArrayUtils;

/**
 * The Nest operator that is the main entry point for the In-Database processing. This operator will only allow a subset of operators to be used inside it,
 * all of which will translate to SQL queries when data is delivered. Also provides global operator settings such as database connection and dialect, as
 * well as global processing settings (such as parallelization).
 *
 */
public class Nest extends OperatorChain implements ConnectionSelectionProvider {

	/**
	 * Thrown when the database handler of the nest has not been initialized.
	 */
	public class DatabaseHandlerNotInitialized extends UserError {
		private static final long serialVersionUID = 3773268764753545679L;

		public DatabaseHandlerNotInitialized() {
			super(Nest.this, "database_handler_init");
		}

		/**
		 * Returns the wrapper rather than throwing it. The wrapper pairs this UserError with an
		 * ERROR setup error under the same key, so the caller can either throw it at run time or
		 * show it in the design view.
		 */
		public UserOrSetupError throwUserOrSetupError() {
			return new UserOrSetupError()
					.withUserError(this)
					.withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
							getPortOwner(),
							"database_handler_init"
					));
		}
	}

	/**
	 * Thrown when the database provider of the nest has not been initialized.
	 */
	public class DatabaseProviderNotInitialized extends UserError {
		private static final long serialVersionUID = 3773268764753545679L;

		public DatabaseProviderNotInitialized() {
			super(Nest.this, "database_provider_init");
		}

		/**
		 * Same pairing as the handler variant, using the provider key, so design-time checks and
		 * run time report one error the same way.
		 */
		public UserOrSetupError throwUserOrSetupError() {
			return new UserOrSetupError()
					.withUserError(this)
					.withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
							getPortOwner(),
							"database_provider_init"
					));
		}
	}

	/**
	 * Thrown if information cannot be retrieved.
	 */
	public static class CouldNotRetrieveConnectionInformation extends Exception {

		public CouldNotRetrieveConnectionInformation() {
			super("Could not retrieve connection information for the In-Database connection.");
		}

		/**
		 * Keeps the UserError raised by the connection selector as the cause, so the underlying
		 * reason is not lost.
		 */
		public CouldNotRetrieveConnectionInformation(UserError e) {
			super("Could not retrieve connection information for the In-Database connection.", e);
		}
	}

	/**
	 * Quick fix that checkInnerOperators attaches to an inner operator that cannot run in the
	 * database and has no in-database replacement.
	 */
	private static class RemoveNonIndbOperatorQuickfix extends AbstractQuickFix {
		private final Operator operator;

		public RemoveNonIndbOperatorQuickfix(Operator op) {
			super(5, true, "remove_non_indb_operator", op.getName());
			this.operator = op;
		}

		/**
		 * Bridges the operator out of the flow and then deletes it. All connected ports are
		 * detached first; then the i-th former upstream source is wired to the i-th former
		 * downstream destination. For example, with two connected inputs and one connected output,
		 * the first source is linked to the output's destination and the second source is left
		 * unconnected.
		 */
		private static void removeOp(Operator op) {
			List<OutputPort> incomingPorts = new ArrayList<>();
			for (InputPort inputPort : op.getInputPorts().getAllPorts()) {
				if (inputPort.isConnected()) {
					incomingPorts.add(inputPort.getSource());
					// Detaching at the upstream output port frees that port so it can be wired
					// onward in the loop below.
					inputPort.getSource().disconnect();
				}
			}

			List<InputPort> outgoingPorts = new ArrayList<>();
			for (OutputPort outputPort : op.getOutputPorts().getAllPorts()) {
				if (outputPort.isConnected()) {
					outgoingPorts.add(outputPort.getDestination());
					outputPort.disconnect();
				}
			}

			// Stops at the shorter of the two lists, so extra sources or destinations stay
			// unconnected.
			for (int i = 0; i < incomingPorts.size() && i < outgoingPorts.size(); i++) {
				incomingPorts.get(i).connectTo(outgoingPorts.get(i));
			}

			op.remove();
		}

		@Override
		public void apply() {
			// Removal needs the user's confirmation in a dialog, so in headless mode the fix does
			// nothing. In the GUI the operator is removed only on a YES answer.
			if (!SolreVex.getExecutionMode().isHeadless()) {
				String title = I18N.getMessage(I18N.getErrorBundle(), "metadata.quickfix.remove_operator.question.title");
				String message = I18N.getMessage(I18N.getErrorBundle(), "metadata.quickfix.remove_operator.question.message", operator.getName());
				int answer = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.YES_OPTION) {
					removeOp(operator);
				}
			}
		}
	}

	/**
	 * Cache key built from the dialect plus the ordered list of (attribute name, value type)
	 * pairs. Two keys match only if the dialect and every pair match in the same order, because
	 * List equality depends on order.
	 */
	public static class DialectAndMetaDataKey {
		final String dialect;
		final List<Pair<String, Integer>> attributes;

		/**
		 * Copies each attribute's name and value type in the order the metadata yields them. A
		 * different attribute order therefore gives a different key.
		 */
		public static DialectAndMetaDataKey fromExampleSetMetaData(String dialect, ExampleSetMetaData esmd) {
			List<Pair<String, Integer>> attrs = new ArrayList<>();
			esmd.getAllAttributes().forEach(a -> attrs.add(new Pair<>(a.getName(), a.getValueType())));
			return new DialectAndMetaDataKey(dialect, attrs);
		}

		public DialectAndMetaDataKey(String dialect, List<Pair<String, Integer>> attributes) {
			this.dialect = dialect;
			this.attributes = attributes;
		}

		public String getDialect() {
			return dialect;
		}

		public List<Pair<String, Integer>> getAttributes() {
			return attributes;
		}

		/**
		 * Compares dialect and attributes with null-safe equality. The canEqual check lets a
		 * subclass refuse equality, which keeps the comparison symmetric.
		 */
		@Override
		public boolean equals(final Object o) {
			if (o == this) return true;
			if (!(o instanceof DialectAndMetaDataKey)) return false;
			final DialectAndMetaDataKey other = (DialectAndMetaDataKey) o;
			if (!other.canEqual(this)) return false;
			final Object this$dialect = this.getDialect();
			final Object other$dialect = other.getDialect();
			if (this$dialect == null ? other$dialect != null : !this$dialect.equals(other$dialect)) return false;
			final Object this$attributes = this.getAttributes();
			final Object other$attributes = other.getAttributes();
			if (this$attributes == null ? other$attributes != null : !this$attributes.equals(other$attributes))
				return false;
			return true;
		}

		protected boolean canEqual(final Object other) {
			return other instanceof DialectAndMetaDataKey;
		}

		/**
		 * Combines the two field hashes with prime 59, using 43 for a null field, so equal keys
		 * hash alike. With both fields null: (1*59+43)*59+43 = 6061.
		 */
		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			final Object $dialect = this.getDialect();
			result = result * PRIME + ($dialect == null ? 43 : $dialect.hashCode());
			final Object $attributes = this.getAttributes();
			result = result * PRIME + ($attributes == null ? 43 : $attributes.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "Nest.DialectAndMetaDataKey(dialect=" + this.getDialect() + ", attributes=" + this.getAttributes() + ")";
		}
	}

	/**
	 * Mutable holder for the last expression dialog and its controlling process, stored as the
	 * value in ExpressionEditorCacheMap. Either field may be null until it is set.
	 */
	public static class ExpressionEditorCache {
		ExpressionPropertyDialog currentDialog = null;
		com.solrevex.Process controllingProcess = null;

		public ExpressionPropertyDialog getCurrentDialog() {
			return currentDialog;
		}

		public com.solrevex.Process getControllingProcess() {
			return controllingProcess;
		}

		public void setCurrentDialog(ExpressionPropertyDialog currentDialog) {
			this.currentDialog = currentDialog;
		}

		public void setControllingProcess(com.solrevex.Process controllingProcess) {
			this.controllingProcess = controllingProcess;
		}

		@Override
		public boolean equals(final Object o) {
			if (o == this) return true;
			if (!(o instanceof ExpressionEditorCache)) return false;
			final ExpressionEditorCache other = (ExpressionEditorCache) o;
			if (!other.canEqual((Object) this)) return false;
			final Object this$currentDialog = this.getCurrentDialog();
			final Object other$currentDialog = other.getCurrentDialog();
			if (this$currentDialog == null ? other$currentDialog != null : !this$currentDialog.equals(other$currentDialog))
				return false;
			final Object this$controllingProcess = this.getControllingProcess();
			final Object other$controllingProcess = other.getControllingProcess();
			if (this$controllingProcess == null ? other$controllingProcess != null : !this$controllingProcess.equals(other$controllingProcess))
				return false;
			return true;
		}

		protected boolean canEqual(final Object other) {
			return other instanceof ExpressionEditorCache;
		}

		/**
		 * Uses the same 59/43 scheme as DialectAndMetaDataKey, over the dialog and the process, so
		 * it stays consistent with equals.
		 */
		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			final Object $currentDialog = this.getCurrentDialog();
			result = result * PRIME + ($currentDialog == null ? 43 : $currentDialog.hashCode());
			final Object $controllingProcess = this.getControllingProcess();
			result = result * PRIME + ($controllingProcess == null ? 43 : $controllingProcess.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "Nest.ExpressionEditorCache(currentDialog=" + this.getCurrentDialog() + ", controllingProcess=" + this.getControllingProcess() + ")";
		}
	}

	/**
	 * Expression-dialog cache keyed by dialect and metadata. It is handed to
	 * DbTools.LimitedSizeHashMap with a size argument of 10.
	 */
	public static class ExpressionEditorCacheMap extends DbTools.LimitedSizeHashMap<DialectAndMetaDataKey, ExpressionEditorCache> {
		private static final long serialVersionUID = -8810885777208988874L;

		public ExpressionEditorCacheMap() {
			super(10);
		}

		/**
		 * Inserts an empty cache entry on the first lookup, so callers with equal keys share the
		 * same ExpressionEditorCache instance.
		 */
		public ExpressionEditorCache getOrCreate(DialectAndMetaDataKey key) {
			return super.computeIfAbsent(key, k -> new ExpressionEditorCache());
		}

	}

	/**
	 * Returns the Google Service connection provided by {@link ConnectionAdapterHandler#getAdapter(Operator, String, String)}.
	 *
	 * @param operator
	 * 		the calling operator
	 */
	public static GoogleServiceConnection getGoogleServiceConnection(Operator operator) throws UserError, ConfigurationException {
		// Looks up the adapter named by the connection parameter for the google-cloud-storage
		// type, then casts it. The cast assumes the adapter found is a GoogleServiceConnection.
		return  (GoogleServiceConnection) ConnectionAdapterHandler.getAdapter(operator, PARAMETER_CONNECTION, "google-cloud-storage");
	}

	//constants corresponding to parameters
	private static final String PARAMETER_CONNECTION = "connection";
	private static final String PARAMETER_USE_DEFAULT_DIALECT = "autodetect_SQL_dialect";
	private static final String PARAMETER_DIALECT = "SQL_dialect";
	private static final String PARAMETER_PARALLELIZE = "parallelize";
	private static final String PARAMETER_PARALLELIZATION_LIMIT = "parallelization_limit";
	private static final String PARAMETER_PARALLELIZATION_DELAY = "parallelization_delay";

	/**
	 * Kept as a string parameter whose default is empty; its description says an empty value
	 * delivers all rows.
	 */
	private static final String PARAMETER_LIMIT_SAMPLE_SIZE = "limit_sample_size";

	/**
	 * Works out the provider from the current parameters instead of the stored field, so the
	 * grammar is available before initHandlers has run. A connection that cannot be resolved
	 * becomes a UserError.
	 */
	public InputStream getGrammarStream() throws UserError {
		try {
			return getCurrentProvider().getGrammarStream();
		} catch (CouldNotRetrieveConnectionInformation e) {
			throw new UserError(this, "could_not_retrieve_connection_information");
		}
	}

	//other fields
	private final NestPortPairExtender outExtender = new NestPortPairExtender(this,
			"example set",
			getSubprocess(0).getInnerSinks(),
			getOutputPorts());
	/**
	 * Written by initHandlers, both from the metadata rule and from doWork, and read by the
	 * accessors. Volatile makes each new assignment visible to other threads.
	 */
	private volatile CachedDatabaseHandler dbHandler = null;
	private volatile DatabaseProvider provider = null;
	private volatile ExpressionEditorCacheMap expressionEditorCacheMap = new ExpressionEditorCacheMap();
	/**
	 * The default selector accepts the BigQuery service and the JDBC connection type.
	 * getCurrentProvider and getConnection branch on exactly these two kinds.
	 */
	private volatile ConnectionInformationSelector selector = new GoogleServiceConnectionTypeInformationSelector(this,
			Collections.singletonList(GoogleBigQueryService.INSTANCE),
			new String[]{JDBCConnectionHandler.INSTANCE.getType()});

	/**
	 * Specifies whether the connection should be done via some connection in the repository, or to select the connection from the pre-defined provided connection source.
	 */
	private static String PARAMETER_CONNECTION_SOURCE = "connection_source";

	/**
	 * The path to the connection entry
	 */
	private static String PARAMETER_CONNECTION_ENTRY = "connection_entry";

	/**
	 * Names of the possible connection sources.
	 */
	private static String[] CONNECTION_SOURCES = new String[] { "repository", "predefined (legacy)" };

	/**
	 * The index of the connection source repository in {@link #CONNECTION_SOURCES}.
	 */
	private static int CONNECTION_SOURCE_REPOSITORY = 0;

	/**
	 * The index of the connection source predefined in {@link #CONNECTION_SOURCES}.
	 */
	private static int CONNECTION_SOURCE_PREDEFINED = 1;

	/**
	 * The last version before the new connection management
	 */
	private static final OperatorVersion BEFORE_NEW_CONNECTION_MANAGEMENT = new OperatorVersion(9, 4, 1);


	/**
	 * Name given to the single subprocess when the one-argument constructor is used.
	 */
	public static final String SUBPROCESS_NAME = "SQL Steps";

	/**
	 * Default constructor used by SolreVex.
	 *
	 * @param description
	 * 		Descriptor of this operator.
	 */
	public Nest(OperatorDescription description) {
		this(description, SUBPROCESS_NAME);
	}

	/**
	 * Creates the nest with the given subprocesses.
	 *
	 * @param description
	 * 		the description of the operator
	 * @param subprocessNames
	 * 		the subprocess names
	 */
	public Nest(OperatorDescription description, String... subprocessNames) {
		// The metadata rules are registered in a fixed order: connection setup, handler
		// initialization, inner metadata, output pass-through, the selector's port transformation,
		// and the deprecation warning. Inner metadata depends on the handlers that the rule before
		// it sets.
		super(description, subprocessNames);
		outExtender.start();
		getTransformer().addRule(ConnectionAdapterHandler.createProcessSetupRule(this));
		// Re-resolves the provider and handler on every metadata pass. Failures are attached as
		// setup errors. A connection that is not yet specified is ignored, so an unconfigured Nest
		// gets no error from this rule.
		getTransformer().addRule(() -> {
			try {
				initHandlers();
				// Auto-detection that ends with the generic provider means the database type was
				// not recognised. That case is flagged as unknown_db_type.
				if (provider != null && getParameterAsBoolean(PARAMETER_USE_DEFAULT_DIALECT) &&
						GenericProvider.INSTANCE.getId().equals(provider.getId())) {
					addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
							"unknown_db_type"));
				}
			} catch (UserOrSetupError e) {
				e.addSetupError(this);
			} catch (CouldNotRetrieveConnectionInformation ignored) {
			}
		});

		MDTransformationRule subprocessTransformRule = new SubprocessTransformRule(getSubprocess(0));
		// Inner operators need a dialect and a handler to compute their metadata, so their
		// transformation is skipped until both are set.
		getTransformer().addRule(() -> {
			if (provider != null && dbHandler != null) {
				subprocessTransformRule.transformMD();
			}
		});

		getTransformer().addRule(outExtender.makePassThroughRule());
		selector.makeDefaultPortTransformation();
		getTransformer().addRule(createDeprecationCheckProcessSetupRule());
	}

	/**
	 * Returns the cache of recently closed expression dialog parameters. These can be reused by other operators so that the state of the dialog doesn't
	 * need to be saved between them.
	 */
	public ExpressionEditorCacheMap getExpressionEditorCacheMap() {
		return expressionEditorCacheMap;
	}

	/**
	 * Returns only what the last initHandlers stored; unlike getCurrentDbHandler, it never tries
	 * to connect.
	 */
	public CachedDatabaseHandler getDbHandler() throws DatabaseHandlerNotInitialized {
		if (dbHandler == null) {
			throw new DatabaseHandlerNotInitialized();
		}
		return dbHandler;
	}

		/**
	 * The database handler for the current connection parameters, made with the current dialect; usable before the Nest
	 * has run (e.g. for suggestions while designing).
	 */
	public CachedDatabaseHandler getCurrentDbHandler() throws UserError, ConfigurationException, CouldNotRetrieveConnectionInformation {
		// Initializes lazily when nothing is stored yet. A setup failure is turned back into its
		// UserError. A missing connection specification propagates as
		// CouldNotRetrieveConnectionInformation.
		if (dbHandler == null) {
			try {
				initHandlers();
			} catch (UserOrSetupError e) {
				e.throwUserError();
			}
		}
		return dbHandler;
	}

	public DatabaseProvider getProvider() throws DatabaseProviderNotInitialized {
		if (provider == null) {
			throw new DatabaseProviderNotInitialized();
		}
		return provider;
	}

	/**
	 * Returns the current provider based on the parameters. Throws an exception if not set up correctly.
	 */
	public DatabaseProvider getCurrentProvider() throws UserError, CouldNotRetrieveConnectionInformation {
		// With auto-detection on, the provider is detected from the legacy connection name, from a
		// JDBC connection, or otherwise from the Google service connection. With auto-detection
		// off, the chosen dialect parameter alone decides and no connection is read.
		if (getParameterAsBoolean(PARAMETER_USE_DEFAULT_DIALECT)) {
			if (isLegacyConnectionUsed()) { //pre-defined connections
				return DatabaseProviderFactory.detectProviderForLegacyConnection(getParameterAsString(PARAMETER_CONNECTION));
			} else if (isConnectionSpecified()) { //new connection management
				// Both here and in getConnection the selector passes data through before its
				// connection is read.
				selector.passDataThrough();
				ConnectionInformation connectionInformation;
				try {
					connectionInformation = selector.getConnection();
				} catch (UserError e) {
					throw new CouldNotRetrieveConnectionInformation(e);
				}
				// Any connection type other than JDBC is treated as a Google BigQuery connection.
				// This matches the two types the default selector accepts.
				if (connectionInformation.getConfiguration().getType().equals(JDBCConnectionHandler.INSTANCE.getType())) {
					return DatabaseProviderFactory.detectProviderForJDBCConnection(selector);
				} else {
					GoogleServiceConnection conn;
					try {
						conn = getGoogleServiceConnection(this);
					} catch (ConfigurationException e) {
						throw new UserError(this, e, "google.configuration", e.getMessage());
					}
					return DatabaseProviderFactory.detectProviderForBigQueryConnection(conn);
				}
			} else {
				throw new CouldNotRetrieveConnectionInformation();
			}
		} else {
			return DatabaseProviderFactory.getProvider(getParameterAsString(PARAMETER_DIALECT));
		}
	}

	/**
	 * Checks the inner operators of the provided path operator recursively to validate the In-DB nest.
	 *
	 * @param op
	 * 		the operator to check
	 * @param applyAutoFixes
	 * 		if auto fixes should be applied directly
	 * @param throwOperatorError
	 * 		if an operator error should be thrown
	 * @return the list of quickfixes to be applied on the parent nest
	 */
	protected List<QuickFix> checkInnerOperators(Nest parent, Operator op, boolean applyAutoFixes, boolean throwOperatorError) throws UserError {
		// Two modes. With throwOperatorError the first problem found is thrown as a UserError (run
		// time). Otherwise problems become setup errors, and convertible operators add replacement
		// fixes to the returned list. Disabled operators are skipped together with everything
		// inside them.
		List<QuickFix> autoFixes = new ArrayList<>();
		if (!op.isEnabled()) {
			return autoFixes;
		}
		// A Nest itself may keep breakpoints; any other inner operator may not. The offered fix
		// clears both the before and the after breakpoint.
		if (op.hasBreakpoint() && !(op instanceof Nest)) {
			if (throwOperatorError) {
				throw new UserError(op, "breakpoints");
			}
			op.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
					op.getPortOwner(),
					Collections.singletonList(new AbstractQuickFix(5, false, "remove_breakpoints", op.getName()) {
						@Override
						public void apply() {
							op.setBreakpoint(Operator.BREAKPOINT_BEFORE, false);
							op.setBreakpoint(Operator.BREAKPOINT_AFTER, false);
						}
					}),
					"breakpoints"));
		}
		// The root Nest is exempt because it is the parent itself. An operator that is not allowed
		// in-database ends the check for that branch, so nothing inside it is examined.
		if (parent != op && !(OperatorMap.isExecutableInIndatabase(op))) {
			if (throwOperatorError) {
				throw new UserError(op, "bad_operator_indb_nest", op.getName());
			} else {
				if (OperatorMap.canConvertToIndatabase(op)) {
					QuickFix fix = OperatorMap.getReplacementQuickFix(op);
					autoFixes.add(fix);
				} else {
					List<QuickFix> quickFixes = new ArrayList<>();
					quickFixes.add(new RemoveNonIndbOperatorQuickfix(op));
					op.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
							op.getPortOwner(),
							quickFixes,
							"bad_operator_indb_nest", op.getOperatorClassName()));
				}
				return autoFixes;
			}
		}
		// The table maps are created fresh for each Nest visited, so only operators of the same
		// Nest are compared for retrieve/store conflicts. Inner operators are visited in
		// subprocess order, which decides which of two conflicting operators gets the error.
		if (op instanceof Nest) {
			Map<Table, Operator> tablesinRetrieves = new HashMap<>();
			Map<Table, Operator> tablesinStores = new HashMap<>();
			for (ExecutionUnit executionUnit : ((Nest) op).getSubprocesses()) {
				for (Operator innerOp : executionUnit.getOperators()) {
					autoFixes.addAll(checkInnerOperators(parent, innerOp, applyAutoFixes, throwOperatorError));
					if (innerOp instanceof RetrieveOperator || innerOp instanceof StoreOperator) {
						checkIfSameTableIsStoredAndRetrieved(innerOp, tablesinRetrieves, tablesinStores, throwOperatorError);
					}
				}
			}
		}
		// Fixes collected from the whole tree are applied only once the walk is back at the root.
		// The walk therefore never iterates over operator lists that a replacement is changing.
		// The list is then cleared so nothing is returned for reapplication.
		if (applyAutoFixes && op.equals(parent)) {
			for (QuickFix fix : autoFixes) {
				fix.apply();
			}
			autoFixes.clear();
		}
		return autoFixes;
	}

	/**
	 * Flags a Store that targets a table already retrieved or stored earlier in the same Nest, and
	 * a Retrieve of a table stored earlier. Retrieve after Retrieve is allowed. Example: Retrieve
	 * s.t, then Store s.t gives an error on the Store that names the Retrieve. A missing schema
	 * counts as "", and an operator with no table name is not checked.
	 */
	private void checkIfSameTableIsStoredAndRetrieved(Operator innerOp,
													  Map<Table, Operator> tablesinRetrieves,
													  Map<Table, Operator> tablesinStores,
													  boolean throwOperatorError) throws UserError {
		String schema;
		try {
			schema = innerOp.getParameter("schema_name");
		} catch (UndefinedParameterError e) {
			schema = "";
		}
		try {
			String tableName = innerOp.getParameter("table_name");
			Table table = new Table(schema, tableName);
			if ((innerOp instanceof StoreOperator && (tablesinRetrieves.containsKey(table) || tablesinStores.containsKey(table)))
					|| (innerOp instanceof RetrieveOperator && tablesinStores.containsKey(table))) {
				String otherOperator;
				// When both maps hold the table, the earlier Retrieve is the one named in the
				// message.
				if (tablesinRetrieves.containsKey(table)) {
					otherOperator = tablesinRetrieves.get(table).getName();
				} else {
					otherOperator = tablesinStores.get(table).getName();
				}
				if (throwOperatorError) {
					throw new UserError(innerOp, "retrieve_and_store_for_same_table", innerOp.getName(), table.toString(), otherOperator);
				} else {
					// Offers fixes that edit the table and schema parameters, since renaming
					// either one removes the clash.
					List<QuickFix> quickFixes = new ArrayList<>();
					quickFixes.add(new ParameterSettingQuickFix(innerOp, "table_name"));
					quickFixes.add(new ParameterSettingQuickFix(innerOp, "schema_name"));
					innerOp.addError(
							new SimpleProcessSetupError(
									ProcessSetupError.Severity.ERROR,
									innerOp.getPortOwner(),
									quickFixes,
									"retrieve_and_store_for_same_table", innerOp.getName(), table.toString(), otherOperator));
				}
			} else {
				// Only operators without a conflict are recorded, so a flagged operator is never
				// used as the other side of a later clash.
				if (innerOp instanceof RetrieveOperator) {
					tablesinRetrieves.put(table, innerOp);
				} else {
					tablesinStores.put(table, innerOp);
				}
			}
		} catch (UndefinedParameterError e) {
			//ignore: if we have no table name we cannot check anything
		}
	}

	/**
	 * Clears both fields first, so a failed attempt never leaves values from an earlier
	 * configuration behind. The provider must be resolved before getConnection, because the
	 * handler is created with the provider field. Each failure is wrapped with a user error and a
	 * setup error so that both modes can report it.
	 */
	private void initHandlers() throws UserOrSetupError, CouldNotRetrieveConnectionInformation {
		dbHandler = null;
		provider = null;

		// Rejects a connection whose type the selector does not accept, before any provider
		// detection or connection attempt.
		ProcessSetupError error = selector.checkConnectionTypeMatch(this);
		if (error != null) {
			throw new UserOrSetupError().withUserError(new UserError(this, "google.configuration_type", error.getMessage()));
		}
		try {
			provider = getCurrentProvider();
			try {
				dbHandler = getConnection();
			} catch (IOException e) {
				throw new UserOrSetupError().withUserError(
						new UserError(this, "while_connecting_to_db", DbTools.formatErrorMessage(e))
				).withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "indb_error_while_connecting", e.getMessage()));
			} catch (UserError e) {
				String message = DbTools.getReadableRootCause(e);
				throw new UserOrSetupError().withUserError(e)
						.withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(),
								"indb_error_while_connecting", message));
			} catch (ConfigurationException | OperatorException e) {
				// Configuration and operator failures are passed on as a custom error with an
				// empty list of quick fixes.
				throw new UserOrSetupError().withCustomError(e, getPortOwner(), new ArrayList<>());
			}
		} catch (UserError e) {
			provider = null;
			throw new UserOrSetupError().withUserError(e)
					.withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
							getPortOwner(),
							"connection_error_with_message",
							e.getMessage()));
		}
	}

	/**
	 * Everything in this nest should be already translated into SQL operations, so the only thing left to do here is pass through data.
	 */
	@Override
	public void doWork() throws OperatorException {
		// Runs in four steps: resolve the handlers, validate inner operators strictly, execute the
		// subprocess, and deliver the results. Validation throws on the first offending inner
		// operator, before any of them runs.
		try {
			initHandlers();
		} catch (UserOrSetupError e) {
			e.throwUserError();
		} catch (CouldNotRetrieveConnectionInformation e) {
			throw new UserError(this, "could_not_retrieve_connection_information", getName());
		}
		checkInnerOperators(this, this, false, true);
		super.doWork();
		try {
			// The extender reports an operator failure wrapped in a runtime exception; the wrapper
			// is opened here so the original OperatorException is rethrown.
			outExtender.passDataThrough();
		} catch (NestPortPairExtender.RuntimeOperatorExceptionWrapper e) {
			throw e.getOperatorException();
		}
	}

	@Override
	protected void performAdditionalChecks() {
		// Design-time validation. Replacement fixes are applied at once, and other problems are
		// attached as setup errors instead of being thrown.
		super.performAdditionalChecks();
		try {
			checkInnerOperators(this, this, true, false);
		} catch (UserError userError) {
			throw new RuntimeException(userError);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// Declares the connection source choice with repository and legacy alternatives, the
		// dialect settings, the parallelization settings, the row limit, and each dialect
		// provider's own settings.
		List<ParameterType> types = super.getParameterTypes();

		//Select where to search for idBD connections
		ParameterTypeStringCategory connectionSource = new ParameterTypeStringCategory(PARAMETER_CONNECTION_SOURCE,
				"Select where to look for connecions.",
				CONNECTION_SOURCES) {
			private static final long serialVersionUID = -5980638024040578682L;

			// The default depends on the compatibility level. Operators above 9.4.1 default to the
			// repository source; older processes keep the predefined source.
			@Override
			public String getDefaultValue() { //short circuit to compute it lazily, as we want to adapt to compatibility level
				if (getCompatibilityLevel().isAbove(BEFORE_NEW_CONNECTION_MANAGEMENT)) {
					return CONNECTION_SOURCES[CONNECTION_SOURCE_REPOSITORY];
				}
				return CONNECTION_SOURCES[CONNECTION_SOURCE_PREDEFINED];
			}
		};
		types.add(connectionSource);
		//repository

		ParameterTypeConnectionLocation repositoryConnectionSource = new ParameterTypeConnectionLocation(PARAMETER_CONNECTION_ENTRY,
				"Indicates how the database connection should be specified.",
				new String[]{"cloud_connectivity:google-cloud-storage", JDBCConnectionHandler.INSTANCE.getType()});

		repositoryConnectionSource.setPrimary(true);
		repositoryConnectionSource.setOptional(false);
		repositoryConnectionSource.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_CONNECTION_SOURCE,
				true,
				CONNECTION_SOURCES[CONNECTION_SOURCE_REPOSITORY]));

		types.add(repositoryConnectionSource);

		// Whether the source choice is shown depends on the connection state of the selector's
		// input port.
		connectionSource.registerDependencyCondition(new PortConnectedCondition(this, getConnectionSelector()::getInput, false, false));

		//predefined
		ParameterType legacyConnectionSource = new ParameterTypeDbConnection(PARAMETER_CONNECTION,
				"Select a pre-defined connection. You can select database connections, defined in the Manage Database Connections dialog, and some cloud connections (e.g. Google BigQuery), defined in the Manage Connections dialog. Use the appropriate dialog to set up the connection of your choice");
		legacyConnectionSource.setPrimary(true);
		legacyConnectionSource.setOptional(false);
		legacyConnectionSource.registerDependencyCondition(new EqualStringCondition(this, PARAMETER_CONNECTION_SOURCE,
				true,
				CONNECTION_SOURCES[CONNECTION_SOURCE_PREDEFINED]));
		types.add(legacyConnectionSource);

		//dialect
		types.add(new ParameterTypeBoolean(PARAMETER_USE_DEFAULT_DIALECT,
				"Detect the SQL dialect automatically from the connection settings. If unchecked, you must select the dialect in another parameter.",
				true, true));
		String[] providers = DatabaseProviderFactory.getOrderedProviderIdList();
		ParameterType databaseType = new ParameterTypeCategory(PARAMETER_DIALECT,
				"SQL dialect that the database uses. This can be automatically detected for supported databases by checking " + PARAMETER_USE_DEFAULT_DIALECT + ". " +
						"For officially not supported databases, you must choose the dialect via this parameter explicitly.", providers,
				IntStream.range(0, providers.length).filter(i -> providers[i].equals(GenericProvider.INSTANCE.getId())).findFirst().getAsInt());
		databaseType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_DEFAULT_DIALECT, true, false));
		types.add(databaseType);

		//parallelization
		types.add(new ParameterTypeBoolean(PARAMETER_PARALLELIZE,
				"Set to true to submit multiple queries concurrently to the database. Multiple Nest outputs require multiple queries, and setting this parameter to true makes them run in parallel. " +
						"Note that this may increase the load on your source database significantly.",
				false, true));

		// Allowed range is 2 up to Integer.MAX_VALUE, default 2. It is only shown when parallelize
		// is on; getParallelizationLimit returns 1 when it is off.
		ParameterType type = new ParameterTypeInt(PARAMETER_PARALLELIZATION_LIMIT,
				"Maximum number of queries to submit to the database concurrently. " +
						"Minimum is 2, but you can disable parallelization entirely by unchecking " + PARAMETER_PARALLELIZE + " parameter.",
				2, Integer.MAX_VALUE, 2, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_PARALLELIZE, true, true));
		types.add(type);

		// Delay in milliseconds, 0 or more, default 500. Like the limit, it only applies when
		// parallelize is on.
		type = new ParameterTypeInt(PARAMETER_PARALLELIZATION_DELAY,
				"Time in milliseconds to wait between submitting concurrent queries. The goal here is to avoid hitting API limits in case of cloud sources, " +
						"or any other database limitations. Please consult your database administrator on what limitations apply in your environment.",
				0, Integer.MAX_VALUE, 500, true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_PARALLELIZE, true, true));
		types.add(type);
		types.add(new ParameterTypeString(PARAMETER_LIMIT_SAMPLE_SIZE,
				"Maximum number of rows that each output delivers. Leave it empty to deliver all rows.", "", true));
		// the dialects' own settings, which their providers read from this operator
		for (String id : providers) {
			for (ParameterType providerType : DatabaseProviderFactory.getProvider(id).getParameterTypes()) {
				if (types.stream().noneMatch(t -> t.getKey().equals(providerType.getKey()))) {
					types.add(providerType);
				}
			}
		}
		return types;
	}

	/**
	 * Returns the parent Nest of an Operator.
	 */
	public static Nest findParentNest(final Operator o) throws NestNotFoundException {
		// Walks up the parent chain until it reaches a Nest. Example: an operator inside a Nest
		// inside the process returns that Nest. Reaching the process root or a null parent without
		// finding a Nest throws NestNotFoundException.
		if (o instanceof Nest) {
			return (Nest) o;
		}
		Operator parent = o.getParent();
		if (parent == null || parent instanceof ProcessRootOperator) {
			throw new NestNotFoundException(o);
		}
		return findParentNest(parent);
	}

	/**
	 * Returns the connection for the specific operator.
	 */
	@Deprecated
	public static CachedDatabaseHandler getConnection(final Operator o) throws OperatorException, ConfigurationException, CouldNotRetrieveConnectionInformation, IOException {
		// Connects through the nearest enclosing Nest, so any inner operator shares that Nest's
		// handler settings.
		return findParentNest(o).getConnection();
	}

	/**
	 * Returns true if a connection is already specified by entering a parameter or an input, false otherwise.
	 */
	public boolean isConnectionSpecified() {
		// A connected input port always counts. Otherwise the parameter matching the chosen source
		// must be non-empty. An undefined parameter in the legacy check falls through to the
		// repository check, while one in the repository check gives false.
		if (selector.getInput().isConnected()) {
			return true;
		} else {
			try {
				if (CONNECTION_SOURCES[CONNECTION_SOURCE_PREDEFINED].equals(getParameter(PARAMETER_CONNECTION_SOURCE))
						&& !getParameter(PARAMETER_CONNECTION).isEmpty()) {
					return true;
				}
			} catch (UndefinedParameterError e) {
				//do nothing, just continue;
			}
			try {
				if (CONNECTION_SOURCES[CONNECTION_SOURCE_REPOSITORY].equals(getParameter(PARAMETER_CONNECTION_SOURCE))
						&& !getParameter(PARAMETER_CONNECTION_ENTRY).isEmpty()) {
					return true;
				}
			} catch (UndefinedParameterError e) {
				return false;
			}
			return false;
		}
	}

	/**
	 * Returns the underlying database handler.
	 *
	 * @throws ConfigurationException
	 * 		if the BigQuery configuration is wrong
	 * @throws OperatorException
	 * 		if the connection could not be retrieved
	 */
	public CachedDatabaseHandler getConnection() throws ConfigurationException, OperatorException, CouldNotRetrieveConnectionInformation, IOException {
		// Relies on the provider field already being set, as initHandlers does before calling
		// this. The branch order matches getCurrentProvider: legacy name, then the selector, then
		// failure.
		if (isLegacyConnectionUsed()) { //pre-defined connections
			return CachedDatabaseHandler.getOrCreateLegacyDatabaseHandler(getParameter(PARAMETER_CONNECTION), this, provider);
		} else if (isConnectionSpecified()) { //new connection management
			selector.passDataThrough();
			ConnectionInformation connectionInformation;
			try {
				connectionInformation = selector.getConnection();
			} catch (UserError e) {
				throw new CouldNotRetrieveConnectionInformation();
			}
			if (connectionInformation.getConfiguration().getType().equals(JDBCConnectionHandler.INSTANCE.getType())) {
				// Reads the connection from the selector a second time rather than reusing
				// connectionInformation.
				return CachedDatabaseHandler.getOrCreateJDBCConnection(
						selector.getConnection(),
						this,
						provider
				);
			} else {
				return CachedDatabaseHandler.getOrCreate(connectionInformation, this, provider);
			}
		} else {
			throw new CouldNotRetrieveConnectionInformation();
		}
	}

	@Override
	public ConnectionInformationSelector getConnectionSelector() {
		return selector;
	}

	/**
	 * Sets the connection selector
	 */
	public void setConnectionSelector(ConnectionInformationSelector selector) {
		this.selector = selector;
	}

	/**
	 * Returns the parallelization limit to be used for the nest. Defaults to {@code 1} when not enabled.
	 */
	int getParallelizationLimit() {
		// Falls back to 1, meaning queries are sent one at a time, when parallelization is off or
		// the limit is undefined.
		int defaultValue = 1;
		if (!getParameterAsBoolean(PARAMETER_PARALLELIZE)) {
			return defaultValue;
		}
		try {
			return getParameterAsInt(PARAMETER_PARALLELIZATION_LIMIT);
		} catch (UndefinedParameterError e) {
			return defaultValue;
		}
	}

	/**
	 * Returns the parallelization delay to be used for the nest. Defaults to {@code 0} when not enabled.
	 */
	int getParallelizationDelay() {
		// Falls back to a 0 ms delay when parallelization is off or the delay is undefined.
		int defaultValue = 0;
		if (!getParameterAsBoolean(PARAMETER_PARALLELIZE)) {
			return defaultValue;
		}
		try {
			return getParameterAsInt(PARAMETER_PARALLELIZATION_DELAY);
		} catch (UndefinedParameterError e) {
			return defaultValue;
		}
	}

	/**
	 * Returns whether a legacy connection is used by checking the corresponding parameter.
	 *
	 * @return true iff the legacy connection should be used
	 */
	private boolean isLegacyConnectionUsed() {
		// A connected selector input overrides the parameters, so the legacy path is never taken
		// while the port is wired.
		if (selector.getInput().isConnected()) {
			return false;
		}
		try {
			return getParameter(PARAMETER_CONNECTION_SOURCE).equals(CONNECTION_SOURCES[CONNECTION_SOURCE_PREDEFINED]);
		} catch (UndefinedParameterError undefinedParameterError) {
			return false;
		}
	}

	/**
	 * Create a process setup rule that warns when the deprecated predefined connection source is used.
	 *
	 * @return the transformation rule for the process setup
	 */
	private MDTransformationRule createDeprecationCheckProcessSetupRule() {
		// The warning is skipped when the selector input is connected. Otherwise the source
		// parameter is read, a null value counts as the predefined source, and the warning is
		// added only if the source is predefined.
		return () -> Optional.ofNullable(getConnectionSelector())
				.filter(sel -> sel.getInput() == null || !sel.getInput().isConnected())
				.flatMap(FunctionWithThrowable.suppress(sel -> getParameter(PARAMETER_CONNECTION_SOURCE))
						.andThen(o -> Optional.of(o == null ? CONNECTION_SOURCES[CONNECTION_SOURCE_PREDEFINED] : o)))
				.filter(CONNECTION_SOURCES[CONNECTION_SOURCE_PREDEFINED]::equals)
				.map(s -> new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "connection.deprecated"))
				.ifPresent(this::addError);
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// Adds 9.4.1 to the inherited version changes, so compatibility checks such as the
		// connection source default can compare against it.
		return (OperatorVersion[]) ArrayUtils.add(super.getIncompatibleVersionChanges(), BEFORE_NEW_CONNECTION_MANAGEMENT);
	}

	/**
	 * Set the result of the connection entry dialog as the parameters.
	 * @param connectionEntry
	 * 	the simple repository entry
	 */
	public void setConnection(SimpleConnectionEntry connectionEntry) {
		// Stores the entry as a path relative to the process if both are in the same repository,
		// and as an absolute path otherwise or when the process location cannot be read.
		String location;
		try {
			RepositoryLocation loc = getProcess().getRepositoryLocation();
			if (loc != null &&  loc.getRepository().equals(connectionEntry.getLocation().getRepository())) {
				location =  connectionEntry.getLocation().makeRelative(loc);
			} else {
				location =  connectionEntry.getLocation().getAbsoluteLocation();
			}
		} catch (RepositoryException e) {
			location = connectionEntry.getLocation().getAbsoluteLocation();
		}
		try {
			// Writes the parameters only when the source or the entry actually changes, so
			// choosing the same connection again does not trigger a parameter change.
			if(!getParameter(PARAMETER_CONNECTION_SOURCE).equals(CONNECTION_SOURCES[CONNECTION_SOURCE_REPOSITORY]) ||
					!getParameter(PARAMETER_CONNECTION_ENTRY).equals(location)) {
				setParameter(PARAMETER_CONNECTION_SOURCE, CONNECTION_SOURCES[CONNECTION_SOURCE_REPOSITORY]);
				setParameter(PARAMETER_CONNECTION_ENTRY, location);
			}
		} catch (UndefinedParameterError undefinedParameterError) {
			// Parameters that are not defined yet are treated as a change, and both are set.
			setParameter(PARAMETER_CONNECTION_SOURCE, CONNECTION_SOURCES[CONNECTION_SOURCE_REPOSITORY]);
			setParameter(PARAMETER_CONNECTION_ENTRY, location);
		}
	}
}
