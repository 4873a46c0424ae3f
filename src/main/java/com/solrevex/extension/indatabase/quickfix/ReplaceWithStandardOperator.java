package com.solrevex.extension.indatabase.quickfix;

import com.solrevex.extension.indatabase.OperatorMap;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.actions.Actions;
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

import javax.swing.SwingUtilities;

/**
 * Simple quickfix which replaces an in-database operator with the corresponding standard operator
 */
public class ReplaceWithStandardOperator extends AbstractQuickFix {

    /**
     * The operator to be swapped for its standard counterpart.
     */
    private Operator operator;

    public ReplaceWithStandardOperator(Operator op) {
        // The label shows the display name of the standard operator that is offered as the
        // replacement.
        super(5, false, "replace_indb_operator", getOfferedStandardOperatorName(op));
        operator = op;
    }

    /**
     * Returns the name of the Operator suggested to replace the given operator
     *
     * @param op the original operator
     * @return name of the substitute Operator
     */
    private static Object getOfferedStandardOperatorName(Operator op) {
        Class<? extends Operator> offered = OperatorMap.getStandardOperatorFor(op);

        // if there are multiple OperatorDescriptions matching this operator class, just take the first one
        OperatorDescription[] descriptions = OperatorService.getOperatorDescriptions(offered);
        // Falls back to the simple class name when no description is registered for the offered
        // class.
        return descriptions.length > 0 ? descriptions[0].getName() : offered.getSimpleName();
    }

    /**
     * Applies this quickfix to the given operator.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void apply() {
        // check if application of this quickfix is appropriate
        if (!OperatorMap.canConvertToStandard(operator)) {
            // This logs the problem and leaves the operator in place.
            operator.logError(I18N.getErrorMessage("process.error.replacequickfix.cant_apply_quickfix",
                    operator.getClass().getCanonicalName()));
            return;
        }

        // All changes to the process and the GUI happen later on the Swing event thread.
        SwingUtilities.invokeLater(() -> {
            ExecutionUnit process = operator.getExecutionUnit();
            // An operator that is not inside a process is left as it is.
            if (process != null) {
                // remove old operator
                operator.remove();

                // add new operator
                Class<? extends Operator> indbOpClass = OperatorMap.getStandardOperatorFor(operator);
                try {
                    // The new operator starts with default parameters and unconnected ports;
                    // nothing is copied from the old one except selection, position and
                    // annotations.
                    Operator indbOp = OperatorService.createOperator(indbOpClass);
                    process.addOperator(indbOp);

                    // transfer selection
                    // is the old operator in selection? then change the selection (i.e. remove old, add new)
                    ProcessRendererModel renderModel = SolreVexGUI.getMainFrame().getProcessPanel().getProcessRenderer().getModel();
                    // Both the renderer selection and the Actions selection list are updated, so
                    // neither keeps pointing at the removed operator.
                    if (renderModel.getSelectedOperators().contains(operator)) {
                        renderModel.removeOperatorFromSelection(operator);
                        renderModel.addOperatorToSelection(indbOp);
                        // this is necessary for refreshing the parameter panel
                        List<Operator> newOperatorList = new ArrayList<>();
                        newOperatorList.add(indbOp);
                        SolreVexGUI.getMainFrame().getPropertyPanel().setSelection(newOperatorList);
                    }
                    // the selection list of the Actions class has to be adapted as well
                    Actions actions = SolreVexGUI.getMainFrame().getActions();
                    if (actions.getSelectedOperators().contains(operator)) {
                        actions.getSelectedOperators().remove(operator);
                        actions.getSelectedOperators().add(indbOp);
                    }

                    // transfer Rects (location & size for visual rendering)
                    renderModel.setOperatorRect(indbOp, renderModel.getOperatorRect(operator));

                    // transfer annotations
                    if (renderModel.getOperatorAnnotations(operator) != null) {

                        // The list is copied first, so the loop does not iterate a collection that
                        // is being modified.
                        List<com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotation> originalAnnotations =
                                new ArrayList<>(renderModel.getOperatorAnnotations(operator).getAnnotationsDrawOrder());
                        for (com.solrevex.gui.flow.processrendering.annotations.model.WorkflowAnnotation annotation : originalAnnotations) {
                            if (annotation instanceof com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation) {
                                // re-attach and re-add annotation
                                ((com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation) annotation).setAttachedTo(indbOp);
                                renderModel.addOperatorAnnotation(
                                        (com.solrevex.gui.flow.processrendering.annotations.model.OperatorAnnotation)annotation);
                            }
                        }
                    }
                } catch (OperatorCreationException e) {
                    // Creation failure is only logged.
                    operator.logError(e.toString());
                }
            }
        });
    }
}
