/*
 * Quick fix that turns an in-database operator back into the standard operator OperatorMap pairs
 * it with. apply removes the old operator, adds a fresh instance of the counterpart to the same
 * execution unit, and moves selection, position and operator annotations over to it. No parameters
 * or port connections are carried over, so these must be set again by the user.
 */
package com.solrevex.extension.indatabase.quickfix;

import com.solrevex.extension.indatabase.OperatorMap;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.Actions;
import com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation;
import com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotation;
import com.solrevex.gui.flow.processrendering.model.ProcessRendererModel;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.tools.I18N;
import com.solrevex.tools.OperatorService;

import java.util.ArrayList;
import java.util.List;

public class ReplaceWithStandardOperator extends AbstractQuickFix {
	private Operator operator;

	public ReplaceWithStandardOperator(Operator op) {
		super(5, false, "replace_indb_operator", new Object[]{getOfferedStandardOperatorName(op)});
		this.operator = op;
	}

	/**
	 * The quick-fix label uses the first registered description's name, or the class's simple name
	 * when there is none.
	 */
	private static Object getOfferedStandardOperatorName(Operator op) {
		Class<? extends Operator> offered = OperatorMap.getStandardOperatorFor(op);
		OperatorDescription[] descriptions = OperatorService.getOperatorDescriptions(offered);
		return descriptions.length > 0 ? descriptions[0].getName() : offered.getSimpleName();
	}

	public void apply() {
		// Unconvertible operators are left in place with only an error logged.
		if (!OperatorMap.canConvertToStandard(operator)) {
			this.operator.logError(I18N.getErrorMessage("process.error.replacequickfix.cant_apply_quickfix", new Object[]{this.operator.getClass().getCanonicalName()}));
			return;
		}

		ExecutionUnit process = this.operator.getExecutionUnit();
		// An operator outside any execution unit is left as it is, with nothing logged.
		if (process != null) {
			this.operator.remove();
			// The counterpart is looked up after removal, from the same operator object.
			Class<? extends Operator> indbOpClass = OperatorMap.getStandardOperatorFor(this.operator);

			try {
				// If creation throws, the old operator has already been removed and the error is
				// only logged on it.
				Operator indbOp = OperatorService.createOperator(indbOpClass);
				process.addOperator(indbOp);
				ProcessRendererModel renderModel = SolreVexGUI.getMainFrame().getProcessPanel().getProcessRenderer().getModel();
				// Selection moves in the renderer, the property panel and the actions only where
				// the old operator was selected.
				if (renderModel.getSelectedOperators().contains(this.operator)) {
					renderModel.removeOperatorFromSelection(this.operator);
					renderModel.addOperatorToSelection(indbOp);
					List<Operator> newOperatorList = new ArrayList<>();
					newOperatorList.add(indbOp);
					SolreVexGUI.getMainFrame().getPropertyPanel().setSelection(newOperatorList);
				}
				Actions actions = SolreVexGUI.getMainFrame().getActions();
				if (actions.getSelectedOperators().contains(this.operator)) {
					actions.getSelectedOperators().remove(this.operator);
					actions.getSelectedOperators().add(indbOp);
				}
				renderModel.setOperatorRect(indbOp, renderModel.getOperatorRect(this.operator));
				if (null != renderModel.getOperatorAnnotations(this.operator)) {
					// Annotations are iterated from a copy so that re-attaching them to the new
					// operator does not alter the list inside the loop.
					List<WorkflowAnnotation> originalAnnotations = new ArrayList<>(renderModel.getOperatorAnnotations(this.operator).getAnnotationsDrawOrder());
					for (WorkflowAnnotation annotation : originalAnnotations) {
						if (annotation instanceof OperatorAnnotation) {
							((OperatorAnnotation) annotation).setAttachedTo(indbOp);
							renderModel.addOperatorAnnotation((OperatorAnnotation) annotation);
						}
					}
				}
			} catch (OperatorCreationException e) {
				this.operator.logError(e.toString());
			}
		}

	}
}
