/*
 * A modal dialog for activating with a license key: it hosts a JOnlineActivationPanel bound to
 * itself and packs to fit.
 */
package com.ixtaren.goliath.jmeter.ui;

/**
 * Online activation dialog.
 *
 */
public class JOnlineActivationDialog extends JActivationDialog {

    private static final long serialVersionUID = -1906180619796120501L;

    public JOnlineActivationDialog() {
        super("Splunk Listener Activation Online");
        add(new JOnlineActivationPanel(this));
        pack();
    }

    public static void showDialog() {

        DialogUtil.showDialog(new JOnlineActivationDialog());
    }

}
