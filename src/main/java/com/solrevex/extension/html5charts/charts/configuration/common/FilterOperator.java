/*
 * Names five comparison operators: greater, less, their inclusive forms, and equality.
 */
package com.solrevex.extension.html5charts.charts.configuration.common;

public enum FilterOperator {

	GREATER_THAN, LESS_THAN, GREATER_EQUALS, LESS_EQUALS, EQUALS

}
