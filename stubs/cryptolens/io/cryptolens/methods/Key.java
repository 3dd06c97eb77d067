/*
 * STAND-IN: a small replacement for the Cryptolens licensing client, which no registry serves
 * here. It holds only the members that the plug-in calls. It stands for a licence server, so it
 * always refuses: nothing it is given activates or loads.
 */
package io.cryptolens.methods;

import io.cryptolens.models.APIError;
import io.cryptolens.models.ActivateModel;
import io.cryptolens.models.LicenseKey;

public final class Key {

    private Key() {
    }

    /**
     * Always refuses: the refusal is reported through the error, and no key is returned.
     */
    public static LicenseKey Activate(String token, String rsaPubKey, ActivateModel model, APIError error) {
        error.errorType = "ActivationRefused";
        error.message = "Activation of the key for product " + model.ProductId + " on machine " + model.MachineCode
                + " is refused: no licence server can be reached from this stand-in";
        return null;
    }
}
