package com.solrevex.extension.indatabase.operator;

import com.solrevex.example.ExampleSet;
import com.solrevex.extension.indatabase.DbTools;
import com.solrevex.extension.indatabase.data.DbTableExampleSet;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.tools.LogService;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * Delivers examples from inputs to corresponding outputs after materialization. Multiple queries can run in parallel;
 * the parent nest's parallelization limit and delay configure this.
 */
public class NestPortPairExtender extends PortPairExtender {

  private final Operator operator;


  /**
   * Wraps an OperatorException to allow it to be rethrown from a Runnable or a stream.
   */
  public static class RuntimeOperatorExceptionWrapper extends RuntimeException {

    private static final long serialVersionUID = -3243523320697644841L;
    @Getter
    private OperatorException operatorException;

    public RuntimeOperatorExceptionWrapper(final OperatorException operatorException) {
      super(operatorException);
      this.operatorException = operatorException;
    }


    /**
     * If the cause is already a wrapper, it is returned as is so the original OperatorException
     * reaches the caller unwrapped once. Otherwise the cause's message is preferred, falling back
     * to the outer exception's message when there is no cause.
     */
    public static RuntimeOperatorExceptionWrapper wrap(Exception e) {
      if (e.getCause() instanceof RuntimeOperatorExceptionWrapper) {
        return (RuntimeOperatorExceptionWrapper) e.getCause();
      } else {
        String message = e.getCause() == null ? e.getMessage() : e.getCause().getMessage();
        return new RuntimeOperatorExceptionWrapper(new OperatorException(message, e.getCause()));
      }
    }

  }


  /**
   * Creates a new port pair extender with the given name and the given collections of input and output ports.
   * @param op operator
   * @param name the name of the port pair extender
   * @param inPorts the collection of input ports
   * @param outPorts the collection of output ports
   */
  public NestPortPairExtender(Operator op, String name, InputPorts inPorts, OutputPorts outPorts) {
    super(name, inPorts, outPorts);
    operator = op;
  }


  @Override
  public void passDataThrough() {
    Nest nest;

      try {
        nest = Nest.findParentNest(operator);
      } catch (NestNotFoundException e) {
        throw new RuntimeOperatorExceptionWrapper(e);
      }
      int parallelizationLimit = nest.getParallelizationLimit();

      // One worker thread per allowed query, so the pool size caps how many pairs materialize at
      // the same time. Executors.newFixedThreadPool rejects a limit below 1 with an
      // IllegalArgumentException.
      ExecutorService executor = Executors.newFixedThreadPool(parallelizationLimit);
      try {

      // Pairs whose output is unconnected are skipped and get nothing delivered.
      List<PortPair> portPairs = getManagedPairs().stream().filter(pp -> pp.getOutputPort().isConnected())
              .collect(Collectors.toList());

      // All pairs share one start time, so their staggered delays are measured from the same
      // point.
      final Date now = new Date();

      // With a limit of 1, all pairs run in order on the single worker. The first exception ends
      // forEach, so later pairs deliver nothing.
      if (parallelizationLimit == 1) {
        try {
          executor.submit(() -> {
            portPairs.forEach(pair -> this.processPortPair(pair, now, nest));
          }).get();
        } catch (InterruptedException interruptedException) {
          // Interrupted.  Halt.
          Thread.currentThread().interrupt();
          throw new RuntimeOperatorExceptionWrapper(
                  new OperatorException("Interrupted while materializing port pairs.", interruptedException));
        } catch (ExecutionException executionException) {
          throw RuntimeOperatorExceptionWrapper.wrap(executionException);
        }
      } else {

        // Pair i may not start before i times the delay after the shared start time, checked every
        // 500 ms. For example, with a delay of 2000 ms pair 3 waits at least 6000 ms and may start
        // up to about 500 ms later.
        IntStream.range(0, portPairs.size()).parallel().forEach(i -> {
          // stagger the start of each pair by the nest's parallelization delay
          try {
            int ms = i * nest.getParallelizationDelay();
            while (new Date().before(new Date(now.getTime() + ms))) {
              Thread.sleep(500);
            }
          } catch (InterruptedException sleepInterrupted) {
            Thread.currentThread().interrupt();
            throw new RuntimeOperatorExceptionWrapper(
                    new OperatorException("Interrupted while materializing port pairs.", sleepInterrupted));
          }

          // A stopped process makes this pair return without delivering, and the other pairs still
          // run.
          try {
            nest.checkForStop();
          } catch (ProcessStoppedException stopped) {
            return;
          }

          try {
            // The stream thread blocks on get(), so no more than parallelizationLimit pairs
            // materialize at once even when the parallel stream holds more indexes.
            executor.submit(() -> {
              processPortPair(portPairs.get(i), now, nest);
            }).get();
          } catch (InterruptedException submitInterrupted) {
            // Parallel stream interrupted.  Halt.
            Thread.currentThread().interrupt();
            throw new RuntimeOperatorExceptionWrapper(
                    new OperatorException("Interrupted while materializing port pairs.", submitInterrupted));
          } catch (ExecutionException submitFailed) {
            throw RuntimeOperatorExceptionWrapper.wrap(submitFailed);
          }

        });

      }
      } finally {
        executor.shutdown();
      }
  }


  /**
   * Process a pair of input-output ports.
   * Translate any OperatorExceptions to RuntimeExceptions to allow bubbling out of a runnable/stream.
   *
   * @param pair input-output ports
   * @param now  start time of this pass
   * @param nest parent nest
   */
  private void processPortPair(PortPair pair, Date now, Nest nest) {

    try {
      // doPrivileged passes runtime exceptions through directly and wraps only checked ones in
      // PrivilegedActionException.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
        @Override
        public Void run() throws OperatorException {
          processPortPairAction(pair, now, nest);
          return null;
        }
      });
    } catch (PrivilegedActionException e) {
      throw RuntimeOperatorExceptionWrapper.wrap(e);
    }

  }


  private void processPortPairAction(PortPair pair, Date now, Nest nest) {
    try {
      DbTableExampleSet ex = pair.getInputPort().getData(DbTableExampleSet.class);

      // The upstream nested operator is marked as running here, and the finally block always marks
      // it done, also on failure or a null result.
      if (pair.getInputPort().isConnected()) {
        Operator o = pair.getInputPort().getSource().getPorts().getOwner().getOperator();
        if (o instanceof AbstractNestedOperator) {
          ((AbstractNestedOperator) o).propagateQueryIsRunning();
        }
      }

      ExampleSet materializedEs = ex.materialize(nest);
      // A null materialization leaves the output port without data.
      if (materializedEs == null) {
        return;
      }

      LogService.getRoot().fine("Retrieved " + materializedEs.size() + " rows into the memory.");
      pair.getOutputPort().deliver(materializedEs);
    } catch (OperatorException e) {
      throw new RuntimeOperatorExceptionWrapper(e);
    } catch (SQLException e) {
      e.printStackTrace();

      throw new RuntimeOperatorExceptionWrapper(new UserError(nest, "sql_error", DbTools.formatErrorMessage(e)));
    } finally {
      if (pair.getInputPort().isConnected()) {
        Operator o = pair.getInputPort().getSource().getPorts().getOwner().getOperator();
        if (o instanceof AbstractNestedOperator) {
          ((AbstractNestedOperator) o).propagateQueryIsDone();
        }
      }
    }
  }
}
