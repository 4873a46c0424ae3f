// Stand-in for com.tableau.hyperapi, which no registry serves: whether usage data is sent (nothing is sent here).
package com.tableau.hyperapi;

public enum Telemetry {
    SEND_USAGE_DATA_TO_TABLEAU, DO_NOT_SEND_USAGE_DATA_TO_TABLEAU
}
