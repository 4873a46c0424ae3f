// Stand-in for the SolreVex Studio core: the registry of quick fixes that extensions supply to the core's checks.
package com.solrevex.operator.ports.quickfix;

import com.solrevex.operator.ports.InputPort;

public final class QuickFixSupplier {

	/** Makes a fix that gives an attribute of the port's data the role. */
	@FunctionalInterface
	public interface SetRoleQuickFixFactory {

		QuickFix create(InputPort inputPort, String role, String i18nKey, Object... i18nArgs);
	}

	private static volatile SetRoleQuickFixFactory setRoleFactory;

	private QuickFixSupplier() {
	}

	public static void registerQuickFixSupplier(SetRoleQuickFixFactory factory) {
		setRoleFactory = factory;
	}

	/** The registered set-role fix for the port and role, or null when none is registered. */
	public static QuickFix getSetRoleQuickFix(InputPort inputPort, String role, String i18nKey, Object... i18nArgs) {
		SetRoleQuickFixFactory factory = setRoleFactory;
		return factory == null ? null : factory.create(inputPort, role, i18nKey, i18nArgs);
	}
}
