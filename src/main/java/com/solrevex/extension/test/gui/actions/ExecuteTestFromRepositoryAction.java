/*
 * Repository tree action that opens the process test view and tests the selected entry in the
 * background. The entry is expanded by ProcessTestCollectorImpl into a list of process entries,
 * and the progress total is set to that list's size. A listener registered on the shared
 * ProcessTestExecutor singleton advances progress on each success or failure. The finally block
 * completes progress and removes the listener, so the shared executor keeps no listener from a
 * finished run.
 */
package com.solrevex.extension.test.gui.actions;

import com.solrevex.extension.test.tools.testing.ProcessTestCollectorImpl;
import com.solrevex.extension.test.tools.testing.ProcessTestExecutor;
import com.solrevex.extension.test.tools.testing.ProcessTestExecutorListener;
import com.solrevex.gui.tools.DockingTools;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.gui.RepositoryTree;
import com.solrevex.repository.gui.actions.AbstractRepositoryAction;
import com.solrevex.tools.XMLException;
import com.vlsolutions.swing.docking.RelativeDockablePosition;

import java.io.IOException;
import java.util.List;

/**
 * Action to trigger test execution from the Repository.
 */
public class ExecuteTestFromRepositoryAction extends AbstractRepositoryAction<Entry> {

    private static final long serialVersionUID = -216536791894327101L;

    public ExecuteTestFromRepositoryAction(RepositoryTree tree) {
        super(tree, Entry.class, false, "test.execute-test-from-repository");
    }

    @Override
    public void actionPerformed(final Entry data) {
        // The dockable opens on the calling thread before the background work starts.
        DockingTools.openDockable("process_test_view", null, RelativeDockablePosition.BOTTOM_CENTER);

        final ProgressThread processTestThread = new ProgressThread("test.running") {

            @Override
            public void run() {
                ProcessTestExecutorListener progressListener = new ProcessTestExecutorListener() {

                    // Success and failure both increment this counter, so with 4 entries, 3
                    // passing and 1 failing, progress ends at 4 of 4.
                    private int testsDone = 0;

                    @Override
                    public void success(ProcessEntry entry) {
                        getProgressListener().setCompleted(++testsDone);
                    }

                    @Override
                    public void failure(ProcessEntry entry, Throwable e) {
                        getProgressListener().setCompleted(++testsDone);
                    }
                };
                try {
                    List<ProcessEntry> processEntryList = ProcessTestCollectorImpl.fromEntry(data).toList();

                    // The total is set before execute, so each setCompleted call counts against
                    // the full number of collected entries.
                    getProgressListener().setTotal(processEntryList.size());

                    ProcessTestExecutor.INSTANCE.registerListener(progressListener);
                    ProcessTestExecutor.INSTANCE.execute(processEntryList);

                } catch (RepositoryException | IOException | XMLException e) {
                    SwingTools.showSimpleErrorMessage("test.execute-error", e, true);
                } finally {
                    getProgressListener().complete();
                    ProcessTestExecutor.INSTANCE.removeListener(progressListener);
                }
            }
        };
        processTestThread.start();

    }
}
