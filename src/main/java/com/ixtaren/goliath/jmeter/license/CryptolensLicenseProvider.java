/*
 * Obtains licenses from Cryptolens in two ways: online activation of a key together with this
 * machine's code, or loading a previously saved license string from a file. Both paths pass the
 * embedded RSA public key to the library. A non-null result is wrapped in CryptolensLicenseKey,
 * and a null result becomes an empty Optional. The single enum constant is the instance that
 * DefaultLicenseHandler uses by default.
 */
package com.ixtaren.goliath.jmeter.license;

import io.cryptolens.methods.Helpers;
import io.cryptolens.methods.Key;
import io.cryptolens.models.APIError;
import io.cryptolens.models.ActivateModel;
import io.cryptolens.models.LicenseKey;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CryptolensLicenseProvider implements LicenseProvider {
    THE_INSTANCE;

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptolensLicenseProvider.class);

    public static final String FILE_CHARSET = "UTF-8";
    private static final Integer PRODUCT_ID = 7239;
    private static final String RSA_PUB_KEY = "<RSAKeyValue><Modulus>5TFzvx1Ygenf7BJYxliBFkcKSDebrxVTUteai/xjHP/Tmrx2z5h5vJRkQlg6vxecbLDj7g+TAvZssEVj5D1VVtur2Od1Fdqs49m0dA+QdGBv5DXt9YeqJLW/JpciMom79HcOeIvJDTHJcQssCXKLxGnQkTpMIpB22hTOuJTcj1bmLManR6mQYX2k/BZ/XkC2l61TbKaOnKww3BrX8+b2ImT89VeN0znxIEwBUla78C6pDJTkKDPZPeHItHk9gTBx9CkCCfMdzidVxwiMFvXM7PSBWSFKn2JPO5+gawJbV+0nH95890EL80dl/OH/K5O+CYTaHrKJ+zUcY7MxLqsmCw==</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>";
    private static final String TOKEN = "YOUR_CRYPTOLENS_ACCESS_TOKEN";

    @Override
    public Optional<License> getLicense(String key) throws IOException {
        // Activate reports problems by filling this object. A non-empty message is turned into an
        // IOException after the call, so errors reach callers as exceptions rather than as a null
        // result.
        APIError err = new APIError();
        // The request carries the product id, the caller's key and the machine code from Helpers.
        LicenseKey r = Key.Activate(CryptolensLicenseProvider.TOKEN, CryptolensLicenseProvider.RSA_PUB_KEY, new ActivateModel(CryptolensLicenseProvider.PRODUCT_ID, key, Helpers.GetMachineCode()), err);
        if (StringUtils.isNotEmpty(err.message)) {
            throw new IOException("Error during license key activation: Type: " + err.errorType + ", message: " + err.message);
        }
        return Optional.ofNullable(r != null ? new CryptolensLicenseKey(r) : null);
    }

    @Override
    public Optional<License> getLicense(File licenseFile) throws IOException {
        // A null or missing file is not treated as an error here. It is logged at debug level and
        // yields an empty Optional, which callers read as having no license.
        if (licenseFile == null || !licenseFile.exists()) {
            LOGGER.debug("License file " + (licenseFile != null ? licenseFile.getAbsolutePath() + " does not exist" : "is null"));
            return Optional.empty();
        }
        LicenseKey r = LicenseKey.LoadFromString(CryptolensLicenseProvider.RSA_PUB_KEY, readLicense(licenseFile));
        return Optional.ofNullable(r != null ? new CryptolensLicenseKey(r) : null);
    }

    private String readLicense(File licenseFile) throws IOException {
        byte[] bytes = Files.readAllBytes(licenseFile.toPath());
        // The file is decoded as UTF-8, the same charset CryptolensLicenseKey.getLicenseKey uses
        // when the license is saved.
        return new String(bytes, FILE_CHARSET);
    }
}
