/*
 * Three constants, declared in the order ERROR, WAITING, SUCCESS.
 */
package com.solrevex.connection.catalog.backend.endpoint.connection.response;

public enum TestStatus {
    ERROR, WAITING, SUCCESS
}
