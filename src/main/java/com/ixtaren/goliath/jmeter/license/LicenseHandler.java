/*
 * Activates a license online by key or offline from a file, and returns the currently stored
 * license. The activation methods throw when the license is missing, invalid or expired.
 */
package com.ixtaren.goliath.jmeter.license;

import com.ixtaren.commons.license.exception.LicenseExpiredException;
import com.ixtaren.commons.license.exception.LicenseFileNotFoundException;
import com.ixtaren.commons.license.exception.LicenseInvalidException;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

public interface LicenseHandler {

    License activateOnline(String key) throws IOException, LicenseExpiredException, LicenseInvalidException;

    License activateOffline(File licenseFile)
            throws LicenseFileNotFoundException, IOException, LicenseExpiredException, LicenseInvalidException;

    Optional<License> getCurrentLicense();
}
