package com.solrevex.extension.admin;

import com.solrevex.extension.admin.operator.aihubapi.exceptions.AdminToolsIllegalArgumentException;

import org.apache.commons.lang3.StringUtils;

/**
 * Argument checks of the admin tools; each failing check throws an {@link AdminToolsIllegalArgumentException}.
 */
public final class AssertUtility {

	private AssertUtility() {
		throw new IllegalStateException("Utility class");
	}

	public static void hasText(String text, String message) throws AdminToolsIllegalArgumentException {
		verifyCondition(StringUtils.isNotBlank(text), message);
	}

	public static void notNull(Object object, String message) throws AdminToolsIllegalArgumentException {
		verifyCondition(object != null, message);
	}

	public static void verifyCondition(boolean condition, String message) throws AdminToolsIllegalArgumentException {
		if (!condition) {
			throw new AdminToolsIllegalArgumentException(message);
		}
	}
}
