// Stand-in for the SolreVex Studio core: the default input port list.
package com.solrevex.operator.ports.impl;

import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.PortOwner;

public class InputPortsImpl extends InputPorts {

	public InputPortsImpl(PortOwner owner) {
		super(owner);
	}
}
