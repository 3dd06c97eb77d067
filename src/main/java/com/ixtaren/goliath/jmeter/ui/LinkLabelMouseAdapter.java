/*
 * Opens a hyperlink with the desktop's default handlers when its component is clicked. The scheme
 * prefix chooses between mail and browse, and any failure is logged instead of thrown.
 */
package com.ixtaren.goliath.jmeter.ui;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the hyperlink on a click: a mailto: link in the mail program, any other in the browser.
 */
public class LinkLabelMouseAdapter extends MouseAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinkLabelMouseAdapter.class);

    private final String hyperlink;

    public LinkLabelMouseAdapter(String hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        try {
            if (hyperlink.startsWith("mailto:")) {
                Desktop.getDesktop().mail(new URI(hyperlink));
            } else {
                Desktop.getDesktop().browse(new URI(hyperlink.contains("://") ? hyperlink : "https://" + hyperlink));
            }
        } catch (Exception ex) {
            // This catch also takes an unsupported desktop and a malformed URI.
            LOGGER.error("Could not open " + hyperlink + ": " + ex.getMessage(), ex);
        }
    }
}
