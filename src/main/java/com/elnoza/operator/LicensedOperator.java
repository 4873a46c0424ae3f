package com.elnoza.operator;

import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

/**
 * An operator of a licensed product: it does its work knowing whether the product's license is valid, so that an
 * unlicensed run can be limited.
 */
public abstract class LicensedOperator extends Operator {

    public LicensedOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public final void doWork() throws OperatorException {
        doWork(LicenseManager.isLicenseValid(getProductInformation().getProductName()));
    }

    /**
     * @param isLicensed whether a valid license of the product is installed
     */
    public abstract void doWork(boolean isLicensed) throws OperatorException;

    /**
     * @return the product this operator belongs to
     */
    public abstract ProductInformation getProductInformation();
}
