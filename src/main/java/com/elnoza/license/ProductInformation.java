package com.elnoza.license;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The name of a licensed product and the public key its license keys are signed for.
 */
public class ProductInformation {

    private final String productName;

    private final PublicKey productPublicKey;

    /**
     * @param productName     the product name that licenses name
     * @param publicKeyStream the X.509-encoded RSA public key; null when the product ships none, and then no key
     *                        can be verified
     */
    public ProductInformation(String productName, InputStream publicKeyStream) {
        this.productName = productName;
        this.productPublicKey = readPublicKey(publicKeyStream);
    }

    private static PublicKey readPublicKey(InputStream publicKeyStream) {
        if (publicKeyStream == null) {
            return null;
        }
        try (InputStream in = publicKeyStream) {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in.readAllBytes()));
        } catch (IOException | GeneralSecurityException e) {
            Logger.getLogger(ProductInformation.class.getName()).log(Level.WARNING, "Cannot read product public key", e);
            return null;
        }
    }

    public String getProductName() {
        return productName;
    }

    public PublicKey getProductPublicKey() {
        return productPublicKey;
    }
}
