/*
 * A right-aligned button that registers the given listener and sizes itself from its caption.
 */
package com.ixtaren.goliath.jmeter.ui;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Activation button.
 *
 */
public class JActivationButton extends JButton {

    private static final long serialVersionUID = -6036982914470957576L;

    public JActivationButton(String text, ActionListener actionListener){

        super(text);
        // Width is ten pixels per character, so "Select File" (11 characters) gets 110 by 28
        // pixels.
        setPreferredSize(new Dimension(text.length()*10, 28));
        addActionListener(actionListener);
        setAlignmentX(RIGHT_ALIGNMENT);
    }
}
