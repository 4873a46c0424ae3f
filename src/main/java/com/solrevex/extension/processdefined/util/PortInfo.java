/*
 * Describes a port for documentation by a fully qualified IO object class name and a text.
 * createPortInfos scans a port collection and adds one entry and one generated name for each
 * connected port. It takes the type from the port's metadata.
 */
package com.solrevex.extension.processdefined.util;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.OperatorService;

import java.util.List;

public class PortInfo {

	private String rawPortType;
	private String description;

	public PortInfo(String rawPortType, String description) {
		this.rawPortType = rawPortType;
		this.description = description;
	}

	public String getRawPortType() {
		return rawPortType;
	}

	/**
	 * Returns the part after the last dot, e.g. "a.b.Data" gives "Data"; a name without a dot is
	 * returned whole.
	 */
	public String getPortType() {
		return rawPortType.substring(rawPortType.lastIndexOf('.') + 1);
	}

	public void setPortType(String portType) {
		// A type name the service cannot resolve falls back to the generic IOObject class.
		Class<? extends IOObject> ioObjectClass = OperatorService.getIOObjectClass(portType);
		if (ioObjectClass == null) {
			ioObjectClass = IOObject.class;
		}
		this.rawPortType = ioObjectClass.getName();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public static void createPortInfos(Ports<?> ports, List<PortInfo> portInfos, List<String> portNames) {
		// With OutputPorts the entries are labelled as inputs, and with any other ports as
		// results.
		boolean isInput = ports instanceof OutputPorts;
		// Numbering counts only connected ports, so with the first and third ports connected the
		// names are "input 1" and "input 2".
		int index = 1;
		for (Port<?, ?> port : ports.getAllPorts()) {
			if (port.isConnected()) {
				PortInfo portInfo = new PortInfo(getFromMD(port), isInput ? "An input port" : "A result port");
				portInfos.add(portInfo);
				portNames.add((isInput ? "input" : "result") + " " + index);
				index++;
			}
		}
	}

	private static String getFromMD(Port<?, ?> port) {
		MetaData metaData = port.getMetaData();
		if (metaData != null) {
			Class<? extends IOObject> objectClass = metaData.getObjectClass();
			return objectClass.getName();
		}
		// A port without metadata is documented with the generic IOObject type.
		return IOObject.class.getName();
	}
}
