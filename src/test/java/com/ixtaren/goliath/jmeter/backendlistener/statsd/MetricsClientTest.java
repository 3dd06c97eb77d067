/*
 * Checks that MetricsClient turns sample results into StatsD lines sent over UDP. A loopback
 * DatagramSocket on a system-chosen port is opened before each test and closed after it. sendBatch
 * sets up a client with a permanent licence, hands it one batch of samples, reads a single
 * datagram and splits it into lines. The tests cover exact-name and regular-expression sampler
 * lists, a pattern that fails setup, and setupTest refusing a missing or expired licence.
 */
package com.ixtaren.goliath.jmeter.backendlistener.statsd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtaren.goliath.jmeter.TestJMeter;
import com.ixtaren.goliath.jmeter.license.DefaultActivationManager;
import com.ixtaren.goliath.jmeter.license.TestLicenses;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.visualizers.backend.BackendListenerContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MetricsClientTest {

    private DatagramSocket statsd;

    @BeforeEach
    void listen() throws Exception {
        TestJMeter.init();
        // Port 0 lets the system pick a free port; context reads it back with getLocalPort.
        statsd = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The 5 s timeout makes receive throw instead of hanging when no datagram comes.
        statsd.setSoTimeout(5000);
    }

    @AfterEach
    void close() {
        statsd.close();
    }

    private BackendListenerContext context(String samplersList, boolean regexp) {
        // The port is this socket's own, so the client sends straight to the test's listener.
        return new BackendListenerContext(Map.of(MetricsClient.HOST, "127.0.0.1",
                MetricsClient.PORT, String.valueOf(statsd.getLocalPort()), MetricsClient.SAMPLERS_LIST, samplersList,
                MetricsClient.USE_REGEXP_FOR_SAMPLERS_LIST, String.valueOf(regexp)));
    }

    private MetricsClient client(DefaultActivationManager licence) {
        MetricsClient client = new MetricsClient();
        // The licence is set through the field, so it must be assigned before setupTest is called.
        client.activationManager = licence;
        return client;
    }

    /**
     * Sends one batch of samples with these labels and returns the lines of the datagram received.
     */
    private List<String> sendBatch(String samplersList, boolean regexp, String... labels) throws Exception {
        MetricsClient client = client(TestLicenses.stored(TestLicenses.PERMANENT));
        BackendListenerContext context = context(samplersList, regexp);
        client.setupTest(context);
        client.handleSampleResults(Arrays.stream(labels).map(label -> {
            SampleResult result = SampleResult.createTestSample(10L);
            result.setSampleLabel(label);
            result.setThreadName("Users 1-1");
            return result;
        }).collect(Collectors.toList()), context);
        // 65536 bytes covers the largest UDP payload, so the whole batch in one datagram is read
        // in full.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        statsd.receive(packet);
        return List.of(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n"));
    }

    @Test
    void samplesNamedInTheListGoOutAsOneDatagramOfStatsdLines() throws Exception {
        List<String> lines = sendBatch("Login;Home page", false, "Login", "Logout", "Home page");

        // Two of the three labels are listed, and 30 lines for two samples means 15 metric lines
        // per sample.
        assertEquals(30, lines.size());
        // Every line is a jmeter. metric of type c, g or s, tagged with thread and label; the
        // space in Home page becomes an underscore.
        assertTrue(lines.stream().allMatch(
                line -> line.matches("jmeter\\.\\w+:[^|]*\\|[cgs]\\|#thread_name:Users 1-1,sample_label:(Login|Home_page)")),
                lines.toString());
        assertTrue(lines.contains("jmeter.SampleCount:1|c|#thread_name:Users 1-1,sample_label:Home_page"));
    }

    @Test
    void aRegexpListMatchesByExpressionAndAnInvalidOneFailsSetup() throws Exception {
        // The pattern ^log yields 30 lines and no Home_page, so it selects Login and Logout; the
        // lowercase pattern must therefore match without regard to case.
        List<String> lines = sendBatch("^log", true, "Login", "Logout", "Home page");

        assertEquals(30, lines.size());
        assertTrue(lines.stream().noneMatch(line -> line.contains("Home_page")));
        // An unparsable pattern such as ( surfaces from setupTest as a PatternSyntaxException.
        assertThrows(PatternSyntaxException.class,
                () -> client(TestLicenses.stored(TestLicenses.PERMANENT)).setupTest(context("(", true)));
    }

    @Test
    void setupRefusesToRunWithoutAValidLicence() throws Exception {
        for (DefaultActivationManager licence : List.of(TestLicenses.withoutLicence(),
                TestLicenses.stored(TestLicenses.EXPIRED))) {
            // A missing licence and an expired one both fail setup with the same message.
            Exception refused = assertThrows(Exception.class, () -> client(licence).setupTest(context("", false)));
            assertEquals("License is either invalid or expired", refused.getMessage());
        }
    }
}
