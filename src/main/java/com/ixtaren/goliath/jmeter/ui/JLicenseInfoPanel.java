/*
 * A two-column form listing the customer, expiration, key and plugin version, followed by fixed
 * contact details, with one title/value pair per grid row. Every row goes through the JLabel
 * overload of addLabel, which advances the shared GridBagConstraints row counter. Plain values
 * become trimmed content labels; links become link labels that carry a mouse listener for their
 * target.
 */
package com.ixtaren.goliath.jmeter.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License information panel.
 *
 */
public class JLicenseInfoPanel extends JPanel {

    private static final long serialVersionUID = -1648620231791060983L;

    private static final Logger LOGGER = LoggerFactory.getLogger(JLicenseInfoPanel.class);

    private static final int PADDING = 15;

    private static final String webSite = "www.vendor.example";
    private static final String contactUs = "support@vendor.example";
    private static final String slackChannel = "vendor@slack.com";

    public JLicenseInfoPanel(LicenseInfo licenseInfo) {

        super(new GridBagLayout());

        String pluginVersion = acquireProjectVersion();

        GridBagConstraints gbc = new GridBagConstraints();
        // Starts at -1 because addLabel increments the row before placing it, so the first row
        // lands at 0.
        gbc.gridy = -1;
        addLabel("Customer Name:", licenseInfo.getCustomerName(), gbc);
        addLabel("Expiration Date:", licenseInfo.getExpirationDate(), gbc);
        addLabel("Key:", licenseInfo.getKey(), gbc);
        addLabel("Product Version:", pluginVersion, gbc);
        addHyperlinkLabel("Web Site:", webSite, webSite, gbc);
        // The contact address is shown bare, but its link target gets a mailto: prefix.
        addHyperlinkLabel("Contact Us:", contactUs, "mailto:" + contactUs, gbc);
        addLabel("Slack Channel:", slackChannel, gbc);
    }

    private void addLabel(String title, String value, GridBagConstraints gbc) {
        JContentLabel contentLabel = new JContentLabel(value);
        addLabel(title, contentLabel, gbc);
    }

    private void addHyperlinkLabel(String title, String value, String hyperlink, GridBagConstraints gbc) {
        JLinkLabel linkLabel = new JLinkLabel(value, 14);
        linkLabel.addMouseListener(new LinkLabelMouseAdapter(hyperlink));
        addLabel(title, linkLabel, gbc);
    }

    /**
     * Titles sit in column 0 anchored east and values in column 1 anchored west, so each caption
     * is right-aligned beside left-aligned content. The 10-pixel top inset spaces the rows apart,
     * and the rows appear in the order of the calls.
     */
    private void addLabel(String title, JLabel value, GridBagConstraints gbc) {
        JTitleLabel titleLabel = new JTitleLabel(title);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets = new Insets(10, PADDING, 0, 0);
        add(titleLabel, gbc);
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        add(value, gbc);
    }

    private static class JTitleLabel extends JLabel {

        private static final long serialVersionUID = -8508116078898366399L;

        public JTitleLabel(String text){
            super(text);
            setPreferredSize(new Dimension(200,20));
            setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }

    private static class JContentLabel extends JLabel {

        private static final long serialVersionUID = -3071870249237933744L;

        public JContentLabel(String text){
            // StringUtils.trim accepts null, so a missing value, such as an absent version
            // property, shows as an empty label.
            super(StringUtils.trim(text));
            setPreferredSize(new Dimension(300,20));
            setHorizontalAlignment(SwingConstants.LEFT);
            setFont(ActivationStyles.getPromptFont(14));
        }
    }

    // Reads the plugin version from project.properties on the classpath.
    private String acquireProjectVersion(){
        // An IOException while loading is logged and gives "Unknown". If the file loads but has no
        // version key, null is returned instead.
        Properties properties = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("project.properties")){
            properties.load(in);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return "Unknown";
        }
        return properties.getProperty("version");
    }
}
