/*
 * Names four axis scale kinds: automatic linear, linear, category and date-time.
 */
package com.solrevex.extension.html5charts.charts.configuration.common;

public enum RegularAxisType {

	LINEAR_AUTO, LINEAR, CATEGORY, DATETIME

}
