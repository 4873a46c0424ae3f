// Stand-in for the SolreVex Studio core: port pairs that only hand their objects through (to order operators).
package com.solrevex.operator.ports;

public class DummyPortPairExtender extends PortPairExtender {

	public DummyPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		super(name, inPorts, outPorts);
	}
}
