package com.solrevex.extension.saas_migration.migration.exception;

import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.extension.saas_migration.migration.CloudMigrationUtil;

/**
 * Exception indicating that the task can not be fully performed automatically. Additional information can be obtained from the connection which can be provided to this connection using {@link #runAction(CloudMigrationUtil)}
 */
public class FurtherActionRequiredException extends Exception {

    private final String connectionId;
    private final String dialogKey;
    /**
     * Held only to be passed to updateConnection in runAction. No getter exposes it.
     */
    private final ConnectionInformationContainerIOObject connectionIoo;

    /**
     * The message names the connection id; callers read the connection id and dialog key for the action.
     */
    public FurtherActionRequiredException(final String connectionId, final String dialogKey, final ConnectionInformationContainerIOObject connectionIoo) {
        super("The connection catalog already holds connection " + connectionId + "; it needs an update");
        this.connectionId = connectionId;
        this.dialogKey = dialogKey;
        this.connectionIoo = connectionIoo;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getDialogKey() {
        return dialogKey;
    }

    /**
     * Sets missing connection configuration and triggers the connection update.
     *
     * @param currentMigration the cloud migration instance, must not be {@code null}
     */
    public void runAction(final CloudMigrationUtil currentMigration) {
        currentMigration.updateConnection(connectionIoo, getConnectionId());
    }

}
