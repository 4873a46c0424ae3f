/*
 * Defines the five parameters that choose a Python environment, and turns their values, or the
 * values kept by an EnvironmentReference, into the path of a Python binary. getParameterTypes adds
 * conditions so that the package manager depends on use_default_python being false, and each
 * environment field also depends on its own manager. getPythonBinarySupplier reads these values
 * only when the binary is asked for, and findBinary resolves conda, virtualenvwrapper or a given
 * path. getScriptRunner can first check that the binary is executable, then wraps the supplier in
 * a PythonScriptRunner whose working directory falls back to the folder of the stored process.
 */
package com.solrevex.extension.pythonscripting.operator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.solrevex.extension.pythonscripting.PluginInitPythonScripting;
import com.solrevex.extension.pythonscripting.model.EnvironmentReference;
import com.solrevex.extension.pythonscripting.operator.scripting.ScriptRunner;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonBinarySupplier;
import com.solrevex.extension.pythonscripting.operator.scripting.python.PythonScriptRunner;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;

/**
 * The Python environment of an operator or a model: the default Python, a conda environment, a virtualenvwrapper
 * environment or a given Python binary.
 */
public final class EnvironmentTools {

	public static final String PARAMETER_USE_DEFAULT_PYTHON = "use_default_python";
	public static final String PARAMETER_PACKAGE_MANAGER = "package_manager";
	public static final String PARAMETER_CONDA_ENVIRONMENT = "conda_environment";
	public static final String PARAMETER_VENVW_ENVIRONMENT = "venvw_environment";
	public static final String PARAMETER_PYTHON_BINARY = "python_binary";

	public static final String PACKAGE_MANAGER_CONDA = "conda (anaconda)";
	public static final String PACKAGE_MANAGER_VENVW = "virtualenvwrapper";
	public static final String PACKAGE_MANAGER_BINARY = "specific python binaries";
	/**
	 * The order is the category order; the default index 0 makes conda the default manager.
	 */
	private static final String[] PACKAGE_MANAGERS = {PACKAGE_MANAGER_CONDA, PACKAGE_MANAGER_VENVW, PACKAGE_MANAGER_BINARY};

	/** The keys of the environment parameters. */
	public static final Set<String> ENV_MGMT_PARAMETERS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
			PARAMETER_USE_DEFAULT_PYTHON, PARAMETER_PACKAGE_MANAGER, PARAMETER_CONDA_ENVIRONMENT,
			PARAMETER_VENVW_ENVIRONMENT, PARAMETER_PYTHON_BINARY)));

	private EnvironmentTools() {}

	/**
	 * The conditions are bound to the given operator, so they test that operator's own parameter
	 * values.
	 */
	public static List<ParameterType> getParameterTypes(Operator operator) {
		List<ParameterType> types = new ArrayList<>();
		types.add(new ParameterTypeBoolean(PARAMETER_USE_DEFAULT_PYTHON, "Use the Python set in the settings.", true));
		ParameterType manager = new ParameterTypeCategory(PARAMETER_PACKAGE_MANAGER,
				"The package manager of the Python environment.", PACKAGE_MANAGERS, 0);
		manager.registerDependencyCondition(new BooleanParameterCondition(operator, PARAMETER_USE_DEFAULT_PYTHON, true, false));
		types.add(manager);
		types.add(environmentType(operator, PARAMETER_CONDA_ENVIRONMENT, "The name of the conda environment.", PACKAGE_MANAGER_CONDA));
		types.add(environmentType(operator, PARAMETER_VENVW_ENVIRONMENT, "The name of the virtualenvwrapper environment.", PACKAGE_MANAGER_VENVW));
		types.add(environmentType(operator, PARAMETER_PYTHON_BINARY, "The path of the Python binary.", PACKAGE_MANAGER_BINARY));
		return types;
	}

	private static ParameterType environmentType(Operator operator, String key, String description, String manager) {
		// Optional, so an unset name reaches the supplier either as an UndefinedParameterError,
		// which becomes environment_not_set, or as null or blank text, which findBinary rejects
		// with the same error.
		ParameterType type = new ParameterTypeString(key, description, true);
		type.registerDependencyCondition(new BooleanParameterCondition(operator, PARAMETER_USE_DEFAULT_PYTHON, true, false));
		type.registerDependencyCondition(new EqualStringCondition(operator, PARAMETER_PACKAGE_MANAGER, true, manager));
		return type;
	}

	/**
	 * Checks that the operator's Python binary exists.
	 *
	 * @throws UserError
	 * 		naming the missing environment or binary
	 */
	public static void checkPythonEnvironment(Operator operator) throws UserError {
		// Resolving can itself throw UserError, for example for an unknown conda environment; for
		// a given binary path this check is the only existence test.
		Path binary = getPythonBinarySupplier(operator).getPythonBinary();
		if (!Files.isExecutable(binary)) {
			throw new UserError(operator, "python_scripting.python_not_found", binary);
		}
	}

	public static PythonBinarySupplier getPythonBinarySupplier(Operator operator) {
		// Nothing is read until getPythonBinary is called, and each call reads the parameters
		// again, so later changes to them take effect.
		return () -> {
			try {
				if (operator.getParameterAsBoolean(PARAMETER_USE_DEFAULT_PYTHON)) {
					return PluginInitPythonScripting.getDefaultPythonBinary();
				}
				String manager = operator.getParameterAsString(PARAMETER_PACKAGE_MANAGER);
				// The chosen manager selects the field to read, e.g. "virtualenvwrapper" reads
				// venvw_environment.
				return findBinary(operator, manager, operator.getParameterAsString(environmentKey(manager)));
			} catch (UndefinedParameterError e) {
				throw new UserError(operator, "python_scripting.environment_not_set");
			}
		};
	}

	public static PythonBinarySupplier getPythonBinarySupplier(EnvironmentReference reference) {
		// Resolves each time it is called, from the reference's stored values; the reference's
		// operator or dummy is only used to report errors.
		return () -> reference.isDefaultPython() ? PluginInitPythonScripting.getDefaultPythonBinary()
				: findBinary(reference.getOperatorOrDummy(), reference.getPackageManager(), reference.getEnvironment());
	}

	/** The key of the parameter naming the environment of a package manager. */
	static String environmentKey(String manager) {
		// Any other manager, including null or unknown text, maps to python_binary.
		if (PACKAGE_MANAGER_CONDA.equals(manager)) {
			return PARAMETER_CONDA_ENVIRONMENT;
		}
		return PACKAGE_MANAGER_VENVW.equals(manager) ? PARAMETER_VENVW_ENVIRONMENT : PARAMETER_PYTHON_BINARY;
	}

	private static Path findBinary(Operator operator, String manager, String environment) throws UserError {
		if (environment == null || environment.trim().isEmpty()) {
			throw new UserError(operator, "python_scripting.environment_not_set");
		}
		// Trimmed so that stray spaces around the name don't end up in the path.
		environment = environment.trim();
		if (PACKAGE_MANAGER_CONDA.equals(manager)) {
			// Roots are tried in order and the first executable match wins; e.g. "ml" under
			// ~/miniconda3 gives ~/miniconda3/envs/ml/bin/python.
			for (Path root : condaRoots()) {
				Path binary = root.resolve("envs").resolve(environment).resolve("bin").resolve("python");
				// "base" is the root's own Python, not an envs subfolder.
				if ("base".equals(environment)) {
					binary = root.resolve("bin").resolve("python");
				}
				if (Files.isExecutable(binary)) {
					return binary;
				}
			}
			// Reached only when no root held an executable binary.
			throw new UserError(operator, "python_scripting.conda_environment_not_found", environment);
		} else if (PACKAGE_MANAGER_VENVW.equals(manager)) {
			String workon = System.getenv("WORKON_HOME");
			// WORKON_HOME, when set, replaces the default ~/.virtualenvs.
			Path home = workon != null ? Paths.get(workon) : Paths.get(System.getProperty("user.home"), ".virtualenvs");
			Path binary = home.resolve(environment).resolve("bin").resolve("python");
			if (!Files.isExecutable(binary)) {
				throw new UserError(operator, "python_scripting.venvw_environment_not_found", environment, home);
			}
			return binary;
		}
		// For the binary manager, and for any unknown manager, the text is used as a path without
		// checking it; the getScriptRunner checks test it unless they are skipped.
		return Paths.get(environment);
	}

	/** Where conda installations are looked for: the conda in use, then the usual install folders. */
	private static List<Path> condaRoots() {
		// Roots may not exist; findBinary's executable test filters them out.
		List<Path> roots = new ArrayList<>();
		String exe = System.getenv("CONDA_EXE");
		if (exe != null) {
			// CONDA_EXE points at the conda program inside the installation's bin folder, so its
			// grandparent is the root, e.g. /opt/conda/bin/conda gives /opt/conda; it is added
			// first so the conda in use wins.
			roots.add(Paths.get(exe).getParent().getParent());
		}
		for (String name : new String[]{"anaconda3", "miniconda3", "miniforge3"}) {
			roots.add(Paths.get(System.getProperty("user.home"), name));
		}
		return roots;
	}

	/** The folder of the operator's process where it is stored in a local repository, else null. */
	public static Path lookupProcessDir(Operator operator) {
		// Null when there is no operator, or the operator belongs to no process.
		if (operator == null || operator.getProcess() == null) {
			return null;
		}
		RepositoryLocation location = operator.getProcess().getRepositoryLocation();
		// A process without a repository location or repository name has no local folder.
		if (location == null || location.getRepositoryName() == null) {
			return null;
		}
		// Builds <repositories folder>/<repository>/<path> and takes its parent, i.e. the folder
		// that contains the process entry.
		File folder = new File(new File(RepositoryManager.getRepositoriesFolder(), location.getRepositoryName()),
				location.getPath()).getParentFile();
		// Null as well when that folder does not exist on disk.
		return folder != null && folder.isDirectory() ? folder.toPath() : null;
	}

	/**
	 * A runner of the script with the operator's Python environment.
	 *
	 * @param workingDirectory
	 * 		the folder the script runs in; null for the folder of the operator's process
	 * @param skipEnvironmentCheck
	 * 		false to check the environment first
	 */
	public static ScriptRunner getScriptRunner(Operator operator, String script, Path workingDirectory,
			boolean skipEnvironmentCheck) throws UserError {
		// When the check runs, a missing or non-executable binary throws before any runner is
		// built.
		if (!skipEnvironmentCheck) {
			checkPythonEnvironment(operator);
		}
		return runner(script, operator, getPythonBinarySupplier(operator), workingDirectory);
	}

	/** As above, with the environment that a model keeps. */
	public static ScriptRunner getScriptRunner(Operator operator, EnvironmentReference reference, String script,
			Path workingDirectory, boolean skipEnvironmentCheck) throws UserError {
		PythonBinarySupplier supplier = getPythonBinarySupplier(reference);
		// A binary that cannot be resolved already throws UserError from getPythonBinary; only a
		// resolved but non-executable path reaches the error below.
		if (!skipEnvironmentCheck && !Files.isExecutable(supplier.getPythonBinary())) {
			throw new UserError(operator, "python_scripting.python_not_found", supplier.getPythonBinary());
		}
		return runner(script, operator, supplier, workingDirectory);
	}

	private static ScriptRunner runner(String script, Operator operator, PythonBinarySupplier supplier, Path workingDirectory) {
		PythonScriptRunner runner = new PythonScriptRunner(script, operator, supplier);
		// Stays null when no folder was given and the process is not stored in a local repository.
		runner.setWorkingDirectory(workingDirectory != null ? workingDirectory : lookupProcessDir(operator));
		return runner;
	}
}
