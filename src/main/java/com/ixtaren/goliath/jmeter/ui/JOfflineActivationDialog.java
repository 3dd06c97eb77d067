/*
 * A modal dialog for activating from a license file: it hosts a JOfflineActivationPanel bound to
 * itself and packs to fit.
 */
package com.ixtaren.goliath.jmeter.ui;

/**
 * Offline activation dialog.
 *
 */
public class JOfflineActivationDialog extends JActivationDialog {

    private static final long serialVersionUID = -1906180619796120501L;

    public JOfflineActivationDialog() {
        super("Splunk Listener Activation Offline");
        add(new JOfflineActivationPanel(this));
        pack();
    }

    public static void showDialog() {
        DialogUtil.showDialog(new JOfflineActivationDialog());
    }

}
