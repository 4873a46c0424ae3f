/*
 * Gives operators that must sit inside a parent Nest two shared behaviours: checking that
 * placement and reaching the database provider through that nest. Every implementor is cast to
 * Operator, so it must also be one. When no parent nest is found, the placement check either
 * replaces the operator with a standard counterpart or flags a setup error that offers to remove
 * it.
 */
package com.solrevex.extension.indatabase.operator;

import com.solrevex.extension.indatabase.OperatorMap;
import com.solrevex.extension.indatabase.exceptions.NestNotFoundException;
import com.solrevex.extension.indatabase.exceptions.UserOrSetupError;
import com.solrevex.extension.indatabase.provider.DatabaseProvider;
import com.solrevex.extension.indatabase.quickfix.ReplaceWithStandardOperator;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.quickfix.AbstractQuickFix;
import com.solrevex.operator.ports.quickfix.QuickFix;
import com.solrevex.tools.I18N;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public interface NestedOperator {

  default List<QuickFix> checkIsInIndatabaseNest(boolean applyAutoFixes) {
    List<QuickFix> autoFixes = new ArrayList<>();
    Operator op = (Operator) this;
    try {
      Nest.findParentNest(op);
    } catch (NestNotFoundException e) {
      // With a standard counterpart, the fix is applied at once when applyAutoFixes is true and
      // the returned list stays empty; otherwise the fix is returned for the caller to apply.
      if (OperatorMap.canConvertToStandard(op)) {
        QuickFix fix = new ReplaceWithStandardOperator(op);
        if (applyAutoFixes) {
          fix.apply();
        } else {
          autoFixes.add(fix);
        }
      } else {
        // Without a counterpart, nothing is returned; the removal fix is only offered through the
        // setup error added below.
        List<QuickFix> quickFixes = new ArrayList<>();
        Operator opToRemove = op;
        quickFixes.add(new AbstractQuickFix(5, true, "remove_indb_operator", op.getName()) {

          @Override
          public void apply() {
            String title = I18N.getMessage(I18N.getErrorBundle(), "metadata.quickfix.remove_operator.question.title");
            String message = I18N.getMessage(I18N.getErrorBundle(), "metadata.quickfix.remove_operator.question.message", op.getName());
            // Removal needs confirmation in a Swing yes/no dialog, so answering No or closing the
            // dialog leaves the operator in place.
            int answer = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
              opToRemove.remove();
            }
          }
        });

        op.addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, op.getPortOwner(), quickFixes, "indb_operator_outside_nest", op.getOperatorClassName()));
      }
    }

    return autoFixes;
  }

  default DatabaseProvider getProvider() throws NestNotFoundException, UserOrSetupError {
    try {
      // The provider lookup can fail two ways: a missing nest propagates as NestNotFoundException,
      // and an uninitialised provider becomes a UserOrSetupError.
      return Nest.findParentNest((Operator) this).getProvider();
    } catch (Nest.DatabaseProviderNotInitialized e) {
      throw e.throwUserOrSetupError();
    }
  }
}
