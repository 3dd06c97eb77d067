/*
 * Builds a Swing label styled as a hyperlink, with underlined blue text in the prompt font at the
 * given size and a hand cursor. Clicks are handled by a listener attached separately.
 */
package com.ixtaren.goliath.jmeter.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A label drawn as a hyperlink. LinkLabelMouseAdapter opens its target.
 */
public class JLinkLabel extends JLabel {

    private static final long serialVersionUID = 3419027634283702145L;

    public JLinkLabel(String text, int fontSize) {
        // Wrapping the text in html tags makes JLabel render the u element as an underline.
        super("<html><u>" + text + "</u></html>");
        setPreferredSize(new Dimension(300, 20));
        setHorizontalAlignment(SwingConstants.LEFT);
        setFont(ActivationStyles.getPromptFont(fontSize));
        setForeground(Color.BLUE);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
