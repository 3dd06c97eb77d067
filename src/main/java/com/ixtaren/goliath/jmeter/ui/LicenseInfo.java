/*
 * Converts a License, which may be null, into the three display strings the info panel shows; a
 * null license gives empty strings for all three.
 */
package com.ixtaren.goliath.jmeter.ui;

import com.ixtaren.goliath.jmeter.license.License;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * License information bean.
 *
 */
public class LicenseInfo {

    /**
     * A full month name, a two-digit day and a four-digit year; a new formatter is built on each
     * call.
     */
    private static final String EXPIRATION_FORMAT = "MMMMM dd, yyyy";
    private final String expirationDateString;
    private final String customerName;
    private final String key;

    public LicenseInfo(License license) {

        if (license != null) {
            expirationDateString = buildExpirationDate(license);

            customerName = license.getCustomerName();
            key = license.getKey();
        } else {
            expirationDateString = "";
            customerName = "";
            key = "";
        }
    }

    public String getExpirationDate() {
        return expirationDateString;
    }

    public String getCustomerName() {
        return customerName;
    }

    /**
     * Builds the base text first: "Permanent" for perpetual licenses, otherwise the formatted
     * date, or "Unknown" when no date is set. It then appends status suffixes in a fixed order, so
     * a non-perpetual, expired trial with no date reads "Unknown - EXPIRED (Trial)".
     */
    public static String buildExpirationDate(License license) {
        Date expirationDate = license.getExpirationDate();
        String expirationDateString = "";
        if (license.isPerpetual()) {
            expirationDateString = "Permanent";
        } else {
            expirationDateString = expirationDate == null
                    ? "Unknown"
                    : new SimpleDateFormat(EXPIRATION_FORMAT).format(expirationDate);
        }
        if (license.isExpired()) {
            expirationDateString += " - EXPIRED";
        }
        if (license.isTrial()) {
            expirationDateString += " (Trial)";
        }
        return expirationDateString;
    }


    public String getKey() {
        return key;
    }
}
