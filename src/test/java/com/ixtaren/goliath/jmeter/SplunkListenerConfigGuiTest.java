/*
 * Tests the Splunk listener config element together with its GUI. It covers where a new element
 * takes its defaults, how the numeric text fields filter keys, and whether every setting survives
 * a GUI round trip, a .jmx save and reload, and publication as JSON at test start. The settings
 * helper turns an element into one list, so each round trip is checked with a single assertion.
 */
package com.ixtaren.goliath.jmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtaren.goliath.jmeter.constant.SamplerLogOption;
import com.google.gson.Gson;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTextField;

import org.apache.jmeter.control.gui.TestPlanGui;
import org.apache.jmeter.engine.PreCompiler;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jorphan.collections.HashTree;
import org.apache.jorphan.collections.SearchByClass;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SplunkListenerConfigGuiTest {

    @BeforeAll
    static void init() {
        TestJMeter.init();
    }

    /**
     * Lists the twelve settings in a fixed order, so two configs compare equal only when every
     * setting matches. Arrays.asList is used because entries such as the config variable can be
     * null, which List.of rejects.
     */
    private static List<Object> settings(SplunkListenerConfig config) {
        return Arrays.asList(config.getConfigVariable(), config.getSplunkUrl(), config.getSplunkWebPort(),
                config.getSplunkMgmtPort(), config.getSplunkHecPort(), config.getHecToken(), config.getIndex(),
                config.getSourceType(), config.getIndexType(), config.getMaxBatchSize(),
                config.getSamplerLogOption(), config.getCollectJmeterServerLogs());
    }

    @Test
    void aNewElementTakesItsDefaultsFromThePropertiesFileElseTheBuiltInOnes() throws Exception {
        // The file sets only the URL, HEC port, token and index. The other values in the expected
        // list match the built-in ones, which shows that each unset key falls back on its own.
        SplunkListenerConfigTestElement configured = (SplunkListenerConfigTestElement) TestJMeter
                .createWithPropertiesFile("splunk.url=http://splunk.example\nsplunk.hec.port=18088\nhec.token=abc\n"
                        + "index=perf\n", new SplunkListenerConfigGui());
        SplunkListenerConfigTestElement builtIn = (SplunkListenerConfigTestElement) new SplunkListenerConfigGui()
                .createTestElement();

        // The config variable stays null in both lists because neither the file nor the defaults
        // set it.
        assertEquals(Arrays.asList(null, "http://splunk.example", "8000", "8089", "18088", "abc", "perf", "jmeter", 0,
                "1", SamplerLogOption.FAILURES_ONLY, 1), settings(configured));
        assertEquals(Arrays.asList(null, "https://127.0.0.1", "8000", "8089", "8088", "", "jmeter", "jmeter", 0, "1",
                SamplerLogOption.FAILURES_ONLY, 1), settings(builtIn));
    }

    @Test
    void everyFieldSurvivesSaveAndReopenAndIsPublishedAsJsonAtTestStart() throws Exception {
        SplunkListenerConfigGui gui = new SplunkListenerConfigGui();
        SplunkListenerConfigTestElement edited = (SplunkListenerConfigTestElement) gui.createTestElement();
        edited.setConfigVariable("perf");
        edited.setSplunkUrl("http://splunk.example");
        edited.setSplunkWebPort("18000");
        edited.setSplunkMgmtPort("18089");
        edited.setSplunkHecPort("18088");
        edited.setHecToken("token");
        edited.setIndex("perf-index");
        edited.setSourceType("perf-type");
        // Index type 1 is the second combo position, METRICS in IndexType order. Like the server
        // logs value 0 below, it differs from the default, so the round trip shows the choice is
        // carried over rather than reset.
        edited.setIndexType(1);
        edited.setMaxBatchSize("5");
        edited.setSamplerLogOption(SamplerLogOption.ALWAYS);
        edited.setCollectJmeterServerLogs(0);
        edited.saveProperties();
        // configure loads the GUI from the element, and modifyTestElement writes the GUI back into
        // a fresh element, so saved holds only what the fields kept.
        gui.configure(edited);
        SplunkListenerConfigTestElement saved = (SplunkListenerConfigTestElement) gui.createTestElement();
        gui.modifyTestElement(saved);
        HashTree plan = new HashTree();
        // The config element goes under a test plan so that the saved .jmx has a normal plan tree.
        plan.add(new TestPlanGui().createTestElement()).add(saved);

        HashTree reopened = TestJMeter.saveAndReload(plan);
        SearchByClass<SplunkListenerConfigTestElement> search = new SearchByClass<>(
                SplunkListenerConfigTestElement.class);
        reopened.traverse(search);
        SplunkListenerConfigGui reopenedGui = new SplunkListenerConfigGui();
        // Only one config element was added, so the first search result is that element.
        reopenedGui.configure(search.getSearchResults().iterator().next());
        SplunkListenerConfigTestElement shown = (SplunkListenerConfigTestElement) reopenedGui.createTestElement();
        reopenedGui.modifyTestElement(shown);
        // The comparison is with edited, not saved, so it covers the whole path from the setters
        // through the GUI and the file.
        assertEquals(settings(edited), settings(shown));

        // PreCompiler's traversal of the reloaded tree must put the settings, as JSON, into the
        // current thread's variables. The name is SPLUNK_LISTENER_CONFIG_VARIABLE_ followed by the
        // config variable perf.
        reopened.traverse(new PreCompiler());
        String published = JMeterContextService.getContext().getVariables()
                .get("SPLUNK_LISTENER_CONFIG_VARIABLE_perf");
        // Gson fills a SplunkListenerConfigImpl from the published text, so the JSON must carry
        // every setting under names that map back to its fields.
        assertEquals(settings(edited), settings(new Gson().fromJson(published, SplunkListenerConfigImpl.class)));
    }

    @Test
    void anUnsetServerLogsChoiceReadsAsDisabled() {
        // A config built directly has no server logs choice set, and it reads as false, unlike the
        // 1 that a GUI-created element gets.
        assertFalse(new SplunkListenerConfigImpl().isCollectJmeterServerLogs());
    }

    @Test
    void portAndBatchSizeFieldsTakeDigitsOnlyWithoutLeadingZeros() throws Exception {
        SplunkListenerConfigGui gui = new SplunkListenerConfigGui();
        // The fields are looked up by their declared names, so renaming one in the GUI breaks this
        // test.
        for (String name : List.of("splunkWebPort", "splunkMgmtPort", "splunkHecPort", "maxBatchSize")) {
            Field field = SplunkListenerConfigGui.class.getDeclaredField(name);
            field.setAccessible(true);
            JTextField textField = (JTextField) field.get(gui);
            KeyEvent letter = new KeyEvent(textField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a');
            KeyEvent digit = new KeyEvent(textField, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '7');
            // Starting from 0050, the key release must strip the leading zeros to give 50. The
            // typed 7 is only checked for not being consumed, because calling listeners directly
            // does not edit the text.
            textField.setText("0050");
            // Every key listener gets each event, so the test holds whichever listener does the
            // filtering.
            for (KeyListener listener : textField.getKeyListeners()) {
                listener.keyTyped(letter);
                listener.keyTyped(digit);
                listener.keyReleased(new KeyEvent(textField, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_0, '0'));
            }
            // Consuming the key-typed event is what keeps a letter out of the field.
            assertTrue(letter.isConsumed(), name);
            assertFalse(digit.isConsumed(), name);
            assertEquals("50", textField.getText(), name);
        }
    }
}
