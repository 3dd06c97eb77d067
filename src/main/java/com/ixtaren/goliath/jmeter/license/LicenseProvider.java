/*
 * Source of licenses, looked up online by key or loaded from a file.
 */
package com.ixtaren.goliath.jmeter.license;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

public interface LicenseProvider {

    Optional<License> getLicense(String key) throws IOException;

    Optional<License> getLicense(File licenseFile) throws IOException;
}
