/*
 * Runs a subprocess of steps that must execute inside a database, selected by a connection
 * parameter and an SQL dialect that is either detected or chosen. Before running, and during setup
 * checks, it resolves a database provider and a cached database handler, then walks the inner
 * operators recursively, rejecting breakpoints and operators that cannot run in the database. In
 * setup checks it attaches errors with quick fixes, and it applies any replacement fixes once the
 * whole tree has been walked. After the subprocess runs, a port pair extender copies its results
 * to the outputs. It also keeps a bounded per-operator cache of expression editor state, keyed by
 * dialect and attribute metadata.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.SolreVex;
import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.OperatorMap;
import com.solrevex.extension.indatabase.db.CachedDatabaseHandler;
import com.solrevex.extension.indatabase.exceptions.ConnectionEntryNotFound;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.UserOrSetupError;
import com.solrevex.extension.indatabase.gui.ParameterTypeDbConnection;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.provider.DatabaseProviderFactory;
import com.solrevex.extension.indatabase.provider.other.GenericProvider;
import com.solrevex.gui.properties.ExpressionPropertyDialog;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.I18N;
import com.solrevex.tools.container.Pair;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The <code>Nest</code> embeds a sub-process whose inner operators must be executable
 * in the database. The connection and SQL dialect are selected via parameters.
 */
public class Nest extends OperatorChain {

  /**
   * Raised by getDbHandler and getProvider while the handler or provider field is still null.
   * Being an inner class lets its constructor name the enclosing operator as the error source.
   */
  public class DatabaseHandlerNotInitialized extends UserError {
    private static final long serialVersionUID = 3773268764753545679L;

  public DatabaseHandlerNotInitialized() {
    super(Nest.this, "database_handler_init");
}

  /**
   * Returns the wrapper rather than throwing it. The wrapper pairs this error with a setup error
   * at ERROR severity that uses the same message key, so a caller can report it either at run time
   * or during setup checks.
   */
  public UserOrSetupError throwUserOrSetupError() {
    return new UserOrSetupError()
      .withUserError(this)
      .withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
        Nest.this.getPortOwner(), "database_handler_init"));
    }
  }

  @Data
  public static class ExpressionEditorCache {
    ExpressionPropertyDialog currentDialog = null;
    com.solrevex.Process controllingProcess = null;
  }

  @AllArgsConstructor
  @Data
  public static class DialectAndMetaDataKey {
    final String dialect;
    final List<Pair<String, Integer>> attributes;

    /**
     * Copies each attribute's name and value type in iteration order. Metadata with no attributes
     * gives an empty list, which still forms a valid key.
     */
    public static DialectAndMetaDataKey fromExampleSetMetaData(String dialect, ExampleSetMetaData esmd) {
      final List<Pair<String, Integer>> attrs = new ArrayList<>();
      esmd.getAllAttributes().forEach(
        attribute -> attrs.add(new Pair<>(attribute.getName(), attribute.getValueType())));
      return new DialectAndMetaDataKey(dialect, attrs);
    }
  }

  /**
   * Passes a capacity of 10 to DbTools.LimitedSizeHashMap, which decides how entries beyond that
   * bound are handled.
   */
  public static class ExpressionEditorCacheMap extends DbTools.LimitedSizeHashMap<DialectAndMetaDataKey, ExpressionEditorCache> {
    private static final long serialVersionUID = -8810885777208988874L;

    public ExpressionEditorCacheMap() {
      super(10);
    }

    /**
     * Returns the stored entry, or stores and returns a new empty one, so callers never receive
     * null.
     */
    public ExpressionEditorCache getOrCreate(DialectAndMetaDataKey key) {
      ExpressionEditorCache res = super.get(key);
      if (res == null) {
        res = new ExpressionEditorCache();
        super.put(key, res);
      }
      return res;
    }
  }

	/**
	 * Connection parameter
	 */
	private static final String PARAMETER_CONNECTION = "connection";

  /**
   * Option to auto detect the SQL dialect (disabled or enabled)
   */
  private static final String PARAMETER_USE_DEFAULT_DIALECT = "autodetect_SQL_dialect";

  /**
   * Parameter for the SQL dialect
   */
  private static final String PARAMETER_DIALECT = "SQL_dialect";

  /**
   * Parameter for setting parallelization (disabled or enabled)
   */
  private static final String PARAMETER_PARALLELIZE = "parallelize";

  /**
   * Parameter for the maximum number of concurrent queries
   */
  private static final String PARAMETER_PARALLELIZATION_LIMIT = "parallelization_limit";

  /**
   * Parameter for parallelization delay in milliseconds before sending concurrent queries to database
   */
  private static final String PARAMETER_PARALLELIZATION_DELAY = "parallelization_delay";

  /**
   * Name of the subprocess
   */
	public static final String SUBPROCESS_NAME = "SQL Steps";

	/**
	 * Offered for an inner operator that cannot run in the database and has no in-database
	 * replacement.
	 */
	private static class RemoveNonIndbOperatorQuickfix extends AbstractQuickFix {

	  private final Operator operator;

    public RemoveNonIndbOperatorQuickfix(Operator op) {
      super(5, true, "remove_non_indb_operator", op.getName());
      operator = op;
    }

    /**
     * Keeps data flowing past the removed operator. Sources feeding its inputs and destinations
     * fed by its outputs are gathered in port order and paired by index. For example, with sources
     * A and B and a single destination X, A connects to X and B stays unconnected.
     */
    private static void removeOp(Operator op) {
	    List<OutputPort> incomingPorts = new ArrayList<>();
	    for (InputPort inputPort : op.getInputPorts().getAllPorts()) {
	      if (inputPort.isConnected()) {
	        incomingPorts.add(inputPort.getSource());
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
      // Stops at the shorter list, so surplus ports on either side stay unconnected.
      for (int i = 0; i < incomingPorts.size() && i < outgoingPorts.size(); i++) {
        incomingPorts.get(i).connectTo(outgoingPorts.get(i));
      }
      op.remove();
    }

    @Override
    public void apply() {
      // In headless mode no dialog can be shown, so the fix does nothing there. Otherwise only a
      // YES answer removes the operator.
      if (!SolreVex.getExecutionMode().isHeadless()) {
        String title = I18N.getMessage(I18N.getErrorBundle(),
            "metadata.quickfix.remove_operator.question.title");
        String message = I18N.getMessage(I18N.getErrorBundle(),
            "metadata.quickfix.remove_operator.question.message",
            operator.getName());
        int answer = JOptionPane.showConfirmDialog(null, message, title,
            JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.YES_OPTION) {
          removeOp(operator);
        }
      }
    }
  }

	/**
	 * Pairs the first subprocess's inner sinks with this operator's output ports. doWork uses it
	 * to copy the subprocess results out.
	 */
	private final NestPortPairExtender outExtender = new NestPortPairExtender(this,
			"example set", getSubprocess(0).getInnerSinks(), getOutputPorts());

	/**
	 * Monitor held by initHandlers while it replaces provider and dbHandler.
	 */
	private final Object connectionLock = new Object();

	/**
	 * Compared by initHandlers with the hash of the current connection entry to decide whether the
	 * handlers must be rebuilt.
	 */
	private int currentConnectionHash = 0;

	/**
	 * Volatile so that readers outside connectionLock see values written inside it.
	 */
	private volatile CachedDatabaseHandler dbHandler = null;

	private volatile DatabaseProvider provider = null;

  private volatile ExpressionEditorCacheMap expressionEditorCacheMap = new ExpressionEditorCacheMap();

	/**
	 * Create a new instance of an <code>Nest</code>.
	 *
	 * @param description
	 *            An instance of <code>OperatorDescription</code> defining some
	 *            parameters of the operator.
	 */
	public Nest(OperatorDescription description) {
		this(description, SUBPROCESS_NAME);
	}

	/**
	 * Constructor exposed to subclasses for different subprocess names
	 *
	 * @param description Description of operator
	 * @param subprocessNames Name of subprocesses
	 */
	public Nest(OperatorDescription description, String... subprocessNames) {
		super(description, subprocessNames);

		outExtender.start();

		// The subprocess rule comes before the pass-through rule, so metadata flows through the
		// inner steps before being copied to the outputs.
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(outExtender.makePassThroughRule());
	}

  /**
   * Resolves the grammar from the provider chosen by the current parameters, not the cached
   * provider field, so it works before initHandlers has run.
   */
  public InputStream getGrammarStream() throws UndefinedParameterError, ConnectionEntryNotFound {
    return getCurrentProvider().getGrammarStream();
  }

  public ExpressionEditorCacheMap getExpressionEditorCacheMap() {
    return expressionEditorCacheMap;
  }

  public CachedDatabaseHandler getDbHandler() throws DatabaseHandlerNotInitialized {
    if (dbHandler == null) {
      throw new DatabaseHandlerNotInitialized();
    }
    return dbHandler;
  }

  public DatabaseProvider getProvider() throws DatabaseHandlerNotInitialized {
    if (provider == null) {
      throw new DatabaseHandlerNotInitialized();
    }
    return provider;
  }

  /**
   * When autodetection is on (the default), the provider is derived from the connection entry;
   * otherwise it is looked up by the dialect parameter. The cached provider field is never touched
   * here.
   */
  public DatabaseProvider getCurrentProvider() throws UndefinedParameterError, ConnectionEntryNotFound {
    if (getParameterAsBoolean(PARAMETER_USE_DEFAULT_DIALECT)) {
      return DatabaseProviderFactory.detectProvider(getParameterAsString(PARAMETER_CONNECTION));
    } else {
      return DatabaseProviderFactory.getProvider(getParameterAsString(PARAMETER_DIALECT));
    }
  }

  /**
   * Checks op and, if it is a Nest, every operator in its subprocesses, always passing the same
   * parent. A disabled operator is skipped together with its subtree. When throwOperatorError is
   * true, the first problem raises a UserError. Otherwise problems become setup errors, and
   * replacement fixes for convertible operators are collected and returned. With applyAutoFixes,
   * only the top call (op equals parent) applies the collected fixes and then returns an empty
   * list.
   */
  protected List<QuickFix> checkInnerOperators(Nest parent, Operator op,
                                               boolean applyAutoFixes, boolean throwOperatorError) throws UserError {
    List<QuickFix> autoFixes = new ArrayList<>();
    if (!op.isEnabled()) {
      return autoFixes;
    }
    // Breakpoints are allowed on Nest operators but rejected on any other inner operator.
    if (op.hasBreakpoint() && !(op instanceof Nest)) {
      if (throwOperatorError) {
        throw new UserError(op, "breakpoints");
      } else {
        op.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
            op.getPortOwner(), Collections.singletonList(new AbstractQuickFix(5, false, "remove_breakpoints",
            op.getName()) {
          @Override
          public void apply() {
            op.setBreakpoint(0, false);
            op.setBreakpoint(1, false);
          }
        }), "breakpoints"));
      }
    }
    // The root Nest passes because it is the parent. Nested Nest operators and all other inner
    // operators must be executable in the database.
    if ((parent == op) || OperatorMap.isExecutableInIndatabase(op)) {
      if (op instanceof Nest) {
        for (ExecutionUnit executionUnit : ((OperatorChain) op).getSubprocesses()) {
          for (Operator innerOp : executionUnit.getOperators()) {
            autoFixes.addAll(checkInnerOperators(parent, innerOp, applyAutoFixes, throwOperatorError));
          }
        }
      }
      // Fixes are applied only after the whole tree has been walked, so no operator is replaced
      // while the recursion is still visiting the subprocesses.
      if (applyAutoFixes && op.equals(parent)) {
        for (QuickFix fix : autoFixes) {
          fix.apply();
        }
        autoFixes.clear();
      }
    } else {
      if (throwOperatorError) {
        throw new UserError(op, "bad_operator_indb_nest", op.getName());
      } else {
        // A convertible operator gets no error here; its replacement fix travels up the recursion
        // to the top call.
        if (OperatorMap.canConvertToIndatabase(op)) {
          QuickFix fix = OperatorMap.getReplacementQuickFix(op);
          autoFixes.add(fix);
        } else {
          List<QuickFix> quickFixes = new ArrayList<>();
          quickFixes.add(new RemoveNonIndbOperatorQuickfix(op));
          op.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
              op.getPortOwner(), quickFixes, "bad_operator_indb_nest", op.getOperatorClassName()));
        }
      }
    }
    return autoFixes;
  }

	/**
	 * Initializes the database provider and handler from the connection parameter
	 *
	 * @throws UserOrSetupError if the connection cannot be set up
	 */
	private void initHandlers() throws UserOrSetupError {
		// Uses double-checked locking: the outer test skips the lock when a handler exists and the
		// hash matches, and the test is repeated inside the lock. The handler is then fetched from
		// CachedDatabaseHandler for the connection and provider. Failures become UserOrSetupError,
		// carrying both a user error and a setup error.
		try {
			if (dbHandler == null || currentConnectionHash != CachedDatabaseHandler.hashEntry(getConnection())) {
				synchronized (connectionLock) {
					if (dbHandler == null || currentConnectionHash != CachedDatabaseHandler.hashEntry(getConnection())) {
						provider = getCurrentProvider();
					}
					try {
						dbHandler = CachedDatabaseHandler.getOrCreateDatabaseHandler(getConnection(), provider);
					} catch (UndefinedParameterError e) {
					} catch (UserError e) {
						// The readable root cause becomes the argument of the setup error message.
						String message = DbTools.getReadableRootCause(e);
						throw new UserOrSetupError()
								.withUserError(e)
								.withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
										getPortOwner(), "indb_error_while_connecting", message));
					} catch (SQLException e) {
						e.printStackTrace();
						throw new UserOrSetupError()
								.withUserError(new UserError(this, "sql_error", DbTools.formatErrorMessage(e)))
								.withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
										getPortOwner(), "connection_error"));
					}
				}
			}
		} catch (UndefinedParameterError | ConnectionEntryNotFound e) {
			// Covers the connection and provider lookups made by getConnection, hashEntry and
			// getCurrentProvider outside the inner try.
			throw new UserOrSetupError()
					.withUserError(e)
					.withProcessSetupError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR,
							getPortOwner(), "connection_error"));
		}
	}

	/**
	 * Executes the inner SQL steps and passes the results to the output ports
	 */
	@Override
	public void doWork() throws OperatorException {
		try {
			// Handler setup failures end execution before the inner check and the subprocess run.
			initHandlers();
		} catch (UserOrSetupError e) {
			e.throwUserError();
		}
    // Throwing mode, so a breakpoint or a non-executable inner operator aborts the run before any
    // inner step executes.
    checkInnerOperators(this, this, false, true);
    super.doWork();
		try {
			outExtender.passDataThrough();
		} catch (NestPortPairExtender.RuntimeOperatorExceptionWrapper e) {
			// Unwraps the exception the extender carried out of the pass-through so callers
			// receive the original OperatorException.
			throw e.getOperatorException();
		}
	}

  @Override
  protected void performAdditionalChecks() {
	  try {
      // During setup checks, a handler failure is recorded as a setup error and checking
      // continues.
      initHandlers();
    } catch (UserOrSetupError e) {
	    e.addSetupError(this);
    }
    super.performAdditionalChecks();
    try {
      // Here the check reports problems and applies fixes instead of throwing. Any UserError that
      // still surfaces is rethrown unchecked, since this method declares none.
      checkInnerOperators(this, this, true, false);
    } catch (UserError userError) {
      throw new RuntimeException(userError);
    }
  }

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type;

    type = new ParameterTypeDbConnection(PARAMETER_CONNECTION,
        "Select a pre-defined connection. You can select database connections, defined in the Manage Database Connections dialog, " +
            "and some cloud connections (e.g. Google BigQuery), defined in the Manage Connections dialog. Use the appropriate dialog to " +
            "set up the connection of your choice");
    // The connection is the primary, required parameter.
    type.setPrimary(true);
    type.setOptional(false);
    types.add(type);

    type = new ParameterTypeBoolean(PARAMETER_USE_DEFAULT_DIALECT,
      "Detect the SQL dialect automatically from the connection settings. If unchecked, you must select " +
          "the dialect in another parameter.", true, true);
    types.add(type);

    String[] providers = DatabaseProviderFactory.getOrderedProviderIdList();
    // The default index is the position of GenericProvider's id in the ordered list. For example,
    // with ids [a, generic, b] the default is 1. getAsInt throws if that id is absent.
    type = new ParameterTypeCategory(PARAMETER_DIALECT,
        "SQL dialect that the database uses. This can be automatically detected for supported databases by checking " +
            PARAMETER_USE_DEFAULT_DIALECT + ". For officially not supported databases, you must choose the dialect via " +
            "this parameter explicitly.", providers,
        IntStream.range(0, providers.length).filter(i -> providers[i].equals(GenericProvider.INSTANCE.getId()))
            .findFirst().getAsInt());
    // The dialect parameter is shown only when autodetection is unchecked.
    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_USE_DEFAULT_DIALECT, true, false));
    types.add(type);

    type = new ParameterTypeBoolean(PARAMETER_PARALLELIZE,
      "Set to true to submit multiple queries concurrently to the database. Multiple Nest outputs require multiple " +
          "queries, and setting this parameter to true makes them run in parallel. Note that this may increase the " +
          "load on your source database significantly.", false, true);
    types.add(type);

    // The range is 2 to Integer.MAX_VALUE with a default of 2. Like the delay, it only shows when
    // parallelize is checked.
    type = new ParameterTypeInt(PARAMETER_PARALLELIZATION_LIMIT,
        "Maximum number of queries to submit to the database concurrently. Minimum is 2, but you can disable " +
            "parallelization entirely by unchecking " + PARAMETER_PARALLELIZE + " parameter.",
        2, Integer.MAX_VALUE, 2, true);
    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_PARALLELIZE, true, true));
    types.add(type);

    type = new ParameterTypeInt(PARAMETER_PARALLELIZATION_DELAY,
        "Time in milliseconds to wait between submitting concurrent queries. The goal here is to avoid hitting " +
            "API limits in case of cloud sources, or any other database limitations. Please consult your database " +
            "administrator on what limitations apply in your environment.",
        0, Integer.MAX_VALUE, 500, true);
    type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_PARALLELIZE, true, true));
    types.add(type);

		return types;
	}

	/**
	 * Returns the nest operator that the first given operator is an inner operator of.
	 *
	 * @return the nest operator that should execute the first given operator
	 * @throws NestNotFoundException if the nest operator does not exist
	 */
	public static Nest findParentNest(Operator o) throws NestNotFoundException {
		// Walks up the parent chain and returns the first Nest, which may be o itself. It throws
		// on reaching a null parent or the process root, so a Nest must enclose o below the root.
		if (o instanceof Nest) {
			return (Nest) o;
		} else {
			Operator parent = o.getParent();
			if (parent != null && !(parent instanceof ProcessRootOperator)) {
				return findParentNest(parent);
			} else {
				throw new NestNotFoundException(o);
			}
		}
	}

  /**
   * Lets an inner operator read the connection of its enclosing Nest.
   */
  public static String getConnection(Operator o) throws NestNotFoundException, UndefinedParameterError {
    return findParentNest(o).getConnection();
  }

	public String getConnection() throws UndefinedParameterError {
    return getParameter(PARAMETER_CONNECTION);
  }

  /**
   * Writes the parameter only when the value changes. An undefined current value counts as null,
   * so any new value is written. newConnection must not be null, because equals is called on it.
   */
  public void setConnection(String newConnection) {
    String currentConnection = null;
    try {
      currentConnection = getConnection();
    } catch (UndefinedParameterError e) {
    }
    if (!newConnection.equals(currentConnection)) {
      setParameter(PARAMETER_CONNECTION, newConnection);
    }
  }

  /**
   * Returns 1, meaning one query at a time, when parallelize is off or the limit is undefined.
   * Otherwise it returns the configured limit, which is at least 2.
   */
  int getParallelizationLimit() {
	  int defaultValue = 1;
	  if (!getParameterAsBoolean(PARAMETER_PARALLELIZE)) {
	    return 1;
    }
    try {
      return getParameterAsInt(PARAMETER_PARALLELIZATION_LIMIT);
    } catch (UndefinedParameterError e) {
      return 1;
    }
  }

  /**
   * Returns 0 when parallelize is off or the delay is undefined. Otherwise it returns the
   * configured delay in milliseconds.
   */
  int getParallelizationDelay() {
    int defaultValue = 0;
    if (!getParameterAsBoolean(PARAMETER_PARALLELIZE)) {
      return 0;
    }
    try {
      return getParameterAsInt(PARAMETER_PARALLELIZATION_DELAY);
    } catch (UndefinedParameterError e) {
      return 0;
    }
  }
}
