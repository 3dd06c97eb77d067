/*
 * Validates licenses obtained from a LicenseProvider and keeps the last accepted one in a local
 * file, by default perfmeter.skm in the JMeter bin directory. Online and offline activation both
 * go through handleLicense, which rejects missing or expired licenses and otherwise overwrites the
 * local file. getCurrentLicense reloads that file through the provider on every call. Writing and
 * reading the file are synchronized on the handler so they do not interleave.
 */
package com.ixtaren.goliath.jmeter.license;

import com.ixtaren.commons.license.exception.LicenseExpiredException;
import com.ixtaren.commons.license.exception.LicenseFileNotFoundException;
import com.ixtaren.commons.license.exception.LicenseInvalidException;
import com.ixtaren.commons.util.ThreadLocalMessageFormat;
import com.ixtaren.splunk.utils.LazyInit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Optional;

import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLicenseHandler implements LicenseHandler {

    private static final LazyInit<DefaultLicenseHandler> INSTANCE = new LazyInit<>(() -> new DefaultLicenseHandler());
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultLicenseHandler.class);
    /**
     * The doubled quotes print the identifier inside literal single quotes, and the English locale
     * sets the month names in the date.
     */
    private static final ThreadLocalMessageFormat EXPIRATION_MESSAGE_FORMAT = new ThreadLocalMessageFormat(
            "License: ''{0}'' has expired. Expiration date: {1,time,yyyy-MMM-dd HH:mm:ss}", Locale.ENGLISH);

    private final File localLicenseFile;
    private final LicenseProvider licenseProvider;

    static DefaultLicenseHandler getHandler() {
        return INSTANCE.get();
    }

    private DefaultLicenseHandler() {
        this(new File(JMeterUtils.getJMeterBinDir(), "perfmeter.skm"), CryptolensLicenseProvider.THE_INSTANCE);
    }

    DefaultLicenseHandler(File localLicenseFile,
                          LicenseProvider licenseProvider) {
        this.localLicenseFile = localLicenseFile;
        this.licenseProvider = licenseProvider;
    }

    @Override
    public License activateOnline(String key) throws IOException, LicenseExpiredException, LicenseInvalidException {
        return handleLicense(licenseProvider.getLicense(key), key);
    }

    @Override
    public License activateOffline(File licenseFile) throws LicenseFileNotFoundException, IOException, LicenseExpiredException, LicenseInvalidException {
        // This check is needed because the provider answers a missing file with an empty Optional,
        // which would otherwise surface as an invalid license.
        if (!licenseFile.exists()) {
            throw new LicenseFileNotFoundException("License file not found: " + licenseFile.getAbsolutePath());
        }
        return handleLicense(licenseProvider.getLicense(licenseFile), licenseFile.getAbsolutePath());
    }

    private License handleLicense(Optional<License> licenseOptional, String identifier) throws LicenseInvalidException, LicenseExpiredException, IOException {
        // The identifier is either the key or the file's absolute path, so each message names the
        // source that failed.
        License license = licenseOptional.orElseThrow(() -> new LicenseInvalidException("Invalid license: " + identifier));
        if (license.isExpired()) {
            throw new LicenseExpiredException(EXPIRATION_MESSAGE_FORMAT.format(identifier, license.getExpirationDate()));
        }

        // Saving happens only after both checks pass, so a rejected license does not replace the
        // stored one.
        saveLicense(license);
        return license;
    }

    private synchronized void saveLicense(License license) throws IOException {
        Files.write(localLicenseFile.toPath(), license.getLicenseKey());
    }

    @Override
    public synchronized Optional<License> getCurrentLicense() {
        try {
            return licenseProvider.getLicense(localLicenseFile);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return Optional.empty();
        }
    }
}
