/*
 * The shared form behind both activation dialogs: a hidden status prompt, a labelled text field
 * and a row of controls supplied by the subclass, laid out on a grid. Subclasses provide the label
 * text, the controls and the actual activate call. Their button listeners hand the field's text to
 * executeActivation, which trims it, calls activate and reports success or failure in the prompt.
 * The activation manager is the shared DefaultActivationManager instance unless one is passed in.
 */
package com.ixtaren.goliath.jmeter.ui;

import com.ixtaren.commons.license.exception.LicenseExpiredException;
import com.ixtaren.commons.license.exception.LicenseFileNotFoundException;
import com.ixtaren.commons.license.exception.LicenseInvalidException;
import com.ixtaren.goliath.jmeter.PluginMenuManager;
import com.ixtaren.goliath.jmeter.license.ActivationManager;
import com.ixtaren.goliath.jmeter.license.DefaultActivationManager;
import com.ixtaren.goliath.jmeter.license.License;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic activation panel.
 *
 */
abstract class JActivationPanel extends JPanel {

    private static final long serialVersionUID = -6585046919259521108L;

    private static final Logger LOGGER = LoggerFactory.getLogger(JActivationPanel.class);

    protected static final Dimension ACTIVATE_LABEL_SIZE = new Dimension(80, 20);
    protected static final int TEXT_FIELD_COLUMNS = 35;
    
    protected static final String ACTIVATE_BUTTON_TEXT = "Activate";
    
    protected static final int PADDING = 15;

    protected final JActivationPromptLabel activationPrompt = new JActivationPromptLabel();
    protected final JTextField activationTextField;
    protected final ActivationManager activationManager;
    
    protected JActivationPanel(JActivationDialog dialog) {
        this(dialog, DefaultActivationManager.getInstance());
    }

    /**
     * Lays out three rows: the prompt spans both columns in row 0, the label and text field sit in
     * row 1, and the control area goes in column 1 of row 2, pinned to the right. getInputLabel
     * and getControlArea run inside this superclass constructor, so overrides must not rely on
     * subclass fields being set yet.
     */
    protected JActivationPanel(JActivationDialog dialog, ActivationManager activationManager) {
        super(new GridBagLayout());
        this.activationManager = activationManager;
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(PADDING, PADDING, 0, 0);
        
        add(activationPrompt, gbc);
        
        JLabel label = new JLabel(getInputLabel()); //License/Key File
        label.setPreferredSize(ACTIVATE_LABEL_SIZE);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(PADDING, PADDING, 0, 0);
        add(label, gbc);
        
        // The field must be assigned before getControlArea is called, because subclasses hand it
        // to their button listeners.
        activationTextField = new JTextField(TEXT_FIELD_COLUMNS);
        activationTextField.setHorizontalAlignment(SwingConstants.LEFT);
        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.insets = new Insets(PADDING, PADDING, 0, PADDING);
        add(activationTextField, gbc);
        
        gbc.gridy = 2;
        gbc.insets = new Insets(PADDING, 0, PADDING, PADDING);
        gbc.anchor = GridBagConstraints.EAST;
        
        add(getControlArea(dialog), gbc);
    }

    /**
     * Blank or whitespace-only input returns quietly and leaves the prompt as it was. Any
     * exception from activate, checked or not, is caught: the prompt turns red and the error is
     * logged. On success the prompt turns green and the plugin menu is refreshed.
     */
    protected void executeActivation(JActivationDialog dialog, final String activation) {
        String cleanedActivation = activation.trim();
        if (StringUtils.isBlank(cleanedActivation)){
            return; //do not display any message if licence key is blank
        }
        try {
            activate(cleanedActivation);
            activationPrompt.setForeground(ActivationStyles.getSuccessColor());
            activationPrompt.setText("Splunk Listener activated successfully");
            PluginMenuManager.getInstance().updatePerfmeterMenu();
        } catch (Exception ex) {
            activationPrompt.setForeground(ActivationStyles.getWarnColor());
            activationPrompt.setText("Activation failed (See details in the log)");
            LOGGER.error("Activation failed: " + ex.getMessage(), ex);
        }
        // The prompt starts hidden, so the dialog is repacked to grow around it once it shows.
        activationPrompt.setVisible(true);
        dialog.pack();
    }

    protected abstract String getInputLabel();

    protected abstract Component getControlArea(JActivationDialog dialog);

    protected abstract License activate(String activation)
            throws LicenseInvalidException, LicenseExpiredException, LicenseFileNotFoundException, IOException;
}
