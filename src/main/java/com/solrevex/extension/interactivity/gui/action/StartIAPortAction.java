/*
 * Context action on an operator port that sends the port's table data to the interactive analysis
 * through StartIAAction and records a port-action statistic.
 */
package com.solrevex.extension.interactivity.gui.action;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.extension.interactivity.UsageStatisticsInteractivity;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.ports.Port;

import java.awt.event.ActionEvent;

public class StartIAPortAction extends ResourceAction {

	private final Port<?, ?> port;

	public StartIAPortAction(Port port) {
		super("port_interactive_analysis");

		this.port = port;
	}

	@Override
	public void loggedActionPerformed(ActionEvent e) {
		IOTable table = port.getDataAsOrNull(IOTable.class);
		// When the port holds no IOTable, the action does nothing and logs nothing.
		if (table != null) {
			UsageStatisticsInteractivity.logInteractiveAnalysisAction(UsageStatisticsInteractivity.IA_PORT_ACTION);
			StartIAAction.openInIA(table);
		}
	}


}
