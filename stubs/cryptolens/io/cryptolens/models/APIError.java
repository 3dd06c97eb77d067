/*
 * STAND-IN: a small replacement for the Cryptolens licensing client, which no registry serves
 * here. It holds only the members that the plug-in calls. It stands for a licence server, so it
 * always refuses: nothing it is given activates or loads.
 */
package io.cryptolens.models;

/**
 * Filled by a call that fails; an empty message means no error.
 */
public class APIError {

    public String errorType;

    public String message;
}
