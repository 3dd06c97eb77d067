/*
 * STAND-IN: a small replacement for the Cryptolens licensing client, which no registry serves
 * here. It holds only the members that the plug-in calls. It stands for a licence server, so it
 * always refuses: nothing it is given activates or loads.
 */
package io.cryptolens.models;

import java.util.HashSet;
import java.util.Set;

public class LicenseKey {

    public String Key;

    /**
     * Seconds since the epoch.
     */
    public long Expires;

    public Customer Customer;

    private final Set<Integer> features = new HashSet<>();

    /**
     * A saved key is signed by the licence server, and this stand-in has no way to verify a
     * signature, so it loads nothing.
     */
    public static LicenseKey LoadFromString(String rsaPubKey, String licenseString) {
        return null;
    }

    public boolean HasExpired() {
        return Expires * 1000L < System.currentTimeMillis();
    }

    public boolean HasFeature(int feature) {
        return features.contains(feature);
    }

    public String SaveAsString() {
        return "Key=" + Key + ";Expires=" + Expires;
    }
}
