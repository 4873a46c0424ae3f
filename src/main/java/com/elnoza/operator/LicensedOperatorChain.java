package com.elnoza.operator;

import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

/**
 * An operator chain of a licensed product: it does its work knowing whether the product's license is valid.
 */
public abstract class LicensedOperatorChain extends OperatorChain {

    public LicensedOperatorChain(OperatorDescription description, String subprocessName) {
        super(description, subprocessName);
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
