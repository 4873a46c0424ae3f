package com.solrevex.extension.splunk.operator.splunk;

import com.solrevex.connection.adapter.ConnectionAdapter;
import com.solrevex.tools.I18N;
import com.solrevex.tools.config.TestConfigurableAction;
import com.solrevex.tools.config.actions.ActionResult;
import com.solrevex.tools.config.actions.SimpleActionResult;
import com.splunk.HttpException;
import com.splunk.Service;
import com.splunk.ServiceArgs;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Configuration values as well as a connection to a Splunk server.
 */
public class SplunkConnection extends ConnectionAdapter {

    // the currently logged in Splunk service
    private Service currentService;

    @Override
    public String getTypeId() {
        return SplunkConfigurator.TYPE_ID;
    }

    /**
     * Returns a {@link Service} which was logged into a Splunk instance. If there is already an existing {@link Service}
     * which was created with the same credentials, it is returned. Otherwise a {@link Service} with the current
     * credentials is beeing created and returned, logging out of the old {@link Service}. If the new {@link Service}
     * cannot be created (login failed), the existing {@link Service} is logged out.
     *
     *
     * @return the logged in Splunk {@link Service}.
     * @throws HttpException
     *         if there is an authorization problem with the current credentials
     * @throws IOException
     *         if there is some problem connecting to the Splunk host
     */
    public synchronized Service login() throws IOException, HttpException {
        ServiceArgs loginArgs = new ServiceArgs();
        // A blank username becomes null, and then any stored password is ignored.
        String userName = StringUtils.trimToNull(getParameter(SplunkConfigurator.PARAMETER_USERNAME));
        String pw = null;
        if (userName != null) {
            loginArgs.setUsername(userName);
            pw = getParameter(SplunkConfigurator.PARAMETER_PASSWORD);
            loginArgs.setPassword(pw);
        }

        loginArgs.setHost(getParameter(SplunkConfigurator.PARAMETER_HOST));
        // Throws NumberFormatException if the port is not a number; the test action reports it as
        // a generic failure.
        loginArgs.setPort(Integer.parseInt(getParameter(SplunkConfigurator.PARAMETER_PORT)));

        if (currentService != null) {
            // The session is reused only if the user, password, host and port all match; any
            // change logs out the old session first.
            if (Objects.equals(userName, currentService.getUsername())
                    && Objects.equals(pw, currentService.getPassword())
                    && Objects.equals(loginArgs.host, currentService.getHost())
                    && Objects.equals(loginArgs.port, currentService.getPort())) {
                return currentService;
            } else {
                cleanUp();
            }
        }

        // thrown RuntimeExceptions indicates login problems
        try {
            // If this throws, currentService stays null, because the old session was already
            // cleaned up or never existed.
            currentService = Service.connect(loginArgs);
        } catch (RuntimeException e) {
            // Unwraps the cause so connection problems reach callers as the declared IOException;
            // other runtime exceptions pass through unchanged.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            } else {
                throw e;
            }
        }
        return currentService;
    }

    @Override
    public TestConfigurableAction getTestAction() {
        return new TestConfigurableAction() {
            @Override
            public ActionResult doWork() {
                String message;
                ActionResult.Result result;
                try {
                    // This shares the cached session, so a successful test replaces or reuses the
                    // one that operators get from login.
                    login();
                    message = I18N.getGUIMessage("configurable.action.splunk.test_connection.success.label");
                    result = ActionResult.Result.SUCCESS;
                } catch (HttpException e) {
                    result = ActionResult.Result.FAILURE;
                    // A 401 status means the credentials were rejected, so it gets its own message
                    // without the server text.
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

    @Override
    public synchronized void cleanUp() {
        if (currentService != null) {
            // The field is cleared so that the next login creates a new session instead of
            // returning the logged-out one.
            currentService.logout();
            currentService = null;
        }
    }
}
