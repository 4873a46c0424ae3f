// Stand-in for the SolreVex Studio core: gives the studio's product, whose licence constraints are checked.
package com.solrevex.core.license;

import com.solrevex.license.product.Product;

public enum ProductConstraintManager {

	INSTANCE;

	private final Product product = new Product("solrevex-studio");

	public Product getProduct() {
		return product;
	}
}
