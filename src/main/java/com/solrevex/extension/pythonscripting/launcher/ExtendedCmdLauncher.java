/*
 * Runs one command-line request from a Python caller: it parses prefixed arguments, then either
 * runs a process (or one named operator in it) on deserialized inputs and serializes the results,
 * or converts each input location straight to its paired output location. Its protocol with the
 * caller is a set of stdout lines: a version line first, then, on failure, an error line, a
 * prefixed stack trace and an exit-code line, or on success a zero exit-code line. Argument fields
 * filled by parseArguments drive execute, convert and recordUsage, so parsing must come first. A
 * breakpoint during a run prints the results and pauses until a key is read from stdin.
 */
package com.solrevex.extension.pythonscripting.launcher;

import com.solrevex.BreakpointListener;
import com.solrevex.Process;
import com.solrevex.SolreVex;
import com.solrevex.extension.pythonscripting.PluginInitPythonScripting;
import com.solrevex.extension.pythonscripting.serialization.SerializationService;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.launcher.CustomCommandLineLauncher;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Tools;
import com.solrevex.tools.XMLException;
import com.solrevex.tools.container.Pair;
import com.solrevex.tools.usagestats.ActionStatisticsCollector;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The Launcher to handle commands from Java and Python.
 *
 * @see SolreVex
 * @see SerializationService
 */
public class ExtendedCmdLauncher extends SolreVex implements CustomCommandLineLauncher, BreakpointListener {

    /**
     * Exit codes reported to the caller after EXIT_CODE_MSG; getExitCode picks between the two
     * error values.
     */
    private static final int NORMAL_EXIT = 0;
    private static final int UNCATEGORIZED_ERROR = 1;
    private static final int LIBRARY_VERSION_MISMATCH = 2;


    /**
     * Patterns for the stdout/stderr messages which sent to the caller (Python).
     */
    private static final String SOLREVEX_VERSION_MSG = "SOLREVEX_VERSION=";
    /**
     * Each prefix starts a stdout line, so the caller can tell these lines from ordinary log
     * output.
     */
    private static final String EXIT_CODE_MSG = "EXIT_CODE=";
    private static final String SOLREVEX_ERROR_MSG_FIRST_LINE = "SOLREVEX_ERROR_MSG_FIRST_LINE=";
    private static final String SOLREVEX_ERROR_MSG = "SOLREVEX_ERROR_MSG=";

    /**
     * Set by -P; when it is non-null, run executes a process, otherwise it converts inputs to
     * outputs.
     */
    private String repositoryLocation = null;
    /**
     * Macros as name/value pairs in the order given; loadProcess adds each one to the process
     * context.
     */
    private final List<Pair<String, String>> macros = new ArrayList<>();
    /**
     * Input locations in -I order; for a process they become the inputs in this order, and for
     * conversion input i pairs with output i.
     */
    private final List<String> inputs = new ArrayList<>();
    private final List<String> outputs = new ArrayList<>();
    private final List<String> operators = new ArrayList<>();
    private String outputDirectory = null;
    /**
     * Required; it only selects which counts recordUsage reports, not what run executes.
     */
    private CommandType commandType = null;
    /**
     * Count of results actually serialized; it stays 0 unless serializeResults ran, and
     * recordUsage reports it as the outputs count.
     */
    private int resultSize = 0;
    /**
     * Only checked for presence; a missing -V makes parsing fail with a version mismatch.
     */
    private VersionNumber pythonLibVersion = null;

    /**
     * Waits for the user input, called when a breakpoint reached.
     */
    private static class WaitForKeyThread extends Thread {

        private final Process process;

        /**
         * Each breakpoint starts a new thread holding the paused process, so breakpointReached can
         * return at once.
         */
        public WaitForKeyThread(final Process process){
            this.process = process;
        }

        @Override
        public void run() {
            try {
                // Blocks until at least one byte (for example the enter key) arrives on stdin.
                System.in.read();
            } catch (IOException e) {
                LogService.getRoot().log(Level.WARNING, I18N.getMessage(LogService.getRoot().getResourceBundle(),
                                                                        "com.solrevex.SolreVexCommandLine.waiting_for_user_input_error", //$NON-NLS-1$
                                                                        e.getMessage()), e);
            }
            // Runs even if reading stdin failed, so a read error never leaves the process paused.
            process.resume();
        }

    }

    @Override
    public void breakpointReached(final Process process, final Operator operator, final IOContainer container,
                                  final int location) {
        // Prints how many times the operator has been applied and the container at the breakpoint,
        // so the user sees the data before resuming.
        System.out.println("Results in application " + operator.getApplyCount() + " of " + operator.getName()
                                          + ":" + Tools.getLineSeparator() + container);
        System.out.println("Breakpoint reached " + (location == BreakpointListener.BREAKPOINT_BEFORE ?
                "before " :
                "after ") + operator.getName() + ", press enter...");
        new WaitForKeyThread(process).start();
    }

    @Override
    public void resume() {
        // nothing to do on resume
    }

    /**
     * Parses the arguments.
     *
     * @param argv
     */
    private void parseArguments(final String[] argv) {
        // Reset before parsing so that the duplicate -P check below only reacts to options in this
        // argument array.
        repositoryLocation = null;
        for (String encoded : argv) {
            // Arguments arrive encoded; an element that decodes to null is skipped without any
            // check.
            String element = LauncherTools.decodeArgument(encoded);

            if (element != null) {
                // Each argument must be a dash and a one-letter option, with the value directly
                // attached, so a lone "-" is rejected.
                if (!element.startsWith("-") || element.length() < 2) {
                    throw new IllegalArgumentException("Illegal command line argument specified: " + element);
                }

                // Only the second character selects the option; letters that match no branch below
                // are ignored silently.
                String prefix = element.substring(1, 2);
                String value = element.substring(2);

                if ("P".equals(prefix)) {
                    if (repositoryLocation != null) {
                        throw new IllegalArgumentException(
                                "Only one process can be specified (multiple -P option is present).");
                    }
                    repositoryLocation = value;
                } else if ("M".equals(prefix)) {
                    // The limit of 2 keeps any further '=' in the value: "-Mkey=a=b" gives name
                    // "key" and value "a=b", while "-Mkey" gives value "".
                    String[] split = value.split("=", 2);
                    String macroValue = split.length == 2 ? split[1] : "";
                    macros.add(new Pair<>(split[0], macroValue));
                } else if ("I".equals(prefix)) {
                    inputs.add(value);
                } else if ("O".equals(prefix)) {
                    outputs.add(value);
                } else if ("N".equals(prefix)) {
                    operators.add(value);
                } else if ("D".equals(prefix)) {
                    // will be used as an output directory
                    if (outputDirectory != null) {
                        throw new IllegalArgumentException(
                                "Only one output directory can be specified (multiple -D option is present).");
                    }
                    if (value.isEmpty()) {
                        throw new IllegalArgumentException("No output directory is specified with the -D option.");
                    }
                    // Ensures a trailing separator so getOutput can append file names directly:
                    // "/tmp/out" becomes "/tmp/out/".
                    if (value.charAt(value.length() - 1) != File.separatorChar) {
                        value = value + File.separatorChar;
                    }
                    outputDirectory = value;
                } else if ("T".equals(prefix)) {
                    SerializationService.getIntance().setTempDir(Paths.get(value));
                } else if ("B".equals(prefix)) {
                    PluginInitPythonScripting.setTemporaryDefaultPythonBinary(Paths.get(value));
                } else if ("A".equals(prefix)) {
                    if (commandType != null) {
                        throw new IllegalArgumentException(
                                "CommandType can be specified once (multiple -C option is present).");
                    }
                    // Enum valueOf throws IllegalArgumentException for an unknown name, so a bad
                    // -A value is reported like any other parse error.
                    commandType = CommandType.valueOf(value);
                } else if ("V".equals(prefix)) {
                    pythonLibVersion = new VersionNumber(value);
                }
            }
        }

        // Without a process, each input is converted to the output at the same position, so both
        // lists must be non-empty and equally long.
        if (repositoryLocation == null) {
            if (inputs.isEmpty() || outputs.isEmpty()) {
                // -Pprocess or -Iinput=file and -Ooutput=file has to be specified
                throw new IllegalArgumentException("No process or input-output pair is specified .");
            } else if (inputs.size() != outputs.size()) {
                throw new IllegalArgumentException(
                        "If no process is specified, the number of inputs and outputs should be equal.");
            }
        }

        if (operators.size() > 1) {
            throw new IllegalArgumentException("Currently only one operator " + "can be specified.");
        }

        // Outputs come either from explicit -O locations or from the -D directory, never both.
        if (!outputs.isEmpty() && outputDirectory != null) {
            throw new IllegalArgumentException(
                    "Either specify all output file with the " + "-O options or the output directory with the -D option.");
        }

        if (repositoryLocation == null && outputDirectory != null) {
            throw new IllegalArgumentException(
                    "-D option is not valid, when no process is specified.");
        }

        if (commandType == null) {
            throw new IllegalArgumentException(
                    "-A option is not specified.");
        }

        // Thrown as a VersionMismatchException so getExitCode reports LIBRARY_VERSION_MISMATCH
        // instead of the general error code.
        if (pythonLibVersion == null) {
            throw new VersionMismatchException("You are using an older version of the 'solrevex' " +
                                                       "Python library. Upgrade it using the following command in" +
                                                       " terminal: 'pip install --upgrade git+https" +
                                                       "://github.com/solrevex/python-solrevex.git'");
        }
    }

    /**
     * Prints the usage information.
     */
    private void printUsage() {
        // Every line starts with "SEVERE:", matching the other error lines this launcher prints to
        // stdout.
        System.out
                .println("SEVERE: Usage: " + ExtendedCmdLauncher.class.getName() +
                                 " [-Pprocess] [-Noperator] [-Iinput=value] [-Ooutput=value] [-Ddirectory] " +
                                 "[-Mname=value] [-Ttempdir] " +
                                 "[-Bbinary] [-Acommand]\nSEVERE:  " +
                                 "-Pprocess     a repository/file location containing a process, if no process " +
                                 "specified, the inputs will be converted and saved to the output locations. " +
                                 "If param contains file extension, it wiil be treated as a file, if not a repository location." +
                                 "\nSEVERE:  " +
                                 "-Noperator    executes the operator with the given name" +
                                 "\nSEVERE:  -Iinput       reads the file/repository (repository: supports only IOObjects right now)" +
                                 " location as input, the order of these options are important (if no extension " +
                                 "is provided, the program will read the repository, if the extension is provided it" +
                                 " will assume a regular local file system file)" +
                                 "\nSEVERE:  " +
                                 "-Ooutput      writes the result of the execution to the given file/repository, " +
                                 "the order of these options are important (if no extension is provided, the program " +
                                 "will read the repository, if the extension is provided it will assume a regular local " +
                                 "file system file)" +
                                 "\nSEVERE:  -Ddirectory   the output directory, in which output will be saved with names" +
                                 " 'output1.csv', 'output2.csv', etc. Existing files will be overriden. If output files" +
                                 " are specified, then this param will be not used." +
                                 "\nSEVERE:  -Mname=value  sets the macro 'name' with the value 'value'" +
                                 "\nSEVERE:  -Ttempdir     temporary directory, to be deleted by the caller of the CmdLauncher'" +
                                 "\nSEVERE:  -Bbinary      path to a python binary to be used by default by 'Execute Python'" +
                                 "\nSEVERE:  -Acommand     command from the caller side, either 'read_resource', " +
                                 "'write_resource' or 'run_process'" +
                                 "\nSEVERE:  -Vversion     version of the caller Python library");
    }

    /**
     * Ignores only a trailing null: a container of size 3 whose last element is null gives 2;
     * nulls earlier in the container are still counted.
     */
    private int getRealResultSize(IOContainer results) {
        if (results.size() == 0) {
            return 0;
        }
        if (results.getElementAt(results.size() - 1) != null) {
            return results.size();
        }
        // the last element in the container may only be null
        return results.size() - 1;
    }

    /**
     * Only checks against -O outputs; in -D mode every result gets a generated name. With 2
     * outputs, 1 result only logs a warning, while 3 results throw.
     */
    private int getRealResultSizeAndCheckCmdParameters(IOContainer results) {
        int resultSize = getRealResultSize(results);
        if (!outputs.isEmpty()) {
            if (resultSize < outputs.size()) {
                LogService.getRoot().log(Level.WARNING,
                                         "Less result is generated (" + resultSize +
                                                 "), than the " + "number of specified outputs.");
            } else if (resultSize > outputs.size()) {
                throw new IllegalArgumentException("More result is generated (" + resultSize +
                                                           "), than the number of specified outputs. ");
            }
        }
        return resultSize;
    }

    /**
     * With -O the index picks the matching location; otherwise a file location is built in the
     * output directory, so index 0 under "/tmp/out/" gives "file:/tmp/out/output0".
     */
    private String getOutput(int index) {
        if (!outputs.isEmpty()) {
            return outputs.get(index);
        }
        return "file:" + outputDirectory + "output" + index;
    }

    private void serializeResults(final IOContainer results)
            throws IOException, RepositoryException, MalformedRepositoryLocationException {
        // Stores the count in the field so recordUsage can report it later.
        resultSize = getRealResultSizeAndCheckCmdParameters(results);

        LogService.getRoot().log(Level.FINEST, "Serializing " + resultSize + " IOObject.");

        // Null results inside the counted range are skipped with a log line, so later results keep
        // their own output index.
        for (int i = 0; i < resultSize; i++) {
            IOObject result = results.getElementAt(i);
            if (result != null) {
                LogService.getRoot().log(Level.FINEST, "Serializing result to '" + getOutput(i) + "'.");
                SerializationService.getIntance().serialize(result, getOutput(i));
            } else {
                LogService.getRoot().log(Level.FINEST, "No data delivered to output port " + i + ".");
            }
        }
    }

    /**
     * Loads the process, sets the macros and registers this launcher as breakpoint listener.
     *
     * @return
     * @throws XMLException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws MalformedRepositoryLocationException
     * @throws IOException
     */
    private Process loadProcess() throws XMLException, InstantiationException, IllegalAccessException,
            MalformedRepositoryLocationException, IOException {
        // Macros are added before the breakpoint listener is registered, and both happen before
        // the process runs.
        Process process = SerializationService.getIntance().loadProcess(repositoryLocation);
        for (Pair<String, String> macro : macros) {
            process.getContext().addMacro(macro);
        }

        process.addBreakpointListener(this);
        return process;
    }

    /**
     * Loads the inputs.
     *
     * @return
     * @throws RepositoryException
     * @throws IOException
     * @throws MalformedRepositoryLocationException
     */
    private IOContainer loadInputs() throws RepositoryException, IOException, MalformedRepositoryLocationException {
        // Deserializes each -I location in order, so the container order matches the command line.
        ArrayList<IOObject> inp = new ArrayList<>();
        for (String file : inputs) {
            inp.add(SerializationService.getIntance().deserialize(file));
        }
        return new IOContainer(inp);
    }

    /**
     * Runs the given operator with the given inputs.
     *
     * @param operator
     * @param inputs
     * @return
     * @throws OperatorException
     * @throws RepositoryException
     * @throws IOException
     */
    private IOContainer execute(final Operator operator, final IOContainer inputs)
            throws OperatorException, RepositoryException, IOException {
        // Delegates the run on the given inputs to a new ProcessExecutor and returns its result
        // container.
        ProcessExecutor executor = new ProcessExecutor();
        return executor.run(operator, inputs);
    }


    /**
     * Returns the first operator whose name matches exactly; no match is a parse-style
     * IllegalArgumentException.
     */
    private Operator getOperatorWithName(final Process process, final String operatorName) {
        for (Operator op : process.getAllOperators()) {
            if (operatorName.equals(op.getName())) {
                return op;
            }
        }
        throw new IllegalArgumentException("No operator with name '" + operatorName + "' found in the process.");
    }

    /**
     * Executes the process in repositoryLocation or the operator with name.
     *
     * @throws IOException
     * @throws XMLException
     * @throws InstantiationException
     * @throws OperatorException
     * @throws IllegalAccessException
     * @throws RepositoryException
     */
    private void execute()
            throws IOException, XMLException, InstantiationException, OperatorException, IllegalAccessException,
            RepositoryException {
        Operator operator;
        // With no -N, the whole process runs through its root operator; otherwise only the named
        // operator, taken from the loaded process.
        if (operators.isEmpty()) {
            operator = loadProcess().getRootOperator();
        } else {
            operator = getOperatorWithName(loadProcess(), operators.get(0));
        }

        // Inputs are loaded only after the process, so a bad process location fails before any
        // input is read.
        IOContainer results = execute(operator, loadInputs());

        serializeResults(results);

        LogService.getRoot().log(Level.INFO, "com.solrevex.SolreVexCommandLine.process_finished");
    }

    /**
     * A -P option means run a process; its absence means convert.
     */
    private boolean shouldExecuteProcess() {
        return repositoryLocation != null;
    }

    /**
     * Converts inputs to outputs.
     *
     * @throws RepositoryException
     * @throws IOException
     * @throws MalformedRepositoryLocationException
     */
    private void convert() throws RepositoryException, IOException, MalformedRepositoryLocationException {
        // Checking both sizes keeps the loop inside both lists; parseArguments already requires
        // them to be equal when no process is given.
        for (int i = 0; i < inputs.size() && i < outputs.size(); i++) {
            String in = inputs.get(i);
            String out = outputs.get(i);

            LogService.getRoot().info("Converting '" + in + "' to '" + out + "'...");

            // Each object is read from one location and written to the other with nothing done
            // between, so conversion is only a change of format or location.
            IOObject data = SerializationService.getIntance().deserialize(in);
            SerializationService.getIntance().serialize(data, out);

            LogService.getRoot().info("Converting '" + in + "' to '" + out + "' was successful.");
        }
    }

    /**
     * For a UserError, its details and, when known, the operator's name are appended to the
     * message; other throwables fall back to their message, or to toString when the message is
     * null.
     */
    private String getDetailedMessage(Throwable e) {
        if (e instanceof UserError) {
            UserError err = (UserError) e;

            if (err.getOperator() != null) {
                return err.getMessage() + err.getDetails() + "(In operator '" + err.getOperator().getName() + "'.)";
            } else {
                return err.getMessage() + err.getDetails();
            }
        } else if (e.getMessage() != null) {
            return e.getMessage();
        } else {
            return e.toString();
        }
    }

    /**
     * Verifies the jar.
     *
     * @throws GeneralSecurityException
     */
    private void verifyJar() throws GeneralSecurityException {
        // Checks both the platform class and this launcher class before any argument is read.
        try {
            JarVerifier.verify(SolreVex.class, ExtendedCmdLauncher.class);
        } catch (GeneralSecurityException e) {
            // The failure is printed as a SEVERE line, then rethrown so run still reports it with
            // the error and exit-code lines.
            System.out.println("SEVERE: Failed to verify SolreVex Studio installation: " + e.toString());
            throw e;
        }
    }

    /**
     * Parses the arguments and prints the usage if needed.
     *
     * @param argv
     */
    private void parseArgumentsAndPrintUsage(final String[] argv) {
        // A parse error prints the reason and the usage text, then propagates so run reports it
        // and ends with an error exit code.
        try {
            parseArguments(argv);
        } catch (IllegalArgumentException e) {
            System.out.println("SEVERE: Error while parsing command line arguments: '" + e.toString() + "'");
            printUsage();
            throw e;
        }
    }

    /**
     * Records the usage, creates a statistics with the following parameters:
     *
     * RUN_PROCESS:
     *  - repository: if the process comes from the Studio repository
     *  - local_file: if the process comes from the local file system
     *  - inputs: number of inputs
     *  - outputs: number of outputs
     *  - macros: number of passed macros
     *  - operator: whether an operator was run
     *  - exception: if there was an exception, its canonical class name
     *
     * READ_RESOURCE and other commands:
     *  - repository: how many input / output came from the local repository
     *  - local_file: how many input / output came from the local file system
     *  - exception: if there was an exception, its canonical class name
     *
     * @param exceptionClass
     *            if there was an exception
     */
    private void recordUsage(final String exceptionClass) {
        // Both counts stay 0 when nothing applies, for example a RUN_PROCESS without -P.
        int numOfRepositoryEntries = 0;
        int numOfLocalFiles = 0;

        // arguments may have failed to parse before the command type was set
        if (commandType == null) {
            // Nothing is recorded for a run whose command type was never parsed.
            return;
        }

        if (commandType == CommandType.RUN_PROCESS) {

            // The location prefix decides the source: a repository-prefixed process counts as one
            // repository entry, any other as one local file.
            if (repositoryLocation != null && repositoryLocation.startsWith(SerializationService.REPOSITORY_LOCATION_PREFIX)) {
                numOfRepositoryEntries = 1;
                numOfLocalFiles = 0;
            } else if (repositoryLocation != null) {
                numOfRepositoryEntries = 0;
                numOfLocalFiles = 1;
            }

            ActionStatisticsCollector.getInstance().log("python_solrevex", commandType.toString().toLowerCase(),
                    "repository=" + numOfRepositoryEntries + "|" +
                            "local_file=" + numOfLocalFiles + "|" +
                            "inputs=" + inputs.size() + "|" +
                            "outputs=" + resultSize + "|" +
                            "macros=" + macros.size() + "|" +
                            "operator=" + !operators.isEmpty() + "|" +
                            "exception=" + exceptionClass);
        } else {

            // READ_RESOURCE counts its inputs; every other non-run command counts its outputs
            // instead.
            if (commandType == CommandType.READ_RESOURCE) {
                for (String input : inputs) {
                    if (input.startsWith(SerializationService.REPOSITORY_LOCATION_PREFIX)) {
                        numOfRepositoryEntries++;
                    } else {
                        numOfLocalFiles++;
                    }
                }
            } else {
                for (String output : outputs) {
                    if (output.startsWith(SerializationService.REPOSITORY_LOCATION_PREFIX)) {
                        numOfRepositoryEntries++;
                    } else {
                        numOfLocalFiles++;
                    }
                }
            }

            ActionStatisticsCollector.getInstance().log("python_solrevex", commandType.toString().toLowerCase(),
                    "repository=" + numOfRepositoryEntries + "|" +
                            "local_file=" + numOfLocalFiles + "|" +
                            "exception=" + exceptionClass);
        }

    }

    @Override
    public void run(final String[] argv) {
        try {
            // Printed before verification and parsing, so the caller gets the version line even
            // when everything after it fails.
            System.out.println(SOLREVEX_VERSION_MSG + PluginInitPythonScripting.getVersion());

            verifyJar();
            parseArgumentsAndPrintUsage(argv);

            // Branches on whether a process location was parsed.
            if (shouldExecuteProcess()) {
                execute();
            } else {
                convert();
            }

        } catch (Throwable e) {
            // The first error line carries the class name and a detailed message, such as a
            // UserError's details and operator name.
            System.out.println(SOLREVEX_ERROR_MSG_FIRST_LINE + e.getClass().getCanonicalName() + ": " +
                                       getDetailedMessage(e));

            // Throwable sends each line of the trace through println(Object), so overriding only
            // this method puts the SOLREVEX_ERROR_MSG prefix on every trace line, including
            // nested causes. This lets the Python caller separate the trace from other stdout
            // output.
            e.printStackTrace(new PrintWriter(System.out) {
                @Override
                public void println(final Object x) {
                    System.out.println(SOLREVEX_ERROR_MSG + x);
                }
            });

            // The exit code goes to stdout, after the trace lines, in the same EXIT_CODE_MSG form
            // as on success.
            System.out.println(EXIT_CODE_MSG + getExitCode(e));

            // Records the exception class name in the usage statistics before quitting in error
            // mode.
            recordUsage(e.getClass().getCanonicalName());
            SolreVex.quit(ExitMode.ERROR);
        }

        System.out.println(EXIT_CODE_MSG + NORMAL_EXIT);

        // "None" marks a run that finished without an exception.
        recordUsage("None");
        SolreVex.quit(ExitMode.NORMAL);
    }

    /**
     * Get the appropriate exit code
     *
     * @param exception
     * @return the exit code
     */
    private int getExitCode(final Throwable exception) {
        // Only VersionMismatchException, thrown for a missing -V option, has its own code; every
        // other throwable gives UNCATEGORIZED_ERROR.
        if (exception instanceof VersionMismatchException) {
            return LIBRARY_VERSION_MISMATCH;
        } else {
            return UNCATEGORIZED_ERROR;
        }
    }


}
