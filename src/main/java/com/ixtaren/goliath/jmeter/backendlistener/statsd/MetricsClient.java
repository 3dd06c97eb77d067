/*
 * Acts as a JMeter backend listener that turns sample results into StatsD-style text lines and
 * ships them over UDP. getDefaultParameters lists the settings; setupTest checks activation,
 * builds the UdpSender, reads the metric prefix and compiles an optional label filter. setupTest
 * must run before handleSampleResults, which uses the sender and filter it sets. Each batch is
 * filtered by label, formatted by toStatsdMetric with tags cleaned by sanitize, and joined into
 * one payload for a single send call.
 */
package com.ixtaren.goliath.jmeter.backendlistener.statsd;

import com.ixtaren.goliath.jmeter.license.ActivationManager;
import com.ixtaren.goliath.jmeter.license.DefaultActivationManager;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.visualizers.backend.AbstractBackendListenerClient;
import org.apache.jmeter.visualizers.backend.BackendListenerContext;

public class MetricsClient extends AbstractBackendListenerClient {
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String ROOT_METRICS_PREFIX = "rootMetricsPrefix";
	public static final String SAMPLERS_LIST = "samplersList";
	public static final String USE_REGEXP_FOR_SAMPLERS_LIST = "useRegexpForSamplersList";

	private static final String SEPARATOR = ";";
	private static final String DEFAULT_METRICS_PREFIX = "jmeter.";
	private static final int DEFAULT_PORT = 8125;

	/**
	 * Label filter built in setupTest; when the samplers list is empty it stays null and every
	 * result is sent.
	 */
	Pattern pattern;
	String rootMetricsPrefix = DEFAULT_METRICS_PREFIX;
	IMetricsSender sender;
	/**
	 * Consulted once in setupTest to decide whether the listener may run at all.
	 */
	ActivationManager activationManager = DefaultActivationManager.getInstance();

	@Override
	public Arguments getDefaultParameters() {
		// Names and defaults JMeter offers for this listener's parameters; DEFAULT_PORT and
		// DEFAULT_METRICS_PREFIX are reused as fallbacks in setupTest.
		Arguments arguments = new Arguments();

		arguments.addArgument(HOST, "");
		arguments.addArgument(PORT, String.valueOf(DEFAULT_PORT));
		arguments.addArgument(ROOT_METRICS_PREFIX, DEFAULT_METRICS_PREFIX);
		arguments.addArgument(SAMPLERS_LIST, "");
		arguments.addArgument(USE_REGEXP_FOR_SAMPLERS_LIST, "false");

		return arguments;
	}

	@Override
	public void setupTest(BackendListenerContext context) throws Exception {
		// Failing here aborts setup before any sender or filter is created.
		if (!activationManager.isActivated()) {
			throw new Exception("License is either invalid or expired");
		}
		String statsdHost = context.getParameter(HOST);
		int statsdPort = context.getIntParameter(PORT, DEFAULT_PORT);

		// The host is resolved now, so an unresolvable name makes setupTest fail with
		// UnknownHostException.
		sender = new UdpSender(statsdHost, statsdPort);

		String samplersList = context.getParameter(SAMPLERS_LIST, "");
		boolean useRegexpForSamplersList = context.getBooleanParameter(USE_REGEXP_FOR_SAMPLERS_LIST, false);

		rootMetricsPrefix = context.getParameter(ROOT_METRICS_PREFIX, DEFAULT_METRICS_PREFIX);

		String matchStr = samplersList;
		// Each non-blank name is quoted and OR-ed, e.g. "Home;;Login" becomes
		// (?:\QHome\E|\QLogin\E), so dots or brackets in names match literally.
		if (!useRegexpForSamplersList && StringUtils.isNotEmpty(samplersList)) {
			// if useRegexpForSamplersList is false escape samplersList text
			matchStr = "(?:" + Arrays.stream(samplersList.split(SEPARATOR))
				.filter(StringUtils::isNotBlank)
				.map(Pattern::quote)
				.collect(Collectors.joining("|"))
				+ ")";
		}
		// A list of only separators, such as ";", yields "(?:)", which matches every label.
		if (StringUtils.isNotEmpty(matchStr)) {
			// sample labels are lower-cased before matching
			pattern = Pattern.compile(matchStr, Pattern.CASE_INSENSITIVE);
		}
		// The parent setup runs only after all fields are set.
		super.setupTest(context);
	}

	@Override
	public void handleSampleResults(List<SampleResult> list, BackendListenerContext backendListenerContext) {
		StringBuilder stringBuilder = new StringBuilder();
		for (SampleResult sampleResult : list) {
			String sampleLabel = sampleResult.getSampleLabel().toLowerCase().trim();
			if (pattern != null) {
				Matcher match = pattern.matcher(sampleLabel);
				// find() accepts a match anywhere in the label, so "login" selects "user login
				// page".
				if (!match.find()) {
					continue;
				}
			}
			stringBuilder.append(toStatsdMetric(sampleResult));
		}
		// All selected results go out as one datagram per batch; if every result was filtered out,
		// an empty string is still sent.
		sender.send(stringBuilder.toString());
	}

	/**
	 * This builds 15 lines of the form prefix + Name:value|type|#tags, for example
	 * "jmeter.Latency:42|c|#thread_name:TG 1-1,sample_label:Home_page". The prefix is prepended
	 * with no separator, so it should end with the dot.
	 */
	private StringBuilder toStatsdMetric(SampleResult sampleResult) {
		// The tag suffix is built once and shared by all fifteen lines of this result.
		StringBuilder stringBuilder = new StringBuilder();
		// Adding tags
		final String comment = "|#thread_name:" + sampleResult.getThreadName() + ",sample_label:"
				+ sanitize(sampleResult.getSampleLabel()) + "\n";
		// Count metrics
		stringBuilder.append(rootMetricsPrefix).append("BodySize:").append(sampleResult.getBodySizeAsLong()).append("|c")
			.append(comment);
		stringBuilder.append(rootMetricsPrefix).append("HeadersSize:").append(sampleResult.getHeadersSize()).append("|c")
			.append(comment);
		stringBuilder.append(rootMetricsPrefix).append("Bytes:").append(sampleResult.getBytesAsLong()).append("|c")
			.append(comment);
		stringBuilder.append(rootMetricsPrefix).append("SentBytes:").append(sampleResult.getSentBytes()).append("|c")
			.append(comment);
		stringBuilder.append(rootMetricsPrefix).append("ConnectTime:").append(sampleResult.getConnectTime()).append("|c")
			.append(comment);
		stringBuilder.append(rootMetricsPrefix).append("Latency:").append(sampleResult.getLatency()).append("|c").append(comment);
		stringBuilder.append(rootMetricsPrefix).append("IdleTime:").append(sampleResult.getIdleTime()).append("|c")
			.append(comment);
		stringBuilder.append(rootMetricsPrefix).append("SampleCount:").append(sampleResult.getSampleCount()).append("|c")
			.append(comment);
		stringBuilder.append(rootMetricsPrefix).append("AllThreads:").append(sampleResult.getAllThreads()).append("|c")
			.append(comment);
		stringBuilder.append(rootMetricsPrefix).append("GrpThreads:").append(sampleResult.getGroupThreads()).append("|c")
			.append(comment);

		// Gauge metrics
		stringBuilder.append(rootMetricsPrefix).append("ErrorCount:").append(sampleResult.getErrorCount()).append("|g")
			.append(comment);
		// The boolean becomes 1 or 0 so it fits a numeric gauge.
		stringBuilder.append(rootMetricsPrefix).append("Successful:").append(sampleResult.isSuccessful() ? 1 : 0).append("|g")
			.append(comment);

		// Sets metrics
		stringBuilder.append(rootMetricsPrefix).append("ResponseCode:").append(sampleResult.getResponseCode()).append("|s")
			.append(comment);
		stringBuilder.append(rootMetricsPrefix).append("DataType:").append(sampleResult.getDataType()).append("|s")
			.append(comment);
		stringBuilder.append(rootMetricsPrefix).append("ContentType:").append(sampleResult.getContentType()).append("|s")
			.append(comment);
		return stringBuilder;
	}


	/**
	 * Turns each run of whitespace or colons into one underscore so a label cannot break the tag
	 * syntax, e.g. "Home page: v2" gives "Home_page_v2"; null gives "".
	 */
	private String sanitize(String str) {
		if (str == null) {
			return "";
		}
		return str
			.replaceAll("[\\s\\n:]+", "_");
	}
}
