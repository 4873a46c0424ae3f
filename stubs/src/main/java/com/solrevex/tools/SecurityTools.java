// Stand-in for the SolreVex Studio core: the check that the caller may use internal features; it asks the security manager, and none is
// installed here, as in the studio run without one.
package com.solrevex.tools;

public final class SecurityTools {

	private SecurityTools() {}

	@SuppressWarnings("removal")
	public static void requireInternalPermission() {
		SecurityManager manager = System.getSecurityManager();
		if (manager != null) {
			manager.checkPermission(new RuntimePermission("accessClassInPackage.com.solrevex.internal"));
		}
	}
}
