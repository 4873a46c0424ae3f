// Stand-in for the SolreVex Studio core: a refused licence constraint: the constraint's value and the value checked.
package com.solrevex.license.violation;

import com.solrevex.license.constraints.Constraint;
import com.solrevex.license.product.Product;

public final class LicenseConstraintViolation<S, C> {

	private final Product product;
	private final Constraint<S, C> constraint;
	private final S constraintValue;
	private final C checkedValue;

	public LicenseConstraintViolation(Product product, Constraint<S, C> constraint, S constraintValue, C checkedValue) {
		this.product = product;
		this.constraint = constraint;
		this.constraintValue = constraintValue;
		this.checkedValue = checkedValue;
	}

	public Product getProduct() {
		return product;
	}

	/** The value the licence allows. */
	public S getConstraintValue() {
		return constraintValue;
	}
}
