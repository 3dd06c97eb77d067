/*
 * A key-based activation form: its single Activate button sends the field's text through
 * executeActivation, which calls activate to hand the trimmed key to the license handler's online
 * activation.
 */
package com.ixtaren.goliath.jmeter.ui;

import com.ixtaren.commons.license.exception.LicenseExpiredException;
import com.ixtaren.commons.license.exception.LicenseFileNotFoundException;
import com.ixtaren.commons.license.exception.LicenseInvalidException;
import com.ixtaren.goliath.jmeter.license.License;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JTextField;

/**
 * Online activation panel.
 *
 */
public class JOnlineActivationPanel extends JActivationPanel {

    private static final long serialVersionUID = 8849841940146963412L;

    /**
     * Accepts only the online dialog type, though the base class needs just a JActivationDialog.
     */
    public JOnlineActivationPanel(JOnlineActivationDialog dialog) {
        super(dialog);
    }

    @Override
    protected String getInputLabel() {
        return "License Key:";
    }

    @Override
    protected Component getControlArea(JActivationDialog dialog) {

        // The button alone is the control area; the base layout places it in column 1 of the last
        // row, anchored east.
        return new JActivationButton(ACTIVATE_BUTTON_TEXT, new OnlineActivationActionListener(dialog, activationTextField));
    }

    @Override
    protected License activate(String activation)
            throws LicenseInvalidException, LicenseExpiredException, LicenseFileNotFoundException, IOException {
        return activationManager.getLicenseHandler().activateOnline(activation);
    }

    private class OnlineActivationActionListener implements ActionListener {

        private final JActivationDialog dialog;
        private final JTextField textField;

        public OnlineActivationActionListener(JActivationDialog dialog, JTextField textField) {
            this.dialog = dialog;
            this.textField = textField;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The untrimmed text goes in; executeActivation trims it and ignores blank keys.
            String key = textField.getText();
            executeActivation(dialog, key);
        }
    }
}
