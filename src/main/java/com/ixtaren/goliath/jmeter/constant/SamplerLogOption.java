/*
 * Three sampler logging choices, each paired with a display label; fromLabel maps a label back to
 * its constant.
 */
package com.ixtaren.goliath.jmeter.constant;

import java.util.Objects;

/**
 * an enum class representing the available choices for the sampler log option
 */
public enum SamplerLogOption {
    FAILURES_ONLY("Failures Only"),
    ALWAYS("Always"),
    NEVER("Never");

    private final String label;

    SamplerLogOption(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Needs an exact, case-sensitive match, e.g. "Always" gives ALWAYS but "always" throws
     * IllegalArgumentException; null throws NullPointerException, and empty fails before the scan.
     */
    public static SamplerLogOption fromLabel(String label) {
        Objects.requireNonNull(label, "Label is null");
        if (label.isEmpty()) {
            throw new IllegalArgumentException("Label is empty");
        }
        for (SamplerLogOption option : values()) {
            if (option.label.equals(label)) {
                return option;
            }
        }
        throw new IllegalArgumentException("Could not find SamplerLogOption with label: " + label);
    }
}
