/*
 * A modal dialog built entirely in its constructor. It first has the server update the user info,
 * fills the spinner from the stored time setting, and keeps the cost label in step with the
 * spinner. The caller shows the dialog and, once it closes, reads wasConfirmed and
 * getExecutionTimeLimit. Only the OK button sets confirmed, so Cancel or closing the window leaves
 * it false.
 */
package com.solrevex.extension.cloudexecution.gui.dialog;

import com.solrevex.extension.cloudexecution.PluginInitCloudExecution;
import com.solrevex.extension.cloudexecution.job.entity.Hardware;
import com.solrevex.extension.cloudexecution.job.monitoring.exception.JobMonitoringException;
import com.solrevex.extension.cloudexecution.repository.entity.UserInfo;
import com.solrevex.extension.cloudexecution.tools.CloudClient;
import com.solrevex.extension.cloudexecution.tools.CloudClientException;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.tools.I18N;
import com.solrevex.tools.ParameterService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks the user to confirm a cloud run on the hardware, with its time limit in hours (the default setting at first)
 * and the most credits it may cost.
 */
public class CloudExecutionConfirmDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JSpinner hours;
	private boolean confirmed;

	/**
	 * @throws CloudClientException where the user's credits cannot be read
	 * @throws JobMonitoringException where the time limit cannot be set
	 */
	public CloudExecutionConfirmDialog(Hardware hardware) throws CloudClientException, JobMonitoringException {
		super(ApplicationFrame.getApplicationFrame(), I18N.getGUILabel("cloud_execution.confirm.title"), ModalityType.APPLICATION_MODAL);
		// Updates the user info before reading it, so the credits shown are current; if this
		// throws, the dialog is not built.
		CloudClient.INSTANCE.updateUserInfo();
		UserInfo user = CloudClient.INSTANCE.getUserInfo();
		int limit = defaultLimit();
		// Whole hours from 1 upward in steps of 1, starting at the default limit.
		hours = new JSpinner(new SpinnerNumberModel(limit, 1, Integer.MAX_VALUE, 1));
		hours.setName("time_limit");
		JLabel cost = new JLabel();
		cost.setName("cost");
		// Worst-case cost is credits per minute × 60 × hours, computed in long because of the cast
		// on the first operand, so large hour counts do not overflow int. For example, 5 credits
		// per minute for 3 hours gives 900. Without user info, 0 current credits are shown.
		Runnable updateCost = () -> cost.setText(I18N.getGUILabel("cloud_execution.confirm.cost",
				(long) hardware.getCreditsPerMinute() * 60 * getExecutionTimeLimit(), user == null ? 0 : user.getCurrentCredits()));
		hours.addChangeListener(e -> updateCost.run());
		// Run once so the label holds the cost of the starting value before the spinner first
		// changes.
		updateCost.run();
		JPanel fields = new JPanel(new GridLayout(0, 1, 0, 4));
		fields.add(new JLabel(I18N.getGUILabel("cloud_execution.confirm.hardware", hardware.getName(), hardware.getCreditsPerMinute())));
		fields.add(new JLabel(I18N.getGUILabel("cloud_execution.confirm.time_limit")));
		fields.add(hours);
		fields.add(cost);
		JButton ok = new JButton(I18N.getGUILabel("cloud_execution.confirm.ok"));
		ok.setName("ok");
		ok.addActionListener(e -> {
			// Set before dispose so that wasConfirmed is already true when the modal wait returns.
			confirmed = true;
			dispose();
		});
		JButton cancel = new JButton(I18N.getGUILabel("cloud_execution.confirm.cancel"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}

	private static int defaultLimit() {
		try {
			// A missing (null) or non-numeric setting makes parseInt throw, which falls back to
			// the plugin default.
			return Integer.parseInt(ParameterService.getParameterValue(PluginInitCloudExecution.PROPERTY_CLOUD_EXECUTION_TIME_SETTINGS));
		} catch (NumberFormatException e) {
			return PluginInitCloudExecution.DEFAULT_EXECUTION_TIME_SETTING;
		}
	}

	public boolean wasConfirmed() {
		return confirmed;
	}

	/**
	 * The time limit in hours.
	 */
	public int getExecutionTimeLimit() {
		// The model was built from int values, so it holds Integers and the cast holds.
		return (Integer) hours.getValue();
	}
}
