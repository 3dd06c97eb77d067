/*
 * Contract for checking, activating and querying the product license state.
 */
package com.ixtaren.goliath.jmeter.license;

import java.util.Optional;

public interface ActivationManager {

    Optional<License> checkLicense();

    boolean isActivated();

    LicenseHandler getLicenseHandler();
}
