/*
 * A status label that starts hidden and green; JActivationPanel recolours it, sets its text and
 * shows it after each activation attempt.
 */
package com.ixtaren.goliath.jmeter.ui;

import javax.swing.JLabel;

/**
 * Activation prompt label.
 *
 */
public class JActivationPromptLabel extends JLabel {

    private static final long serialVersionUID = 1903999411226276819L;

    public JActivationPromptLabel(){
        setForeground(ActivationStyles.getSuccessColor());
        setVisible(false);
    }
}
