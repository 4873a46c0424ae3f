// Stand-in for the SolreVex Studio core: the default output port list.
package com.solrevex.operator.ports.impl;

import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;

public class OutputPortsImpl extends OutputPorts {

	public OutputPortsImpl(PortOwner owner) {
		super(owner);
	}
}
