package com.ixtaren.goliath.jmeter.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Optional;

/**
 * Licences for the tests alone: the licence server's stand-in refuses everything, so tests that
 * start behind the check hand the code a licence of their own through its package-private
 * constructors.
 */
public final class TestLicenses {

    private TestLicenses() {
    }

    public static class TestLicense implements License {

        private final String key;
        private final Date expirationDate;
        private final boolean perpetual;
        private final boolean trial;

        public TestLicense(String key, Date expirationDate, boolean perpetual, boolean trial) {
            this.key = key;
            this.expirationDate = expirationDate;
            this.perpetual = perpetual;
            this.trial = trial;
        }

        @Override
        public boolean isExpired() {
            return !perpetual && expirationDate.before(new Date());
        }

        @Override
        public Date getExpirationDate() {
            return expirationDate;
        }

        @Override
        public boolean isPerpetual() {
            return perpetual;
        }

        @Override
        public boolean isTrial() {
            return trial;
        }

        @Override
        public String getCustomerName() {
            return "ACME Testing";
        }

        @Override
        public byte[] getLicenseKey() {
            return ("licence:" + key).getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    /**
     * Knows one licence: it is given for its key, and read back from a file holding its bytes.
     */
    public static class TestLicenseProvider implements LicenseProvider {

        private final License license;

        public TestLicenseProvider(License license) {
            this.license = license;
        }

        @Override
        public Optional<License> getLicense(String key) {
            return license.getKey().equals(key) ? Optional.of(license) : Optional.empty();
        }

        @Override
        public Optional<License> getLicense(File licenseFile) throws IOException {
            boolean holdsIt = licenseFile.exists() && new String(Files.readAllBytes(licenseFile.toPath()),
                    StandardCharsets.UTF_8).equals(new String(license.getLicenseKey(), StandardCharsets.UTF_8));
            return holdsIt ? Optional.of(license) : Optional.empty();
        }
    }

    public static final License PERMANENT = new TestLicense("PERM-KEY", new Date(0L), true, false);

    public static final License EXPIRED = new TestLicense("OLD-KEY", new Date(1577880000000L), false, false);

    public static DefaultLicenseHandler handler(License license, File licenceFile) {
        return new DefaultLicenseHandler(licenceFile, new TestLicenseProvider(license));
    }

    /**
     * A path in the temporary folder where no file exists yet.
     */
    public static File newLicenceFile() throws IOException {
        File file = File.createTempFile("perfmeter", ".skm");
        file.delete();
        file.deleteOnExit();
        return file;
    }

    /**
     * A manager whose stored licence is the given one, as if it had been activated earlier.
     */
    public static DefaultActivationManager stored(License license) throws IOException {
        File licenceFile = newLicenceFile();
        Files.write(licenceFile.toPath(), license.getLicenseKey());
        return new DefaultActivationManager(handler(license, licenceFile));
    }

    /**
     * A manager with no licence stored.
     */
    public static DefaultActivationManager withoutLicence() throws IOException {
        return new DefaultActivationManager(handler(PERMANENT, newLicenceFile()));
    }
}
