/*
 * Decides which license source to activate and reports the resulting license. checkLicense first
 * tries an activation file named by the JMeter property perfmeter.activation.file, then a key from
 * perfmeter.activation.key, and finally a perfmeter.skm file in the working directory. Each
 * activation goes through the LicenseHandler, which stores a valid license locally. Every path
 * returns the handler's stored license, so a failed activation still reports any license saved
 * earlier.
 */
package com.ixtaren.goliath.jmeter.license;

import com.ixtaren.commons.license.exception.LicenseExpiredException;
import com.ixtaren.commons.license.exception.LicenseFileNotFoundException;
import com.ixtaren.commons.license.exception.LicenseInvalidException;
import com.ixtaren.splunk.utils.LazyInit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.threads.JMeterContextService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultActivationManager implements ActivationManager {

    /**
     * The shared instance is created through LazyInit with the private constructor, which takes
     * the default handler.
     */
    private static final LazyInit<DefaultActivationManager> INSTANCE = new LazyInit<>(DefaultActivationManager::new);
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultActivationManager.class);

    private final LicenseHandler licenseHandler;

    public static DefaultActivationManager getInstance() {
        return INSTANCE.get();
    }

    private DefaultActivationManager() {
        this(DefaultLicenseHandler.getHandler());
    }

    /**
     * Lets code in this package supply a different LicenseHandler.
     */
    DefaultActivationManager(LicenseHandler licenseHandler) {
        this.licenseHandler = licenseHandler;
    }

    @Override
    public Optional<License> checkLicense() {
        try {
            final JMeterContext jmeterContext = JMeterContextService.getContext();
            final Properties properties = jmeterContext.getProperties();
            if (properties != null) {
                String activationFile = properties.getProperty("perfmeter.activation.file");
                // A configured activation file takes precedence, and the key property is then not
                // read at all.
                if (StringUtils.isNotBlank(activationFile)) {
                    licenseHandler.activateOffline(new File(activationFile));
                    return licenseHandler.getCurrentLicense();
                }
                String activationKey = properties.getProperty("perfmeter.activation.key");
                if (StringUtils.isNotBlank(activationKey)) {
                    licenseHandler.activateOnline(activationKey);
                    return licenseHandler.getCurrentLicense();
                }
            }
            // This fallback runs only when there are no properties or neither property is set. If
            // the file is missing, the stored license is left as it is.
            final File licenseFile = Paths.get(System.getProperty("user.dir"), "perfmeter.skm").toFile();
            if (licenseFile.exists()) {
                licenseHandler.activateOffline(licenseFile);
            }
        } catch (LicenseFileNotFoundException | LicenseExpiredException | LicenseInvalidException | IOException e) {
            LOGGER.error("Activation failed: " + e.getMessage(), e);
        }

        return licenseHandler.getCurrentLicense();
    }

    @Override
    public boolean isActivated() {
        // The stored license is reread on each call, so expiry is judged at call time.
        final Optional<License> license = licenseHandler.getCurrentLicense();
        return license.isPresent() && !license.get().isExpired();
    }

    @Override
    public LicenseHandler getLicenseHandler() {
        return licenseHandler;
    }
}
