/*
 * Adapts a Cryptolens LicenseKey to the License interface: it answers expiry, feature and customer
 * questions from the wrapped key and serializes that key for local storage.
 */
package com.ixtaren.goliath.jmeter.license;

import io.cryptolens.models.LicenseKey;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Objects;

public class CryptolensLicenseKey implements License {

    private final LicenseKey licenseKey;

    public CryptolensLicenseKey(LicenseKey licenseKey) {
        this.licenseKey = Objects.requireNonNull(licenseKey);
    }

    @Override
    public boolean isExpired() {
        // A perpetual key reports not expired, whatever the library's own expiry check says.
        if (isPerpetual()) {
            return false;
        }
        return licenseKey.HasExpired();
    }

    @Override
    public Date getExpirationDate() {
        // Expires holds seconds, so 86400 becomes 86,400,000 ms, one day after the epoch.
        return new Date(licenseKey.Expires * 1000L);
    }

    @Override
    public boolean isPerpetual() {
        // A key counts as perpetual exactly when feature 1 is absent.
        return !licenseKey.HasFeature(1);
    }

    @Override
    public boolean isTrial() {
        return licenseKey.HasFeature(2);
    }

    @Override
    public String getCustomerName() {
        // Returns an empty string when the customer or its name is missing.
        return licenseKey.Customer != null && licenseKey.Customer.Name != null ? licenseKey.Customer.Name : "";
    }

    @Override
    public byte[] getLicenseKey() {
        try {
            // DefaultLicenseHandler writes these UTF-8 bytes to disk, and
            // CryptolensLicenseProvider reads them back with the same charset.
            return licenseKey.SaveAsString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    public LicenseKey getLicense() {
        return licenseKey;
    }

    @Override
    public String getKey() {
        return licenseKey.Key;
    }
}
