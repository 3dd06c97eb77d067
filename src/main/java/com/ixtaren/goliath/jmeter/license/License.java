/*
 * Read-only view of a license: its expiry, trial and perpetual flags, customer name, and
 * serialized key.
 */
package com.ixtaren.goliath.jmeter.license;

import java.util.Date;

public interface License {

    boolean isExpired();

    Date getExpirationDate();

    boolean isPerpetual();

    boolean isTrial();

    String getCustomerName();

    byte[] getLicenseKey();

    String getKey();

}
