// Stand-in for the SolreVex Studio core: the licence manager; this build holds no licence.
package com.solrevex.license;

import com.solrevex.license.constraints.Constraint;
import com.solrevex.license.product.Product;
import com.solrevex.license.violation.LicenseConstraintViolation;

public interface LicenseManager {

	/** The active licence; none is held here. */
	default Object getActiveLicense() {
		return null;
	}

	/** The active licence of a product; none is held here. */
	default License getActiveLicense(Product product) {
		return null;
	}

	/** No licence is held, so every constraint is refused: the violation carries the constraint's value without a licence. */
	default <S, C> LicenseConstraintViolation<S, C> checkConstraintViolation(Product product,
			Constraint<S, C> constraint, C checkedValue, boolean informListeners) {
		return new LicenseConstraintViolation<>(product, constraint, constraint.getDefaultValue(), checkedValue);
	}

	/** The value a constraint has: without a licence, its default value. */
	default <S, C> S getConstraintValue(Product product, Constraint<S, C> constraint) throws ConstraintNotRestrictedException {
		return constraint.getDefaultValue();
	}

	/** No licence is held and none can be installed, so the licence state never changes and no event is sent. */
	default void registerLicenseManagerListener(LicenseManagerListener listener) {
		// nothing ever changes
	}

	/** Whether the value is allowed by the constraint: no licence is held, so never. */
	default <S, C> boolean isAllowed(Product product, Constraint<S, C> constraint, C checkedValue) {
		return false;
	}
}
