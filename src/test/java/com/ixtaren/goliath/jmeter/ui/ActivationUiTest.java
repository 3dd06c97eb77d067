/*
 * Exercises the Swing activation dialogs and the licence information panel, locating widgets by
 * walking the component tree with find. The dialog tests type into the text field, click Activate,
 * and then check the prompt label's visibility, text and colour. A subclass of JActivationPanel
 * drives executeActivation directly against a manager whose handler uses a test licence provider.
 * LicenseInfo's formatting is checked for permanent, expired and trial licences.
 */
package com.ixtaren.goliath.jmeter.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtaren.commons.license.exception.LicenseExpiredException;
import com.ixtaren.commons.license.exception.LicenseInvalidException;
import com.ixtaren.goliath.jmeter.TestJMeter;
import com.ixtaren.goliath.jmeter.license.ActivationManager;
import com.ixtaren.goliath.jmeter.license.License;
import com.ixtaren.goliath.jmeter.license.TestLicenses;
import com.ixtaren.goliath.jmeter.license.TestLicenses.TestLicense;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActivationUiTest {

    @BeforeAll
    static void init() {
        TestJMeter.init();
    }

    /**
     * Depth-first search that returns matches in component order; a matching container is added
     * and also searched inside.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    @Test
    void blankInputDoesNothingAndARefusedKeyOrAMissingFileShowsTheRedPrompt() {
        // Both dialog kinds go through the same steps.
        for (JActivationDialog dialog : List.of(new JOnlineActivationDialog(), new JOfflineActivationDialog())) {
            JTextField input = find(dialog, JTextField.class).get(0);
            JActivationPromptLabel prompt = find(dialog, JActivationPromptLabel.class).get(0);
            JButton activate = find(dialog, JButton.class).stream().filter(b -> "Activate".equals(b.getText()))
                    .findFirst().orElseThrow();

            // Whitespace-only input must leave the prompt hidden, so blank input is ignored rather
            // than reported.
            input.setText("   ");
            activate.doClick();
            assertFalse(prompt.isVisible());
            // The online dialog gets an unknown key and the offline one a file that does not
            // exist; both must fail and show the warn-coloured failure prompt.
            input.setText(dialog instanceof JOnlineActivationDialog ? "SOME-KEY" : "no-such-licence.skm");
            activate.doClick();
            assertTrue(prompt.isVisible());
            assertEquals("Activation failed (See details in the log)", prompt.getText());
            assertEquals(ActivationStyles.getWarnColor(), prompt.getForeground());
            dialog.dispose();
        }
    }

    @Test
    void anAcceptedKeyShowsTheGreenPrompt() throws Exception {
        ActivationManager manager = TestLicenses.withoutLicence();
        JActivationDialog dialog = new JActivationDialog("activation");
        // An anonymous subclass supplies the three hooks; activate goes through the manager's
        // handler, whose TestLicenseProvider accepts only PERM-KEY.
        JActivationPanel panel = new JActivationPanel(dialog, manager) {
            private static final long serialVersionUID = 1L;

            @Override
            protected String getInputLabel() {
                return "License Key:";
            }

            @Override
            protected Component getControlArea(JActivationDialog owner) {
                return new JPanel();
            }

            @Override
            protected License activate(String activation) throws IOException, LicenseExpiredException,
                    LicenseInvalidException {
                return activationManager.getLicenseHandler().activateOnline(activation);
            }
        };

        // The surrounding spaces are deliberate: activation can succeed only if they are removed
        // before the provider's exact match on PERM-KEY.
        panel.executeActivation(dialog, " PERM-KEY ");
        assertEquals("Splunk Listener activated successfully", panel.activationPrompt.getText());
        assertEquals(ActivationStyles.getSuccessColor(), panel.activationPrompt.getForeground());
        // A successful activation also leaves the manager activated.
        assertTrue(manager.isActivated());
        dialog.dispose();
    }

    @Test
    void pluginInformationShowsCustomerExpirationKeyAndProductVersion() {
        // Labels are gathered from the whole panel tree; the expected product version comes from
        // the test.project.version system property.
        List<String> shown = find(new JLicenseInfoPanel(new LicenseInfo(TestLicenses.PERMANENT)), JLabel.class)
                .stream().map(JLabel::getText).collect(Collectors.toList());

        assertTrue(shown.containsAll(List.of("ACME Testing", "Permanent", "PERM-KEY",
                System.getProperty("test.project.version"))), shown.toString());
        // An expired licence gets the EXPIRED suffix and a trial licence gets (Trial), each placed
        // after the formatted date.
        assertEquals("January 01, 2020 - EXPIRED", LicenseInfo.buildExpirationDate(TestLicenses.EXPIRED));
        assertEquals("December 31, 2099 (Trial)", LicenseInfo.buildExpirationDate(
                new TestLicense("TRIAL-KEY", new Date(4102401600000L), false, true)));
    }
}
