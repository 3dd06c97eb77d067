/*
 * STAND-IN: a small replacement for the Cryptolens licensing client, which no registry serves
 * here. It holds only the members that the plug-in calls. It stands for a licence server, so it
 * always refuses: nothing it is given activates or loads.
 */
package io.cryptolens.models;

public class ActivateModel {

    public final Integer ProductId;

    public final String Key;

    public final String MachineCode;

    public ActivateModel(Integer productId, String key, String machineCode) {
        this.ProductId = productId;
        this.Key = key;
        this.MachineCode = machineCode;
    }
}
