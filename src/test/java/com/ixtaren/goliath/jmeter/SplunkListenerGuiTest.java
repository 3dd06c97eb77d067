/*
 * Tests the Splunk backend listener GUI. It checks that JMeter metadata and performance metrics
 * default from the properties file or else from the built-in constants. It also checks that the
 * config variable reference and the ticked metrics survive a GUI and .jmx round trip, with the
 * element still naming SplunkBackendListenerClient as its client class.
 */
package com.ixtaren.goliath.jmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixtaren.goliath.jmeter.backendlistener.SplunkBackendListenerClient;
import com.ixtaren.goliath.jmeter.constant.SplunkListenerConstants;

import org.apache.jmeter.control.gui.TestPlanGui;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.collections.SearchByClass;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SplunkListenerGuiTest {

    @BeforeAll
    static void init() {
        TestJMeter.init();
    }

    @Test
    void aNewElementGetsItsMetadataAndMetricsFromThePropertiesFileElseTheBuiltInOnes() throws Exception {
        // The file lists the metrics separated by commas with a space. The element holds them
        // joined by semicolons with no spaces, as the assertion below shows.
        SplunkListenerTestElement configured = (SplunkListenerTestElement) TestJMeter.createWithPropertiesFile(
                "jmeter.metadata={\"testName\":\"nightly\"}\njmeter.performance.metrics=Latency, ResponseCode\n",
                new SplunkListenerGui());
        SplunkListenerTestElement builtIn = (SplunkListenerTestElement) new SplunkListenerGui().createTestElement();

        assertEquals("{\"testName\":\"nightly\"}", configured.getJmeterMetadata());
        assertEquals("Latency;ResponseCode", configured.getJmeterPerformanceMetrics());
        assertEquals(SplunkListenerConstants.DEFAULT_JMETER_METADATA, builtIn.getJmeterMetadata());
        assertEquals(SplunkListenerConstants.DEFAULT_JMETER_PERFORMANCE_METRICS, builtIn.getJmeterPerformanceMetrics());
    }

    @Test
    void tickedMetricsSurviveSaveAndReopenAndTheListenerRunsTheSplunkClient() throws Exception {
        SplunkListenerGui gui = new SplunkListenerGui();
        SplunkListenerTestElement edited = (SplunkListenerTestElement) gui.createTestElement();
        edited.setConfigVariableReference("perf");
        // The list is out of order and includes an unknown name. After the round trip only
        // Latency;ResponseCode comes back, so the GUI rebuilds the value from the metrics it can
        // tick, in its own order.
        edited.setJmeterPerformanceMetrics("ResponseCode;NoSuchMetric;Latency");
        edited.saveProperties();
        gui.configure(edited);
        SplunkListenerTestElement saved = (SplunkListenerTestElement) gui.createTestElement();
        gui.modifyTestElement(saved);
        // The GUI writes the backend client class name into the element, and the check after the
        // reload shows that the name is saved with the plan.
        assertEquals(SplunkBackendListenerClient.class.getName(), saved.getClassname());
        HashTree plan = new HashTree();
        plan.add(new TestPlanGui().createTestElement()).add(saved);

        SearchByClass<SplunkListenerTestElement> search = new SearchByClass<>(SplunkListenerTestElement.class);
        TestJMeter.saveAndReload(plan).traverse(search);
        SplunkListenerGui reopenedGui = new SplunkListenerGui();
        reopenedGui.configure(search.getSearchResults().iterator().next());
        SplunkListenerTestElement shown = (SplunkListenerTestElement) reopenedGui.createTestElement();
        reopenedGui.modifyTestElement(shown);

        assertEquals("perf", shown.getConfigVariableReference());
        assertEquals("Latency;ResponseCode", shown.getJmeterPerformanceMetrics());
        assertEquals(SplunkBackendListenerClient.class.getName(), shown.getClassname());
    }
}
