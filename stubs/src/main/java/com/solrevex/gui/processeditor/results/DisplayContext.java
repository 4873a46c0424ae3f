// Stand-in for the SolreVex Studio core: the context of work done for display (in the calling thread).
package com.solrevex.gui.processeditor.results;

import com.solrevex.belt.execution.SequentialContext;

public class DisplayContext extends SequentialContext {
}
