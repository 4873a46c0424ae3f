/*
 * Helpers for custom operators: mapping type labels to an enum, turning a repository path into a
 * flat object name, building a retrieve operator for that name, and laying out a process in the
 * GUI. createCustomRetrieve relies on makeRelative to form the object name, and
 * arrangeProcessLayout relies on addSubprocesses to gather the execution units below the given
 * operator before auto-arranging them.
 */
package com.solrevex.extension.processdefined.util;

import com.solrevex.extension.processdefined.operator.access.CustomRetrieve;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.flow.ProcessPanel;
import com.solrevex.gui.flow.processrendering.view.ProcessRendererController;
import com.solrevex.gui.flow.processrendering.view.ProcessRendererView;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.io.RepositorySource;
import com.solrevex.tools.OperatorService;

import java.util.ArrayList;
import java.util.List;

public class CustomModuleUtils {

	public enum CustomOperatorType {

		STANDARD("standard"),
		USE_CASE_MODULE("use case module");

		private final String text;

		CustomOperatorType(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}

		/**
		 * Matches the exact, case-sensitive label returned by toString, e.g. "use case module"
		 * gives USE_CASE_MODULE; any other text, including null, throws IllegalArgumentException.
		 */
		public static CustomOperatorType get(String text) {
			for (CustomOperatorType type : CustomOperatorType.values()) {
				if (type.toString().equals(text)) {
					return type;
				}
			}
			throw new IllegalArgumentException("There is no CustomOperatorType for the provided text: " + text);
		}
	}

	/**
	 * Strips every leading slash, then replaces each remaining slash and space with an underscore,
	 * e.g. "//Local Repo/data/my set" becomes "Local_Repo_data_my_set"; an empty string comes back
	 * empty.
	 */
	public static String makeRelative(String repositoryLocation) {
		while (repositoryLocation.startsWith("/")) {
			repositoryLocation = repositoryLocation.substring(1);
		}
		repositoryLocation = repositoryLocation.replaceAll("/", "_");
		repositoryLocation = repositoryLocation.replaceAll(" ", "_");
		return repositoryLocation;
	}

	public static RepositorySource createCustomRetrieve(String dataSetLocation, String extensionName) throws OperatorCreationException {
		CustomRetrieve operator = OperatorService.createOperator(CustomRetrieve.class);
		operator.setParameter("object_name", makeRelative(dataSetLocation));
		operator.setParameter("extension_name", extensionName);
		return operator;
	}

	public static void arrangeProcessLayout(Operator operator) {
		// Without a main frame there is no renderer to arrange, so the method does nothing.
		if (SolreVexGUI.getMainFrame() == null) {
			return;
		}
		ProcessPanel processPanel = SolreVexGUI.getMainFrame().getProcessPanel();
		ProcessRendererView view = processPanel.getProcessRenderer();
		// A new controller over the current renderer view and its model first fits the view and
		// then auto-arranges the collected subprocesses.
		ProcessRendererController controller = new ProcessRendererController(view, view.getModel());
		controller.autoFit();
		List<ExecutionUnit> allSubprocesses = new ArrayList<>();
		addSubprocesses(allSubprocesses, operator);
		controller.autoArrange(allSubprocesses);
	}

	/**
	 * Recursively collects all subprocesses of the given operator chain and of its inner operator chains.
	 *
	 * @param allSubprocesses the list to add found subprocesses to
	 * @param operator        the root operator where to start from
	 */
	public static void addSubprocesses(List<ExecutionUnit> allSubprocesses, Operator operator) {
		if (operator instanceof OperatorChain) {
			OperatorChain operatorChain = (OperatorChain) operator;
			for (int i = 0; i < operatorChain.getNumberOfSubprocesses(); i++) {
				ExecutionUnit subprocess = operatorChain.getSubprocess(i);
				// The contains check keeps each execution unit once if it is reached again; it is
				// a linear scan of the list for every unit.
				if (!allSubprocesses.contains(subprocess)) {
					allSubprocesses.add(subprocess);
				}
			}
			// Recursion stops at operators that are not chains, which add nothing.
			for (Operator innerOperator : operatorChain.getAllInnerOperators()) {
				addSubprocesses(allSubprocesses, innerOperator);
			}
		}
	}
}
