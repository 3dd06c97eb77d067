/*
 * Tests how DefaultActivationManager and DefaultLicenseHandler find, activate and store a licence,
 * taking the activation file and key from JMeter properties. checkLicense is expected to try the
 * file property, then the key property, then perfmeter.skm in the working directory, and on
 * success to write the licence to the handler's file. A handler over CryptolensLicenseProvider
 * must refuse every key and file, and an expired licence is rejected without being stored. Both
 * properties are removed after each test because JMeter properties outlive a single test.
 */
package com.ixtaren.goliath.jmeter.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtaren.commons.license.exception.LicenseExpiredException;
import com.ixtaren.commons.license.exception.LicenseFileNotFoundException;
import com.ixtaren.commons.license.exception.LicenseInvalidException;
import com.ixtaren.goliath.jmeter.TestJMeter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

import org.apache.jmeter.util.JMeterUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseActivationTest {

    /**
     * The property names the manager reads; clearProperties removes both after each test.
     */
    private static final String FILE = "perfmeter.activation.file";
    private static final String KEY = "perfmeter.activation.key";

    @BeforeEach
    void init() {
        TestJMeter.init();
    }

    @AfterEach
    void clearProperties() {
        JMeterUtils.getJMeterProperties().remove(FILE);
        JMeterUtils.getJMeterProperties().remove(KEY);
    }

    /**
     * Writes a licence's key bytes to a temporary .skm file, the same bytes TestLicenseProvider
     * compares when reading a file.
     */
    private static File licenceText(License license) throws IOException {
        File file = File.createTempFile("licence", ".skm");
        file.deleteOnExit();
        Files.write(file.toPath(), license.getLicenseKey());
        return file;
    }

    @Test
    void atTestStartTheActivationFileThenTheKeyThenPerfmeterSkmAreTriedAndASuccessIsStored() throws Exception {
        JMeterUtils.setProperty(FILE, licenceText(TestLicenses.PERMANENT).getPath());
        // The key is wrong, so success here must come from the file property, which is tried
        // first.
        JMeterUtils.setProperty(KEY, "WRONG-KEY");
        File stored = TestLicenses.newLicenceFile();
        DefaultActivationManager manager = new DefaultActivationManager(
                TestLicenses.handler(TestLicenses.PERMANENT, stored));
        assertEquals(Optional.of(TestLicenses.PERMANENT), manager.checkLicense());
        assertTrue(stored.exists());
        assertTrue(manager.isActivated());

        JMeterUtils.getJMeterProperties().remove(FILE);
        // With the file property removed, the correct key alone activates.
        JMeterUtils.setProperty(KEY, "PERM-KEY");
        assertTrue(new DefaultActivationManager(TestLicenses.handler(TestLicenses.PERMANENT,
                TestLicenses.newLicenceFile())).checkLicense().isPresent());

        JMeterUtils.getJMeterProperties().remove(KEY);
        // With neither property set, perfmeter.skm in user.dir is the last place tried; it is
        // deleted in finally so it cannot affect other tests.
        File workingDirectoryLicence = new File(System.getProperty("user.dir"), "perfmeter.skm");
        Files.write(workingDirectoryLicence.toPath(), TestLicenses.PERMANENT.getLicenseKey());
        try {
            assertTrue(new DefaultActivationManager(TestLicenses.handler(TestLicenses.PERMANENT,
                    TestLicenses.newLicenceFile())).checkLicense().isPresent());
        } finally {
            workingDirectoryLicence.delete();
        }
    }

    @Test
    void theLicenceServerRefusesEveryKeyAndFileSoNoRunGetsPastTheCheck() throws Exception {
        File stored = TestLicenses.newLicenceFile();
        // The real provider, which the test expects to refuse every key and every file.
        DefaultLicenseHandler handler = new DefaultLicenseHandler(stored, CryptolensLicenseProvider.THE_INSTANCE);

        // Online activation fails with an IOException whose message mentions refused.
        IOException refused = assertThrows(IOException.class, () -> handler.activateOnline("SOME-KEY"));
        assertTrue(refused.getMessage().contains("refused"), refused.getMessage());
        // Even a file holding valid test licence bytes is invalid to this provider, and a path
        // that does not exist raises LicenseFileNotFoundException.
        assertThrows(LicenseInvalidException.class, () -> handler.activateOffline(licenceText(TestLicenses.PERMANENT)));
        assertThrows(LicenseFileNotFoundException.class, () -> handler.activateOffline(new File("no-such.skm")));
        JMeterUtils.setProperty(KEY, "SOME-KEY");
        assertFalse(new DefaultActivationManager(handler).checkLicense().isPresent());
        // A failed check leaves the stored licence file absent.
        assertFalse(stored.exists());
    }

    @Test
    void anExpiredLicenceIsRefusedWithItsExpiryDateAndNotStored() throws Exception {
        File stored = TestLicenses.newLicenceFile();
        LicenseExpiredException expired = assertThrows(LicenseExpiredException.class,
                () -> TestLicenses.handler(TestLicenses.EXPIRED, stored).activateOnline("OLD-KEY"));

        // The message names the key and the formatted expiry date; only its start is compared.
        assertTrue(expired.getMessage().startsWith("License: 'OLD-KEY' has expired. Expiration date: 2020-Jan-01 "),
                expired.getMessage());
        assertFalse(stored.exists());
    }
}
