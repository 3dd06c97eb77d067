/*
 * Colours and font shared by the activation and license screens: red for failures, green darkened
 * twice for success, and a bold font at a size the caller picks.
 */
package com.ixtaren.goliath.jmeter.ui;

import java.awt.Color;
import java.awt.Font;

/**
 * Styles for license activation dialog components .
 *
 */
public class ActivationStyles {

    private ActivationStyles() {
    }

    public static Color getWarnColor(){
        return Color.RED;
    }

    public static Color getSuccessColor(){
        return Color.GREEN.darker().darker();
    }

    public static Font getPromptFont(int size){
        return new Font("Arial", Font.BOLD,  size);
    }
}
