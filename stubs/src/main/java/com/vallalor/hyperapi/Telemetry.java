// Stand-in for com.vallalor.hyperapi, which no registry serves: whether usage data is sent (nothing is sent here).
package com.vallalor.hyperapi;

public enum Telemetry {
    SEND_USAGE_DATA_TO_TABLEAU, DO_NOT_SEND_USAGE_DATA_TO_TABLEAU
}
