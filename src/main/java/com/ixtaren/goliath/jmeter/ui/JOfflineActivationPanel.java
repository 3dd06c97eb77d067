/*
 * A file-based activation form. A Select File button fills the text field from a file chooser. An
 * Activate button passes the field's text to the shared executeActivation flow, which ends with
 * activate opening that path as a File for the license handler's offline activation.
 */
package com.ixtaren.goliath.jmeter.ui;

import com.ixtaren.commons.license.exception.LicenseExpiredException;
import com.ixtaren.commons.license.exception.LicenseFileNotFoundException;
import com.ixtaren.commons.license.exception.LicenseInvalidException;
import com.ixtaren.goliath.jmeter.license.License;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Offline activation panel.
 *
 */
public class JOfflineActivationPanel extends JActivationPanel {

    private static final long serialVersionUID = -2898989682841258390L;

    /**
     * One chooser serves every click, so its current directory carries over between selections. It
     * is read only from a listener, after construction, because it is initialised only after the
     * superclass constructor has called getControlArea.
     */
    private final JFileChooser fileChooser = new JFileChooser();

    public JOfflineActivationPanel(JActivationDialog dialog) {
        super(dialog);
    }

    @Override
    protected String getInputLabel() {
        return "License File:";
    }

    @Override
    protected Component getControlArea(JActivationDialog dialog) {
        // Leaves a 5-pixel gap between the two buttons, with file selection on the left and
        // activation on the right.
        JPanel buttonPanel = new JPanel(new BorderLayout(5, 0));

        JActivationButton btnFile = new JActivationButton("Select File", new FileSelectionActionListener(dialog, activationTextField));
        buttonPanel.add(btnFile, BorderLayout.WEST);

        JActivationButton btnActive = new JActivationButton(ACTIVATE_BUTTON_TEXT, new OfflineActivationActionListener(dialog, activationTextField));
        buttonPanel.add(btnActive, BorderLayout.EAST);

        return buttonPanel;
    }


    @Override
    protected License activate(String activation)
            throws LicenseInvalidException, LicenseExpiredException, LicenseFileNotFoundException, IOException {

        // The path arrives already trimmed; a relative path resolves against the working
        // directory.
        return activationManager.getLicenseHandler()
                .activateOffline(new File(activation));
    }



    private class FileSelectionActionListener implements ActionListener {

        private final JDialog dialog;
        private final JTextField textField;

        FileSelectionActionListener(JDialog dialog, JTextField textField) {
            this.dialog = dialog;
            this.textField = textField;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Cancelling or closing the chooser leaves the field's existing text unchanged.
            int returnVal = fileChooser.showOpenDialog(dialog);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                textField.setText(file.getAbsolutePath());
            }
        }
    }

    private class OfflineActivationActionListener implements ActionListener {

        private final JActivationDialog dialog;
        private final JTextField textField;

        OfflineActivationActionListener(JActivationDialog dialog, JTextField textField) {
            this.dialog = dialog;
            this.textField = textField;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The raw text is passed on; trimming and the blank check happen in executeActivation.
            String filePath = textField.getText();
            executeActivation(dialog, filePath);
        }
    }
}
