/*
 * Menu action that, once the user confirms, runs the current process and stores each of its
 * outputs as an expected result beside the process in the repository. A one-shot ProcessListener
 * on the root operator waits for the run to end, removes itself, and passes the inner sinks of the
 * first subprocess to storeExpectedResults. That method first deletes old expected results and
 * then stores one entry per connected port. Afterwards it lists, in one message, the ports whose
 * objects RapidAssert cannot compare.
 */
package com.solrevex.extension.test.gui.actions;

import com.solrevex.ProcessListener;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.test_utils.RapidAssert;
import com.solrevex.test_utils.Util;
import com.solrevex.tools.LogService;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JOptionPane;

/**
 * 
 * Action for storing all output of the current process as expected results.
 *
 */
public class StoreExpectedResultsAction extends ResourceAction {

    private static final long serialVersionUID = 7725678842571225371L;
    /**
     * The main frame whose process results are stored.
     */
    private final MainFrame mainFrame;

    public StoreExpectedResultsAction(MainFrame mainFrame) {
        super("test.store-expected");
        this.mainFrame = mainFrame;
        setCondition(6, -1);
        setCondition(9, -1);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Nothing runs unless the user answers yes.
        int returnOption = SwingTools.showConfirmDialog("test-really-store-as-results", JOptionPane.YES_NO_OPTION);

        if (returnOption == JOptionPane.YES_OPTION) {
            // The listener is attached before runProcess, so the end of this run is observed.
            mainFrame.getProcess().getRootOperator().addProcessListener(new ProcessListener() {

                @Override
                public void processStarts(com.solrevex.Process process) {
                }

                @Override
                public void processStartedOperator(com.solrevex.Process process, Operator operator) {
                }

                @Override
                public void processFinishedOperator(com.solrevex.Process process, Operator operator) {
                }

                @Override
                public void processEnded(com.solrevex.Process process) {
                    // Removing itself first makes the listener fire once, so later runs of the
                    // process store nothing.
                    process.getRootOperator().removeProcessListener(this);
                    // Only the inner sinks of subprocess 0 are read.
                    storeExpectedResults(process, process.getRootOperator().getSubprocess(0).getInnerSinks());
                }
            });
            mainFrame.runProcess();
        }
    }


    private void storeExpectedResults(com.solrevex.Process process, final InputPorts ports) {
        try {
            // If old results cannot be removed, the failure is logged and shown, but storing the
            // new results still goes ahead.
            Util.removeExpectedResults(process);
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Can not remove old results", e);
            SwingTools.showSimpleErrorMessage("test-removing-failed", e);
        }

        // Maps a port index to the class of an object that cannot be compared; HashMap leaves the
        // order of the reported ports unspecified.
        final Map<Integer, Class<?>> notComparable = new HashMap<>();
        // Each port is handled in its own try block, so one failed store does not stop the rest;
        // with 3 connected ports, indices 0, 1 and 2 are stored.
        for (int i = 0; i < ports.getNumberOfConnectedPorts(); i++) {
            final InputPort port = ports.getPortByIndex(i);
            try {
                IOObject result = port.getData(IOObject.class);
                storeExpectedResult(process, result, i);

                // Comparability is checked after storing, so a result that cannot be compared is
                // still stored and only reported.
                if (!RapidAssert.comparable(result)) {
                    notComparable.put(i, result.getClass());
                }

            } catch (Exception e) {
                LogService.getRoot().log(Level.WARNING, "The process finished successfully, but there was a failure while storing the expected result", e);
                SwingTools.showSimpleErrorMessage("test-storing-failed", e);
            }
        }

        if (!notComparable.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            // Each port becomes one HTML paragraph in the long message.
            for (int port : notComparable.keySet()) {
				builder.append("<p>Can not compare port number ");
				builder.append(port);
				builder.append(" which delivers an object of the class ");
				builder.append(notComparable.get(port));
				builder.append("</p>");
			}
			SwingTools.showLongMessage("storing-successful-but-not-comparable-ports", builder.toString());
        }
    }

    /**
     * Builds the entry name from the process name and port index, so for a process named churn,
     * port 1 becomes churn-expected-port-1, placed in the folder that contains the process.
     */
    private void storeExpectedResult(com.solrevex.Process process, IOObject ioobject, int portIndex) throws RepositoryException, UserError, MalformedRepositoryLocationException {
        String name = process.getRepositoryLocation().getName() + "-expected-port-" + portIndex;

        final Folder folder = process.getRepositoryLocation().locateEntry().getContainingFolder();
        final String locationStr = folder.getLocation().getAbsoluteLocation() + '/' + name;
        final RepositoryLocation location = process.resolveRepositoryLocation(locationStr);

        // The store goes through the RepositoryManager for the folder's accessor, with the root
        // operator passed along; the folder is then refreshed.
        RepositoryManager.getInstance(folder.getLocation().getAccessor()).store(ioobject, location, process.getRootOperator());

        folder.refresh();
    }

}
