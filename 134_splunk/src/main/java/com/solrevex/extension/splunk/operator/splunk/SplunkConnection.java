/*
 * Stores one Splunk connection's parameters and turns them into a logged-in Splunk Service. login
 * copies the host and port into ServiceArgs, plus the username and password when the username is
 * not blank, and then connects. An IOException that the SDK wraps in a RuntimeException is
 * rethrown as an IOException, so callers can report it as an I/O failure. The test action calls
 * login and maps the outcome to a localized success or failure message.
 */
package com.solrevex.extension.splunk.operator.splunk;

import com.solrevex.tools.I18N;
import com.solrevex.tools.config.AbstractConfigurable;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;
import com.splunk.HttpException;
import com.splunk.Service;
import com.splunk.ServiceArgs;

import java.io.IOException;

/**
 *
 * Connection configuration for Splunk instances.
 *
 */
public class SplunkConnection extends AbstractConfigurable {

	@Override
	public String getTypeId() {
		return "splunk";
	}

    public Service login() throws IOException, HttpException {
		ServiceArgs loginArgs = new ServiceArgs();
		String userName = getParameter(SplunkConfigurator.PARAMETER_USERNAME);
		// A null or whitespace-only username means no credentials are sent, and the password is
		// then ignored too.
		if (userName != null && !userName.trim().isEmpty()) {
			loginArgs.setUsername(userName);
			loginArgs.setPassword(getParameter(SplunkConfigurator.PARAMETER_PASSWORD));
		}
    	loginArgs.setHost(getParameter(SplunkConfigurator.PARAMETER_HOST));
    	// A missing or non-numeric port makes parseInt throw NumberFormatException; the test
    	// action reports that as a general failure.
    	loginArgs.setPort(Integer.parseInt(getParameter(SplunkConfigurator.PARAMETER_PORT)));
		try {
			Service service = Service.connect(loginArgs);
			return service;
		} catch (RuntimeException e) {
			// unwrap I/O problems wrapped by the Splunk SDK
			Throwable cause = e.getCause();
			if (cause instanceof IOException) {
				throw (IOException) cause;
			} else {
				throw e;
			}
		}
    }

	@Override
	public TestConfigurableAction getTestAction() {
		return new TestConfigurableAction() {
			@Override
			public ActionResult doWork() {
				String message;
				ActionResult.Result result;
				try {
					login();
					message = I18N.getGUIMessage("configurable.action.splunk.test_connection.success.label");
					result = ActionResult.Result.SUCCESS;
				} catch (HttpException e) {
					result = ActionResult.Result.FAILURE;
					// HTTP 401 means the server rejected the credentials, so a dedicated
					// login-failure message is shown without the exception text.
					if (e.getStatus() == 401) {
						message = I18N.getGUIMessage("configurable.action.splunk.test_connection.login_failure.label");
					} else {
						message = I18N.getGUIMessage("configurable.action.splunk.test_connection.failure.label", e.getLocalizedMessage());
					}
				} catch (Exception e) {
					result = ActionResult.Result.FAILURE;
					message = I18N.getGUIMessage("configurable.action.splunk.test_connection.failure.label", e.getLocalizedMessage());
				}
				return new SimpleActionResult(message, result);
			}
		};
	}

}
