/*
 * Builds the JMeter GUI panel for the Splunk backend listener and copies its fields to and from a
 * SplunkListenerTestElement. The panel has a text field for the config variable reference, a text
 * area for metadata, and one checkbox per MetricField constant, where each checkbox index equals
 * that constant's ordinal. configure loads the element's arguments into the widgets, and
 * modifyTestElement writes the widgets back as a separator-joined metric list and saves the
 * arguments. createTestElement seeds a new element with defaults taken from the plugin
 * configuration or from SplunkListenerConstants.
 */
package com.ixtaren.goliath.jmeter;

import com.ixtaren.goliath.jmeter.backendlistener.JMeterSplunkPluginConfig;
import com.ixtaren.goliath.jmeter.backendlistener.SplunkBackendListenerClient;
import com.ixtaren.goliath.jmeter.constant.MetricField;
import com.ixtaren.goliath.jmeter.constant.SplunkListenerConstants;
import com.ixtaren.goliath.jmeter.util.GuiUtils;
import com.ixtaren.goliath.jmeter.util.MetricsUtils;
import com.ixtaren.splunk.utils.LazyInit;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.gui.GUIMenuSortOrder;
import org.apache.jmeter.gui.util.VerticalPanel;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.visualizers.gui.AbstractListenerGui;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GUIMenuSortOrder(99)
public class SplunkListenerGui extends AbstractListenerGui {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(SplunkListenerGui.class);

    /**
     * The plugin configuration is used only for defaults in createTestElement; it is wrapped in
     * LazyInit with the JMeterSplunkPluginConfig constructor and read through get().
     */
    private final LazyInit<JMeterSplunkPluginConfig> pluginConfig = new LazyInit<>(JMeterSplunkPluginConfig::new);

    private final JTextField configVariableReference = new JTextField(35);

    private final JTextArea jmeterMetadata = new JTextArea(3, 0);

    /**
     * Kept in MetricField declaration order, because configure and modifyTestElement both map list
     * positions to ordinals; reordering or filtering these entries would attach names to the wrong
     * boxes.
     */
    private final ArrayList<JCheckBox> jmeterPerformanceMetrics = new ArrayList<>();

    public SplunkListenerGui() {
        for (MetricField field : MetricField.values()) {
            // Labels split camel case by inserting a space between a lowercase letter and the
            // uppercase letter after it, so a name like ResponseTime would show as Response Time;
            // the label is never parsed back.
            jmeterPerformanceMetrics.add(new JCheckBox(field.name().replaceAll("([a-z])([A-Z])", "$1 $2")));
        }
        init();
    }

    @Override
    public String getStaticLabel() {
        return SplunkListenerConstants.LISTENER_NAME;
    }

    @Override
    public String getLabelResource() {
        return null;
    }

    @Override
    public void configure(TestElement testElement) {
        super.configure(testElement);
        // Elements of other types stop after the base configure.
        if (!(testElement instanceof SplunkListenerTestElement)) {
            return;
        }

        // Clearing first matters because the loop below only ever checks boxes; without it, boxes
        // from a previously shown element would stay checked.
        uncheckCheckboxes();

        SplunkListenerTestElement slTestElement = (SplunkListenerTestElement) testElement;
        slTestElement.loadProperties();
        configVariableReference.setText(slTestElement.getConfigVariableReference());
        jmeterMetadata.setText(slTestElement.getJmeterMetadata());
        List<String> metrics = new ArrayList<>();
        // A blank or null list leaves every box unchecked.
        if (StringUtils.isNotBlank(slTestElement.getJmeterPerformanceMetrics())) {
            String[] fieldArray = slTestElement.getJmeterPerformanceMetrics().split(SplunkListenerConstants.LIST_SEPARATOR);
            metrics.addAll(Arrays.asList(fieldArray));
        }

        // Duplicates are dropped, and a token that is not a MetricField name makes valueOf throw;
        // it is logged and skipped so the remaining metrics still load.
        metrics.stream().distinct().forEach(metric -> {
            try {
                int i = MetricField.valueOf(metric).ordinal();
                jmeterPerformanceMetrics.get(i).setSelected(true);
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("Unsupported Field: {}", metric);
            }
        });
    }

    @Override
    public TestElement createTestElement() {
        SplunkListenerTestElement slTestElement = new SplunkListenerTestElement();
        configureTestElement(slTestElement);
        slTestElement.setName(getStaticLabel());

        // Defaults come from the plugin configuration when present and from
        // SplunkListenerConstants otherwise; saveProperties then writes them into the backend
        // arguments.
        slTestElement.setJmeterMetadata(getDefaultJmeterMetadata());
        slTestElement.setJmeterPerformanceMetrics(getDefaultJmeterPerformanceMetrics());

        slTestElement.saveProperties();
        return slTestElement;
    }

    @Override
    public void modifyTestElement(TestElement testElement) {
        if (!(testElement instanceof SplunkListenerTestElement)) {
            return;
        }

        SplunkListenerTestElement slTestElement = (SplunkListenerTestElement) testElement;

        super.configureTestElement(testElement);
        slTestElement.setConfigVariableReference(configVariableReference.getText());
        slTestElement.setJmeterMetadata(jmeterMetadata.getText());

        // Joins the checked boxes in ordinal order; for example, with boxes 0 and 2 checked the
        // result is the first and third MetricField names with one LIST_SEPARATOR between them,
        // and with no box checked it is an empty string.
        StringBuilder metrics = new StringBuilder();
        for (int i = 0; i < jmeterPerformanceMetrics.size(); i++) {
            if (jmeterPerformanceMetrics.get(i).isSelected()) {
                if (metrics.length() > 0) {
                    metrics.append(SplunkListenerConstants.LIST_SEPARATOR);
                }
                metrics.append(MetricField.values()[i]);
            }
        }

        slTestElement.setJmeterPerformanceMetrics(metrics.toString());
        slTestElement.saveProperties();

        this.configureTestElement(slTestElement);
        // The classname tells the BackendListener which client class to instantiate at run time.
        slTestElement.setClassname(SplunkBackendListenerClient.class.getName());
    }

    @Override
    public void clearGui() {
        super.clearGui();
        configVariableReference.setText("");
        jmeterMetadata.setText("");
        uncheckCheckboxes();
    }

    private void uncheckCheckboxes() {
        for (JCheckBox f : jmeterPerformanceMetrics) {
            f.setSelected(false);
        }
    }

    private String getDefaultJmeterPerformanceMetrics() {
        JMeterSplunkPluginConfig splunkPluginConfig = pluginConfig.get();

        String configuredJmeterPerformanceMetrics = splunkPluginConfig.getParameter(SplunkListenerConstants.KEY_JMETER_PERFORMANCE_METRICS);

        // A configured list is normalized through MetricsUtils.formatMetrics, and a blank one
        // falls back to the constant default.
        return StringUtils.isNotBlank(configuredJmeterPerformanceMetrics)
            ? MetricsUtils.formatMetrics(configuredJmeterPerformanceMetrics)
            : SplunkListenerConstants.DEFAULT_JMETER_PERFORMANCE_METRICS;
    }

    private String getDefaultJmeterMetadata() {
        JMeterSplunkPluginConfig splunkPluginConfig = pluginConfig.get();
        String configuredJmeterMetadata = splunkPluginConfig.getParameter(SplunkListenerConstants.KEY_JMETER_METADATA);
        return StringUtils.isNotBlank(configuredJmeterMetadata) ? configuredJmeterMetadata : SplunkListenerConstants.DEFAULT_JMETER_METADATA;
    }

    private JPanel makeConfigVariableReferencePanel() {
        JPanel panel = new JPanel();

        setEtchedTitledBorder(panel, "Variable Name Bound to Connection");

        panel.setLayout(new GridBagLayout());

        GridBagConstraints c = GuiUtils.getGridBagConstraints();

        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = 0;
        panel.add(new JLabel("Config Variable Reference:"), c);
        c.weightx = 1d;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(configVariableReference, c);
        return panel;
    }

    private JPanel makeJMeterMetadataPanel() {
        JPanel panel = new JPanel();

        setEtchedTitledBorder(panel, "Splunk JMeter Metadata");

        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = GuiUtils.getGridBagConstraints();
        c.weightx = 1d;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(jmeterMetadata, c);

        return panel;
    }

    private void setEtchedTitledBorder(JPanel panel, String title) {
        Border border = BorderFactory.createEtchedBorder();
        border = BorderFactory.createTitledBorder(border, title);
        panel.setBorder(border);
    }

    private JPanel makeFieldFilterPanel() {
        JPanel panel = new JPanel();
        setEtchedTitledBorder(panel, "JMeter Performance Metrics");

        panel.setLayout(new MigLayout("flowy"));
        for (int i = 0; i < jmeterPerformanceMetrics.size(); i++) {
            JCheckBox jCheckBox = jmeterPerformanceMetrics.get(i);
            panel.add(jCheckBox, getMetricsConstraints(i));
        }

        return panel;
    }

    /**
     * The MigLayout sizes w 220! and h 20! fix each checkbox at that size; under the flowy layout,
     * wrap on indices 5, 11, 17 and so on ends a column, so each column holds six boxes.
     */
    private String getMetricsConstraints(int i) {
        String s = "w 220!, h 20!";

        // start a new column after every sixth checkbox
        if ((i + 1) % 6 == 0) {
            s = s.concat(", wrap");
        }

        return s;
    }

    private JPanel makeMainPanel() {
        // Stacks the three sections with a vertical gap of 15, under an empty top border of the
        // same size.
        VerticalPanel mainPanel = new VerticalPanel(15, 0F);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
        mainPanel.add(makeConfigVariableReferencePanel());
        mainPanel.add(makeJMeterMetadataPanel());
        mainPanel.add(makeFieldFilterPanel());
        return mainPanel;
    }

    /**
     * Called once from the constructor after the checkboxes exist, since makeFieldFilterPanel
     * reads that list.
     */
    private void init() {
        setLayout(new BorderLayout(0, 5));
        setBorder(makeBorder());
        add(makeTitlePanel(), BorderLayout.NORTH);
        add(makeMainPanel(), BorderLayout.CENTER);
    }
}
