// Stand-in for the SolreVex Studio core: gives the studio's product, whose licence constraints are checked.
package com.solrevex.core.license;

import com.solrevex.license.product.Product;

public enum ProductConstraintManager {

	INSTANCE;

	private final Product product = new Product("solrevex-studio");

	public Product getProduct() {
		return product;
	}

	private final java.util.List<com.solrevex.license.LicenseManagerListener> licenseListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Is told of licence changes (none happen: no licence is ever installed). */
	public void registerLicenseManagerListener(com.solrevex.license.LicenseManagerListener listener) {
		licenseListeners.add(listener);
	}

	private final com.solrevex.license.constraints.Constraint<java.util.List<String>, String> connectorsConstraint =
			new com.solrevex.license.constraints.Constraint<>("connectors", java.util.List.of());

	/** The connector types a licence allows (none without one). */
	public com.solrevex.license.constraints.Constraint<java.util.List<String>, String> getConnectorsConstraint() {
		return connectorsConstraint;
	}

	public void removeLicenseManagerListener(com.solrevex.license.LicenseManagerListener listener) {
		licenseListeners.remove(listener);
	}

	/** No licence is installed: the active one is the free licence of the lowest precedence, which every feature refuses. */
	private final com.solrevex.license.License freeLicense = new com.solrevex.license.License() {

		@Override
		public String getProductEdition() {
			return "free";
		}

		@Override
		public int getPrecedence() {
			return 0;
		}
	};

	public com.solrevex.license.License getActiveLicense() {
		return freeLicense;
	}
}
