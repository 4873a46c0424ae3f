// Stand-in for the SolreVex Studio core: a product whose licence the licence manager checks.
package com.solrevex.license.product;

public final class Product {

	private final String productId;

	public Product(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	@Override
	public String toString() {
		return productId;
	}
}
