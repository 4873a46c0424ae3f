// Stand-in for the SolreVex Studio core: makes the action an extension offers for the data at a port.
package com.solrevex.gui.processeditor;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.Port;

public interface OperatorPortActionProducer {

	boolean accepts(Class<? extends IOObject> ioObject);

	ResourceAction createAction(Port port);
}
