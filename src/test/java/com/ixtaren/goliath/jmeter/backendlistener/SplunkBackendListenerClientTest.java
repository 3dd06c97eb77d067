/*
 * Exercises SplunkBackendListenerClient end to end against a HecStandIn collector that is started
 * once for the class on a free port. Each test first publishes a Splunk config element through a
 * PreCompiler pass. It then builds listener parameters that name that config, and drives the
 * client through setupTest, handleSampleResults and teardownTest, in that order. Assertions read
 * the JSON events the collector received within a wait window, and the log lines that LogCapture
 * collected. The collector and the published config are shared by all tests, so each test
 * republishes the config it needs before running.
 */
package com.ixtaren.goliath.jmeter.backendlistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtaren.goliath.jmeter.SplunkListenerConfigGui;
import com.ixtaren.goliath.jmeter.SplunkListenerConfigTestElement;
import com.ixtaren.goliath.jmeter.SplunkListenerGui;
import com.ixtaren.goliath.jmeter.SplunkListenerTestElement;
import com.ixtaren.goliath.jmeter.TestJMeter;
import com.ixtaren.goliath.jmeter.TestJMeter.LogCapture;
import com.ixtaren.goliath.jmeter.constant.EnabledDisabled;
import com.ixtaren.goliath.jmeter.constant.SamplerLogOption;
import com.ixtaren.goliath.jmeter.license.DefaultActivationManager;
import com.ixtaren.goliath.jmeter.license.TestLicenses;
import com.ixtaren.splunk.SplunkService;
import com.ixtaren.splunk.model.EventMetadata;
import com.ixtaren.splunk.model.EventRecord;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.jmeter.engine.PreCompiler;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.testelement.TestPlan;
import org.apache.jmeter.visualizers.backend.BackendListenerContext;
import org.apache.jorphan.collections.HashTree;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class SplunkBackendListenerClientTest {

    /**
     * Shared by every test and read by publishConfig for its port; it is created in startCollector
     * and closed in stopCollector.
     */
    private static HecStandIn hec;

    @BeforeAll
    static void startCollector() throws Exception {
        // TestJMeter.init runs here once, before any test element or GUI the tests create.
        TestJMeter.init();
        hec = new HecStandIn(HecStandIn.freePort());
    }

    @AfterAll
    static void stopCollector() {
        hec.close();
    }

    /**
     * A config element pointed at the stand-in, published as JMeter does at test start.
     */
    private static void publishConfig(String token, SamplerLogOption logOption, EnabledDisabled serverLogs) {
        // Built through the GUI's createTestElement, so the element is of the same class a
        // user-made config would be.
        SplunkListenerConfigTestElement config = (SplunkListenerConfigTestElement) new SplunkListenerConfigGui()
                .createTestElement();
        config.setConfigVariable("splunk");
        config.setSplunkUrl("http://127.0.0.1/");
        // The URL carries no port; the HEC port is a separate field, set to the collector's port.
        config.setSplunkHecPort(String.valueOf(hec.port));
        config.setHecToken(token);
        config.setSamplerLogOption(logOption);
        // The stored value is the ordinal, so it depends on the declaration order of
        // EnabledDisabled.
        config.setCollectJmeterServerLogs(serverLogs.ordinal());
        // Called after every setter, so the values are in place before the plan is traversed.
        config.saveProperties();
        HashTree plan = new HashTree();
        plan.add(new TestPlan()).add(config);
        // Traversing a TestPlan tree with PreCompiler publishes the config under its variable
        // name, splunk, where a listener's reference can find it.
        plan.traverse(new PreCompiler());
    }

    /**
     * A listener's parameters; extra name and value pairs stand for rows added in a plain Backend
     * Listener.
     */
    private static BackendListenerContext listener(String reference, String metadata, String metrics,
            String... extraParameters) {
        SplunkListenerTestElement element = (SplunkListenerTestElement) new SplunkListenerGui().createTestElement();
        element.setConfigVariableReference(reference);
        element.setJmeterMetadata(metadata);
        element.setJmeterPerformanceMetrics(metrics);
        element.saveProperties();
        // Pairs are read as name then value, two at a time; an odd count would index past the end
        // of the array.
        for (int i = 0; i < extraParameters.length; i += 2) {
            element.getArguments().addArgument(extraParameters[i], extraParameters[i + 1]);
        }
        // The context is built from the element's arguments, so any extra rows sit alongside the
        // ones saveProperties wrote.
        return new BackendListenerContext(element.getArguments());
    }

    private static SampleResult sample(String label, boolean successful) {
        // Start and end are in milliseconds, so each sample lasts 200 - 123 = 77 ms from the same
        // fixed start.
        SampleResult result = SampleResult.createTestSample(1700000000123L, 1700000000200L);
        result.setSampleLabel(label);
        result.setSuccessful(successful);
        // The response code follows success: 200 for passing samples and 500 for failing ones.
        result.setResponseCode(successful ? "200" : "500");
        result.setThreadName("Users 1-1");
        return result;
    }

    /**
     * Runs one full lifecycle on a new client; teardownTest finishes before the caller reads the
     * collector, because the assertions expect everything to have been sent by then.
     */
    private static void run(DefaultActivationManager licence, BackendListenerContext context, SampleResult... results)
            throws Exception {
        SplunkBackendListenerClient client = new SplunkBackendListenerClient(licence);
        client.setupTest(context);
        client.handleSampleResults(List.of(results), context);
        client.teardownTest(context);
    }

    /**
     * Strips the HEC envelope and keeps only each event's inner event object.
     */
    private static List<JsonObject> bodies(List<JsonObject> events) {
        return events.stream().map(event -> event.getAsJsonObject("event")).collect(Collectors.toList());
    }

    @Test
    void failuresOnlySendsTheFailedSampleWithRunIdMetricsAndMetadataAndLogsTheSearchUrlAfterDraining()
            throws Exception {
        publishConfig(HecStandIn.TOKEN, SamplerLogOption.FAILURES_ONLY, EnabledDisabled.Disabled);
        SampleResult failed = sample("Login", false);
        try (LogCapture log = new LogCapture()) {
            run(TestLicenses.stored(TestLicenses.PERMANENT),
                    listener("splunk", "{\"testName\":\"smoke\"}", "SampleLabel;ResponseCode"),
                    sample("Home page", true), failed);

            // Only the failed Login sample may arrive, because FAILURES_ONLY drops the passing
            // Home page sample.
            List<JsonObject> events = hec.receivedWithin(500);
            assertEquals(1, events.size());
            JsonObject event = events.get(0);
            assertEquals("jmeter", event.get("index").getAsString());
            assertEquals("jmeter", event.get("sourcetype").getAsString());
            // HEC time is in seconds, so it must equal the sample's millisecond timestamp divided
            // by 1000, within 0.0001.
            assertEquals(failed.getTimeStamp() / 1000.0, event.get("time").getAsDouble(), 0.0001);
            JsonObject body = event.getAsJsonObject("event");
            // Exactly four keys: the two metrics that were asked for, the RunId the client adds,
            // and the metadata parsed as a JSON object.
            assertEquals(Set.of("RunId", "SampleLabel", "ResponseCode", "JMeterMetadata"), body.keySet());
            assertEquals("Login", body.get("SampleLabel").getAsString());
            assertEquals("smoke", body.getAsJsonObject("JMeterMetadata").get("testName").getAsString());
            String runId = body.get("RunId").getAsString();
            // The search URL logged at the end must contain the same RunId, which ties the log
            // line to the events that were sent.
            assertTrue(log.messages.stream().anyMatch(m -> m.contains("/en-US/app/search/search?q=") && m.contains(runId)));
        }
    }

    @Test
    void collectedServerLogsArriveDuringTheRunAndTheAppenderIsRemovedAtTheEnd() throws Exception {
        // ALWAYS sends every sample, and Enabled makes the client forward log events to HEC as
        // well.
        publishConfig(HecStandIn.TOKEN, SamplerLogOption.ALWAYS, EnabledDisabled.Enabled);
        SampleResult large = sample("Home page", true);
        // A 5000-character body checks that ResponseBody arrives whole.
        large.setResponseData("x".repeat(5000), "UTF-8");
        try (LogCapture log = new LogCapture()) {
            SplunkBackendListenerClient client = new SplunkBackendListenerClient(
                    TestLicenses.stored(TestLicenses.PERMANENT));
            BackendListenerContext context = listener("splunk", "", "SampleLabel;ResponseBody");
            client.setupTest(context);
            // Logged between setupTest and teardownTest, while the client is collecting logs.
            LoggerFactory.getLogger("test.run").info("hello from the run");
            client.handleSampleResults(List.of(large, sample("Login", false)), context);
            client.teardownTest(context);
        }
        List<JsonObject> bodies = bodies(hec.receivedWithin(500));
        JsonObject logged = bodies.stream().filter(b -> b.has("message")
                && "hello from the run".equals(b.get("message").getAsString())).findFirst().orElseThrow();
        List<JsonObject> samples = bodies.stream().filter(b -> b.has("SampleLabel")).collect(Collectors.toList());
        assertEquals(2, samples.size());
        assertEquals(5000, samples.stream().filter(b -> "Home page".equals(b.get("SampleLabel").getAsString()))
                .findFirst().orElseThrow().get("ResponseBody").getAsString().length());
        // Log events and sample events must carry the same RunId within one run.
        assertTrue(samples.stream().allMatch(b -> b.get("RunId").equals(logged.get("RunId"))));
        // Once teardownTest returns, no appender whose name starts with Splunk: may remain on the
        // root logger.
        assertTrue(((LoggerContext) LogManager.getContext(false)).getRootLogger().getAppenders().keySet().stream()
                .noneMatch(name -> name.startsWith("Splunk:")));
    }

    @Test
    void aBlankOrUnknownReferenceOrMetadataThatIsNotJsonStopsTheRunWithAClearError() throws Exception {
        publishConfig(HecStandIn.TOKEN, SamplerLogOption.ALWAYS, EnabledDisabled.Disabled);
        try (LogCapture log = new LogCapture()) {
            // Three bad contexts are run in turn with the same failed sample: a blank reference, a
            // reference under which no config was published, and metadata that is not JSON.
            for (BackendListenerContext context : List.of(listener("", "{}", "SampleLabel"),
                    listener("unknown", "{}", "SampleLabel"), listener("splunk", "abc", "SampleLabel"))) {
                run(TestLicenses.stored(TestLicenses.PERMANENT), context, sample("Login", false));
            }
            assertTrue(log.contains("Value of 'Config Variable Reference' must not be empty in 'Splunk Events Listener'"));
            assertTrue(log.contains("unknown doesn't reference to any existing 'Splunk Listener Config'"));
            assertTrue(log.contains("The value of 'Splunk Jmeter Metadata' must be a valid JSON"));
        }
        // None of the three runs may reach the collector.
        assertEquals(List.of(), hec.receivedWithin(500));
    }

    @Test
    void withoutAValidLicenceTheListenerLogsTheBannerAndSendsNothing() throws Exception {
        publishConfig(HecStandIn.TOKEN, SamplerLogOption.ALWAYS, EnabledDisabled.Disabled);
        try (LogCapture log = new LogCapture()) {
            // First a manager with no stored licence, then one that holds the expired licence; the
            // expired banner also prints the customer name that TestLicense returns.
            run(TestLicenses.withoutLicence(), listener("splunk", "", "SampleLabel"), sample("Login", false));
            assertTrue(log.contains("Splunk Listener License Invalid"));
            run(TestLicenses.stored(TestLicenses.EXPIRED), listener("splunk", "", "SampleLabel"), sample("Login", false));
            assertTrue(log.contains("Splunk Listener License Expired"));
            assertTrue(log.contains("# Customer Name: ACME Testing"));
        }
        assertEquals(List.of(), hec.receivedWithin(500));
    }

    @Test
    void aWrongTokenIsLoggedAsAClientErrorAndDropped() throws Exception {
        // The token does not match HecStandIn.TOKEN, so the collector answers 403; the client logs
        // the error and the event is not delivered.
        publishConfig("wrong-token", SamplerLogOption.ALWAYS, EnabledDisabled.Disabled);
        try (LogCapture log = new LogCapture()) {
            run(TestLicenses.stored(TestLicenses.PERMANENT), listener("splunk", "", "SampleLabel"),
                    sample("Login", false));
            assertTrue(log.contains("Forbidden, http event collector token is invalid, status code:403"));
        }
        assertEquals(List.of(), hec.receivedWithin(500));
    }

    @Test
    void aStoreWhoseExtensionIsNeitherJksNorP12LeavesTheJvmDefaultStoreType() throws Exception {
        publishConfig(HecStandIn.TOKEN, SamplerLogOption.NEVER, EnabledDisabled.Disabled);
        try {
            // Extra listener rows set a truststore path and password; with a .pfx extension the
            // path is set but no store type is.
            run(TestLicenses.stored(TestLicenses.PERMANENT), listener("splunk", "", "SampleLabel", "truststore.path",
                    "ca.pfx", "truststore.pw", "changeit"));
            assertEquals("ca.pfx", System.getProperty("javax.net.ssl.trustStore"));
            assertNull(System.getProperty("javax.net.ssl.trustStoreType"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    void aSenderInterruptedWhileIdleEndsAndStopsTheService() throws Exception {
        // A SplunkService constructed directly starts a sender thread, which isServiceThread
        // recognises by its name.
        SplunkService service = new SplunkService("http://127.0.0.1:" + hec.port, HecStandIn.TOKEN,
                new EventMetadata("jmeter", "jmeter"), null);
        Thread sender = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> service.isServiceThread(thread.getName())).findFirst().orElseThrow();
        // Interrupting the idle sender must end the thread and mark the service stopped; join
        // waits up to 5 seconds.
        sender.interrupt();
        sender.join(5000);
        assertTrue(service.isStopped());
    }

    @Test
    void aRefusedConnectionIsRetriedUntilTheCollectorAnswers() throws Exception {
        // Nothing listens on this port yet, so the first connection attempts are refused.
        int port = HecStandIn.freePort();
        try (LogCapture log = new LogCapture()) {
            SplunkService service = new SplunkService("http://127.0.0.1:" + port, HecStandIn.TOKEN,
                    new EventMetadata("jmeter", "jmeter"), null);
            service.send(new EventRecord(1700000000000L, "{\"RunId\":\"late\"}"));
            // 1.5 s gives the sender time to fail at least once and log a retry.
            Thread.sleep(1500);
            assertTrue(log.contains("Retry connect"));
            // The collector starts later on the same port; after close, the loop polls every 100
            // ms for up to 300 tries (30 s) until the service stops.
            try (HecStandIn late = new HecStandIn(port)) {
                service.close();
                for (int i = 0; i < 300 && !service.isStopped(); i++) {
                    Thread.sleep(100);
                }
                assertTrue(service.isStopped());
                // The event queued before the collector existed still arrives intact after the
                // retries.
                assertEquals("late", late.receivedWithin(500).get(0).getAsJsonObject("event").get("RunId").getAsString());
            }
        }
    }
}
