/*
 * Declares an empty utility class that has no members.
 */
package com.solrevex.extension.navops.utils;

public class JSONUtils {
}
