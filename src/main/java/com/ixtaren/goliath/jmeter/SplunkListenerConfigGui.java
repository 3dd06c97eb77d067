/*
 * Swing editor, shown in the JMeter GUI, for the listener settings element. createTestElement
 * builds a new SplunkListenerConfigTestElement filled from plugin parameters or constants.
 * configure copies an element's values into the fields after loadProperties, and modifyTestElement
 * writes the fields back and ends with saveProperties. The constructor fills the combo boxes in
 * enum declaration order, so index type and server-log collection travel as positions in those
 * enums, while sampler logging travels as its label. Port and batch size fields take only digits
 * and show an error when they lose focus without a positive integer.
 */
package com.ixtaren.goliath.jmeter;

import com.ixtaren.goliath.jmeter.backendlistener.JMeterSplunkPluginConfig;
import com.ixtaren.goliath.jmeter.constant.EnabledDisabled;
import com.ixtaren.goliath.jmeter.constant.IndexType;
import com.ixtaren.goliath.jmeter.constant.SamplerLogOption;
import com.ixtaren.goliath.jmeter.constant.SplunkListenerConfigConstants;
import com.ixtaren.goliath.jmeter.util.GuiUtils;
import com.ixtaren.splunk.utils.LazyInit;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.jmeter.config.gui.AbstractConfigGui;
import org.apache.jmeter.gui.GUIMenuSortOrder;
import org.apache.jmeter.gui.util.VerticalPanel;
import org.apache.jmeter.testelement.TestElement;

@GUIMenuSortOrder(99)
public class SplunkListenerConfigGui extends AbstractConfigGui {

    private static final long serialVersionUID = -5829909897477734721L;

    /**
     * Plugin parameter source, read only by createTestElement for the defaults of a new element.
     */
    private final LazyInit<JMeterSplunkPluginConfig> pluginConfig = new LazyInit<>(JMeterSplunkPluginConfig::new);

    private final JTextField configVariable = new JTextField(35);

    private final JTextField splunkUrl = new JTextField(35);

    private final JTextField splunkWebPort = new JTextField(6);

    private final JTextField splunkMgmtPort = new JTextField(6);

    private final JTextField splunkHecPort = new JTextField(6);

    private final JTextField hecToken = new JTextField(35);

    private final JTextField index = new JTextField(35);

    private final JTextField sourceType = new JTextField(35);

    /**
     * Items are IndexType names in declaration order; the element keeps the selected position, so
     * reordering IndexType changes what saved positions mean.
     */
    private final JComboBox<String> indexType = new JComboBox<>();

    private final JTextField maxBatchSize = new JTextField(35);

    /**
     * Items are SamplerLogOption labels; modifyTestElement maps the selection back through
     * SamplerLogOption.fromLabel, and configure selects by label.
     */
    private final JComboBox<String> sampleLogOptions = new JComboBox<>();
    /**
     * Items are EnabledDisabled names in declaration order, and the selected position is what the
     * element stores.
     */
    private final JComboBox<String> collectJmeterServerLogs = new JComboBox<>();

    /**
     * Each loop adds items in enum declaration order, which fixes the position mapping that
     * configure and modifyTestElement rely on.
     */
    public SplunkListenerConfigGui() {
        for (SamplerLogOption level : SamplerLogOption.values()) {
            sampleLogOptions.addItem(level.getLabel());
        }

        for (IndexType type : IndexType.values()) {
            indexType.addItem(type.getName());
        }

        for (EnabledDisabled enabledDisabled : EnabledDisabled.values()) {
            collectJmeterServerLogs.addItem(enabledDisabled.name());
        }

        // Only the three port fields and the batch size get the digit filter and the
        // positive-integer check on focus loss; the other text fields accept any text.
        onlyAllowToInputDigital(splunkWebPort);
        onlyAllowToInputDigital(splunkMgmtPort);
        onlyAllowToInputDigital(splunkHecPort);
        onlyAllowToInputDigital(maxBatchSize);
        init();
    }

    @Override
    public void clearGui() {
        super.clearGui();
        configVariable.setText(StringUtils.EMPTY);
        splunkUrl.setText(StringUtils.EMPTY);
        splunkWebPort.setText(StringUtils.EMPTY);
        splunkMgmtPort.setText(StringUtils.EMPTY);
        splunkHecPort.setText(StringUtils.EMPTY);
        hecToken.setText(StringUtils.EMPTY);
        index.setText(StringUtils.EMPTY);
        sourceType.setText(StringUtils.EMPTY);
        // Index -1 leaves a combo box with nothing selected instead of picking its first item.
        indexType.setSelectedIndex(-1);
        maxBatchSize.setText(StringUtils.EMPTY);
        sampleLogOptions.setSelectedIndex(-1);
        collectJmeterServerLogs.setSelectedIndex(-1);
    }

    /**
     * Both listeners hold the same field: one filters keys as they are typed, and the other checks
     * the whole text when focus leaves.
     */
    private void onlyAllowToInputDigital(JTextField textField) {
        textField.addKeyListener(new NonDigitalFilter(textField));
        textField.addFocusListener(new NonDigitalFocusListener(textField));
    }

    @Override
    public String getStaticLabel() {
        return SplunkListenerConfigConstants.LISTENER_CONFIG_NAME;
    }

    @Override
    public String getLabelResource() {
        return null;
    }

    @Override
    public TestElement createTestElement() {
        // configureTestElement, from the JMeter base class, sets the element's name, GUI class and
        // test class before any plugin value is set.
        SplunkListenerConfigTestElement slcTestElement = new SplunkListenerConfigTestElement();
        configureTestElement(slcTestElement);
        // Replaces the name taken from the title panel, so a new element is named after the static
        // label.
        slcTestElement.setName(getStaticLabel());
        JMeterSplunkPluginConfig splunkPluginConfig = pluginConfig.get();
        // A blank plugin parameter (null, empty or whitespace) falls back to the default shown.
        slcTestElement.setSplunkUrl(getValueOrDefault(splunkPluginConfig, SplunkListenerConfigConstants.KEY_SPLUNK_URL,
            SplunkListenerConfigConstants.DEFAULT_SPLUNK_URL));
        slcTestElement.setSplunkWebPort(getValueOrDefault(splunkPluginConfig, SplunkListenerConfigConstants.KEY_SPLUNK_WEB_PORT,
            SplunkListenerConfigConstants.DEFAULT_SPLUNK_WEB_PORT));
        slcTestElement.setSplunkMgmtPort(getValueOrDefault(splunkPluginConfig, SplunkListenerConfigConstants.KEY_SPLUNK_MGMT_PORT,
            SplunkListenerConfigConstants.DEFAULT_SPLUNK_MGMT_PORT));
        slcTestElement.setSplunkHecPort(getValueOrDefault(splunkPluginConfig, SplunkListenerConfigConstants.KEY_SPLUNK_HEC_PORT,
            SplunkListenerConfigConstants.DEFAULT_SPLUNK_HEC_PORT));
        slcTestElement.setHecToken(getValueOrDefault(splunkPluginConfig, SplunkListenerConfigConstants.KEY_HEC_TOKEN,
            SplunkListenerConfigConstants.DEFAULT_HEC_TOKEN));
        slcTestElement.setIndex(getValueOrDefault(splunkPluginConfig, SplunkListenerConfigConstants.KEY_INDEX,
            SplunkListenerConfigConstants.DEFAULT_INDEX));
        // These five values always come from constants; only the URL, ports, token and index can
        // be preset through plugin parameters, and the config variable is not set here.
        slcTestElement.setSourceType(SplunkListenerConfigConstants.DEFAULT_SOURCE_TYPE);
        slcTestElement.setIndexType(SplunkListenerConfigConstants.DEFAULT_INDEX_TYPE);
        slcTestElement.setMaxBatchSize(SplunkListenerConfigConstants.DEFAULT_MAX_BATCH_SIZE);
        slcTestElement.setSamplerLogOption(SplunkListenerConfigConstants.DEFAULT_SAMPLER_LOG_OPTION);
        slcTestElement.setCollectJmeterServerLogs(SplunkListenerConfigConstants.DEFAULT_COLLECT_JMETER_SERVER_LOGS);
        // Called after every setter, mirroring configure, which calls loadProperties before any
        // getter.
        slcTestElement.saveProperties();
        return slcTestElement;
    }

    @Override
    public void configure(TestElement testElement) {
        // Runs before the type check, so the title panel is filled even for an element of another
        // type.
        super.configure(testElement);
        if (!(testElement instanceof SplunkListenerConfigTestElement)) {
            return;
        }
        SplunkListenerConfigTestElement slcTestElement = (SplunkListenerConfigTestElement) testElement;
        // Must come before the getters below; it is the read step that pairs with saveProperties
        // in createTestElement and modifyTestElement.
        slcTestElement.loadProperties();

        configVariable.setText(slcTestElement.getConfigVariable());
        splunkUrl.setText(slcTestElement.getSplunkUrl());
        splunkWebPort.setText(slcTestElement.getSplunkWebPort());
        splunkMgmtPort.setText(slcTestElement.getSplunkMgmtPort());
        splunkHecPort.setText(slcTestElement.getSplunkHecPort());
        hecToken.setText(slcTestElement.getHecToken());
        index.setText(slcTestElement.getIndex());
        sourceType.setText(slcTestElement.getSourceType());
        // The stored position selects directly: -1 clears the selection, while a value below -1 or
        // not less than the item count makes JComboBox.setSelectedIndex throw
        // IllegalArgumentException.
        indexType.setSelectedIndex(slcTestElement.getIndexType());
        maxBatchSize.setText(slcTestElement.getMaxBatchSize());
        // Matched by label string; a label not among the items leaves the previous selection in
        // place.
        sampleLogOptions.setSelectedItem(slcTestElement.getSamplerLogOption().getLabel());
        // Same bounds rule as the index type position above.
        collectJmeterServerLogs.setSelectedIndex(slcTestElement.getCollectJmeterServerLogs());
    }

    @Override
    public void modifyTestElement(TestElement testElement) {
        if (!(testElement instanceof SplunkListenerConfigTestElement)) {
            return;
        }
        SplunkListenerConfigTestElement slcTestElement = (SplunkListenerConfigTestElement) testElement;
        // clear() drops every property before configureTestElement restores name and classes, so
        // nothing of the element's previous state survives except what is written below.
        slcTestElement.clear();
        configureTestElement(slcTestElement);

        // Text is copied as shown, without trimming or parsing.
        slcTestElement.setConfigVariable(configVariable.getText());
        slcTestElement.setSplunkUrl(splunkUrl.getText());
        slcTestElement.setSplunkWebPort(splunkWebPort.getText());
        slcTestElement.setSplunkMgmtPort(splunkMgmtPort.getText());
        slcTestElement.setSplunkHecPort(splunkHecPort.getText());
        slcTestElement.setHecToken(hecToken.getText());
        slcTestElement.setIndex(index.getText());
        slcTestElement.setSourceType(sourceType.getText());
        // Stores the selected position, or -1 with nothing selected, as after clearGui.
        slcTestElement.setIndexType(indexType.getSelectedIndex());
        slcTestElement.setMaxBatchSize(maxBatchSize.getText());
        // Turns the shown label back into its enum; getSelectedItem is null when nothing is
        // selected.
        slcTestElement.setSamplerLogOption(SamplerLogOption.fromLabel((String) sampleLogOptions.getSelectedItem()));
        slcTestElement.setCollectJmeterServerLogs(collectJmeterServerLogs.getSelectedIndex());
        slcTestElement.saveProperties();
    }

    private void init() {
        // Title panel on top and the settings panel filling the centre, 5 pixels apart vertically.
        setLayout(new BorderLayout(0, 5));
        setBorder(makeBorder());

        add(makeTitlePanel(), BorderLayout.NORTH);
        add(makeMainPanel(), BorderLayout.CENTER);
    }

    private JPanel makeMainPanel() {
        // Stacks the four bordered sections top to bottom with a 15-pixel gap, left-aligned.
        VerticalPanel mainPanel = new VerticalPanel(15, 0f);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
        mainPanel.add(makeConfigVariablePanel());
        mainPanel.add(makeConfigPanel());
        mainPanel.add(makeDataTransmissionPanel());
        mainPanel.add(makeLoggingPanel());
        return mainPanel;
    }

    private JPanel makeConfigVariablePanel() {
        JPanel panel = new JPanel();
        setEtchedTitledBorder(panel, "Variable Name Bound to Connection");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = GuiUtils.getGridBagConstraints();
        // A RELATIVE column with fixed row 0 puts the label and field side by side; weight and
        // horizontal fill are set only before the field, so the field takes all spare width.
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;
        panel.add(new JLabel("Config Variable:"), c);
        c.weightx = 1.0D;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(configVariable, c);
        return panel;
    }

    private JPanel makeConfigPanel() {
        JPanel panel = new JPanel();
        setEtchedTitledBorder(panel, "Splunk Connection Details");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = GuiUtils.getGridBagConstraints();
        panel.add(new JLabel("Splunk URL:"), c);
        panel.add(new JLabel("HEC Token:"), c);
        panel.add(new JLabel("Index:"), c);
        panel.add(new JLabel("Source Type:"), c);
        panel.add(new JLabel("Index Type:"), c);
        // The address panel goes to column 1, row 0; switching gridy to RELATIVE then stacks each
        // later field on the next row, so fields must be added in the same order as their labels.
        setSecondColumnConstraints(c);
        panel.add(makeSplunkAddressAndPortsPanel(), c);
        c.gridy = GridBagConstraints.RELATIVE;
        panel.add(hecToken, c);
        panel.add(index, c);
        panel.add(sourceType, c);
        panel.add(indexType, c);
        return panel;
    }

    private JPanel makeSplunkAddressAndPortsPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        // Fresh constraints: every component here sits in row 0, one column after another.
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.LINE_START;
        c.weightx = 1.0D;

        panel.add(splunkUrl, c);
        // Weight 1 went only to the URL field, so it takes the spare width while the ports keep
        // their six-column width.
        c.weightx = 0.0D;
        insertLabelAndTextField(panel, "Splunk Web Port:", splunkWebPort, c);
        insertLabelAndTextField(panel, "Splunk Mgmt Port:", splunkMgmtPort, c);
        insertLabelAndTextField(panel, "Splunk HEC Port:", splunkHecPort, c);
        return panel;
    }

    private void insertLabelAndTextField(JPanel panel, String label, JTextField textField, GridBagConstraints c) {
        // Insets are left at 5 on return; each call resets them, giving 8 pixels before every
        // label and 5 between a label and its field.
        c.insets = new Insets(0, 8, 0, 0);
        panel.add(new JLabel(label), c);
        c.insets = new Insets(0, 5, 0, 0);
        panel.add(textField, c);
    }

    private JPanel makeLoggingPanel() {
        JPanel panel = new JPanel();
        setEtchedTitledBorder(panel, "JMeter Logging");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = GuiUtils.getGridBagConstraints();
        panel.add(new JLabel("Sampler Response Logging:"), c);
        panel.add(new JLabel("Collect JMeter Server Logs:"), c);
        // Same two-column pattern as the connection panel: the first control goes at row 0 and the
        // next on the following row.
        setSecondColumnConstraints(c);
        panel.add(sampleLogOptions, c);
        c.gridy = GridBagConstraints.RELATIVE;
        panel.add(collectJmeterServerLogs, c);
        return panel;
    }

    private JPanel makeDataTransmissionPanel() {
        JPanel panel = new JPanel();
        setEtchedTitledBorder(panel, "Data Transmission");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = GuiUtils.getGridBagConstraints();
        panel.add(new JLabel("Max Batch Size(Mbs):"), c);
        setSecondColumnConstraints(c);
        panel.add(maxBatchSize, c);
        return panel;
    }

    private void setEtchedTitledBorder(JPanel panel, String title) {
        Border border = BorderFactory.createEtchedBorder();
        border = BorderFactory.createTitledBorder(border, title);
        panel.setBorder(border);
    }

    /**
     * Mutates the caller's shared constraints object; callers add the first second-column
     * component right after, then set gridy to RELATIVE if more follow.
     */
    private void setSecondColumnConstraints(GridBagConstraints gridBagConstraints) {
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.CENTER;
    }

    private String getValueOrDefault(JMeterSplunkPluginConfig splunkPluginConfig, String paramName, String defaultValue) {
        String value = splunkPluginConfig.getParameter(paramName);
        // A value with any non-whitespace character is returned untrimmed; for example "  " yields
        // defaultValue, while " a" stays " a".
        return StringUtils.isNotBlank(value) ? value : defaultValue;
    }

    /**
     * Rejects empty or non-positive text when a digit-only field loses focus, which the key filter
     * alone cannot do for a field left empty.
     */
    private static class NonDigitalFocusListener implements FocusListener {

        private final JTextField textField;

        public NonDigitalFocusListener(JTextField textField) {
            this.textField = textField;
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            String text = textField.getText();
            // Leading zeros are already stripped on key release, so "0" arrives here as "" and is
            // caught by the length check. Text that is not an int, such as pasted letters or a
            // number too large, reads as 0. After the error, focus is pulled back to the field.
            if (text.length() == 0 || NumberUtils.toInt(text) <= 0) {
                // A null parent places the dialog independently of the editor's window.
                JOptionPane.showMessageDialog(null, "Please input a positive integer.", "Illegal Set", JOptionPane.ERROR_MESSAGE);
                textField.requestFocus();
            }
        }
    }

    /**
     * Keeps a field digit-only while typing: other characters are consumed in keyTyped before the
     * field inserts them, and leading zeros are stripped on each key release.
     */
    private static class NonDigitalFilter extends KeyAdapter {

        private final JTextField textField;
        private final List<Integer> allowedKeys = new ArrayList<>();

        public NonDigitalFilter(JTextField textField) {
            this.textField = textField;
            // Backspace and delete pass through so the user can still erase.
            allowedKeys.add(KeyEvent.VK_BACK_SPACE);
            allowedKeys.add(KeyEvent.VK_DELETE);
        }

        @Override
        public void keyTyped(KeyEvent e) {
            if (notAllowed(e)) {
                e.consume();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
            String text = textField.getText();
            // For example "007" becomes "7", and "000" becomes empty, which the focus check then
            // rejects; setText runs only when something is stripped.
            if (text.startsWith("0")) {
                text = text.replaceAll("^(0+)", "");
                textField.setText(text);
            }
        }

        private boolean isDigital(KeyEvent e) {
            String numbers = "0123456789";
            // indexOf gives -1 for any character outside the ten digits, including control
            // characters.
            return numbers.indexOf(e.getKeyChar()) >= 0;
        }

        private boolean notAllowed(KeyEvent e) {
            if (isDigital(e)) {
                return false;
            } else {
                // The typed character is compared as an int with VK_BACK_SPACE (8) and VK_DELETE
                // (127), which equal the backspace and delete character codes, so those two keys
                // pass.
                return !allowedKeys.contains((int) e.getKeyChar());
            }
        }
    }
}
