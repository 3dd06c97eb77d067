/*
 * A modal, fixed-size window showing the current license. It asks the activation manager's license
 * handler for that license, turns it into display strings through LicenseInfo, and places them in
 * a JLicenseInfoPanel.
 */
package com.ixtaren.goliath.jmeter.ui;

import com.ixtaren.goliath.jmeter.license.ActivationManager;
import com.ixtaren.goliath.jmeter.license.DefaultActivationManager;
import com.ixtaren.goliath.jmeter.license.License;
import com.ixtaren.goliath.jmeter.license.LicenseHandler;

import java.awt.Dimension;

import javax.swing.JDialog;

/**
 * License information dialog.
 *
 */
public class JLicenseInfoDialog extends JDialog {

    private static final long serialVersionUID = -1906180619796120501L;

    public JLicenseInfoDialog() {
        this(DefaultActivationManager.getInstance());
    }

    public JLicenseInfoDialog(ActivationManager activationManager) {
        super(DialogUtil.getTopJFrame(), "Splunk Listener License Information", true);
        setPreferredSize(new Dimension(561, 260));
        setResizable(false);
        LicenseHandler licenseHandler = activationManager.getLicenseHandler();
        // An absent license becomes null, which LicenseInfo shows as empty fields.
        License currentLicense = licenseHandler.getCurrentLicense().orElse(null);
        getContentPane().add(new JLicenseInfoPanel(new LicenseInfo(currentLicense)));
        pack();
    }

    /**
     * Builds a fresh dialog on each call, so it shows the license as it stands at that moment,
     * then centres it on the top frame.
     */
    public static void showDialog() {
        DialogUtil.showDialog(new JLicenseInfoDialog());
    }
}
