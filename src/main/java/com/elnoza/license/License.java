package com.elnoza.license;

import com.solrevex.gui.tools.VersionNumber;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/**
 * A license key: a Base64 payload {@code product;email;start;end;maintenanceEnd} (dates yyyy-MM-dd), a dot, and the
 * Base64 SHA256withRSA signature of the payload made with the product's private key. A key is only accepted when the
 * signature verifies against the product's public key.
 */
public class License {

    private final String product;
    private final String email;
    private final Date licenseDateStart;
    private final Date licenseDateEnd;
    private final Date maintenanceDateEnd;

    /**
     * @throws IOException when the key is malformed or its signature does not verify against the public key
     */
    public License(PublicKey publicKey, String key) throws IOException {
        if (publicKey == null) {
            throw new IOException("No public key to verify the license key against.");
        }
        String[] parts = key.trim().split("\\.");
        if (parts.length != 2) {
            throw new IOException("Malformed license key.");
        }
        try {
            byte[] payload = Base64.getDecoder().decode(parts[0]);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(payload);
            if (!signature.verify(Base64.getDecoder().decode(parts[1]))) {
                throw new IOException("License key signature does not verify.");
            }
            String[] fields = new String(payload, StandardCharsets.UTF_8).split(";", -1);
            if (fields.length != 5) {
                throw new IOException("Malformed license key payload.");
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            product = fields[0];
            email = fields[1];
            licenseDateStart = format.parse(fields[2]);
            licenseDateEnd = format.parse(fields[3]);
            maintenanceDateEnd = format.parse(fields[4]);
        } catch (IllegalArgumentException | GeneralSecurityException | ParseException e) {
            throw new IOException("Invalid license key: " + e.getMessage(), e);
        }
    }

    /** Whether the license is for this product and email address. */
    public boolean isMatching(String productName, String emailAddress) {
        return product.equals(productName) && email.equalsIgnoreCase(emailAddress == null ? "" : emailAddress.trim());
    }

    /** Whether the license matches and today lies within its validity. */
    public boolean isValid(String productName, String emailAddress) {
        Date now = new Date();
        return isMatching(productName, emailAddress) && !now.before(licenseDateStart) && !now.after(licenseDateEnd);
    }

    /** Whether the version was released before the maintenance ended. */
    public boolean isMaintained(VersionNumber version, VersionHistory history) {
        Date released = history == null || version == null ? null : history.getReleaseDate(version);
        return released != null && !released.after(maintenanceDateEnd);
    }

    public Date getLicenseDateStart() {
        return licenseDateStart;
    }

    public Date getLicenseDateEnd() {
        return licenseDateEnd;
    }

    public Date getMaintenanceDateEnd() {
        return maintenanceDateEnd;
    }
}
