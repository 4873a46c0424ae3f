// Stand-in for the SolreVex Studio core: a note drawn in the process view.
package com.solrevex.gui.flow.processrendering.annotations.model;

public abstract class WorkflowAnnotation {
}
