/*
 * Builds the JSON payload for one sample result as an insertion-ordered map. getMetric adds the
 * run id first, then each metric field, assertions, elapsed time and custom listener parameters,
 * in that order. Every value after the run id goes through addFilteredJSON, which keeps a key only
 * when the shared field set is empty or names it. Timestamps use one SimpleDateFormat per thread,
 * and raw header strings are split into name/value maps.
 */
package com.ixtaren.goliath.jmeter.backendlistener;

import com.ixtaren.goliath.jmeter.constant.MetricField;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.assertions.AssertionResult;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.visualizers.backend.BackendListenerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate JSON to be sent to Splunk.
 *
 */
public class SplunkSearchMetric {
	private static final Logger LOGGER = LoggerFactory.getLogger(SplunkSearchMetric.class);

	public static final String KEY_RUN_ID = "RunId";

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the output ends
	 * with a numeric zone offset such as +0100.
	 */
	private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {

		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
		}
	};

	private final SampleResult sampleResult;
	private final String runId;
	/**
	 * getMetric writes into this same map, so a second call overwrites the earlier keys.
	 */
	private final Map<String, Object> json;
	private final Set<String> fields;

	public SplunkSearchMetric(SampleResult sr, String runId, Set<String> fields) {
		sampleResult = sr;
		json = new LinkedHashMap<>();
		this.runId = runId;
		this.fields = fields;
	}

	public Map<String, Object> getMetric(BackendListenerContext context) throws UnknownHostException {
		SimpleDateFormat sdf = TIME_FORMAT.get();
		// RunId skips the field filter and is present in every event.
		json.put(KEY_RUN_ID, runId);
		addFilteredJSON(MetricField.AllThreads, sampleResult.getAllThreads());
		addFilteredJSON(MetricField.BodySizeInBytes, sampleResult.getBodySizeAsLong());
		addFilteredJSON(MetricField.SizeInBytes, sampleResult.getBytesAsLong());
		addFilteredJSON(MetricField.SentBytes, sampleResult.getSentBytes());
		addFilteredJSON(MetricField.ConnectTime, sampleResult.getConnectTime());
		addFilteredJSON(MetricField.ContentType, sampleResult.getContentType());
		addFilteredJSON(MetricField.DataType, sampleResult.getDataType());
		addFilteredJSON(MetricField.ErrorCount, sampleResult.getErrorCount());
		addFilteredJSON(MetricField.GrpThreads, sampleResult.getGroupThreads());
		addFilteredJSON(MetricField.IdleTime, sampleResult.getIdleTime());
		addFilteredJSON(MetricField.Latency, sampleResult.getLatency());
		addFilteredJSON(MetricField.LoadTime, sampleResult.getTime());
		addFilteredJSON(MetricField.SampleCount, sampleResult.getSampleCount());
		addFilteredJSON(MetricField.SampleLabel, sampleResult.getSampleLabel());
		// Drops the last space-separated part of the thread name, e.g. "Group A 1-3" gives "Group
		// A"; a name with no space makes substring throw.
		addFilteredJSON(MetricField.ThreadGroup,
				sampleResult.getThreadName().substring(0, sampleResult.getThreadName().lastIndexOf(' ')));
		addFilteredJSON(MetricField.ThreadName, sampleResult.getThreadName());
		addFilteredJSON(MetricField.URL, sampleResult.getURL());
		addFilteredJSON(MetricField.ResponseCode, sampleResult.getResponseCode());
		addFilteredJSON(MetricField.TestStartTime, JMeterContextService.getTestStartTime());
		addFilteredJSON(MetricField.SampleStartTime, sdf.format(new Date(sampleResult.getStartTime())));
		addFilteredJSON(MetricField.SampleEndTime, sdf.format(new Date(sampleResult.getEndTime())));
		addFilteredJSON(MetricField.Timestamp, sampleResult.getTimeStamp());
		// Looked up on every call; UnknownHostException propagates to the caller.
		addFilteredJSON(MetricField.InjectorHostname, InetAddress.getLocalHost().getHostName());
		addFilteredJSON(MetricField.HeadersSizeInBytes, sampleResult.getHeadersSize());
		addFilteredJSON(MetricField.DataEncoding, sampleResult.getDataEncodingWithDefault());
		addFilteredJSON(MetricField.RequestHeaders, getHeaders(sampleResult.getRequestHeaders(), false));
		addFilteredJSON(MetricField.RequestBody, sampleResult.getSamplerData());
		addFilteredJSON(MetricField.ResponseHeaders, getHeaders(sampleResult.getResponseHeaders(), true));
		addFilteredJSON(MetricField.ResponseBody, sampleResult.getResponseDataAsString());
		addFilteredJSON(MetricField.ResponseMessage, sampleResult.getResponseMessage());
		addAssertions();
		addElapsedTime();
		addCustomFields(context);
		return json;
	}

	/**
	 * Adds nothing when the sample has no assertion array. Success is true only when no assertion
	 * failed or errored, and FailureMessage joins every message followed by a newline.
	 */
	private void addAssertions() {
		AssertionResult[] assertionResults = sampleResult.getAssertionResults();
		if (assertionResults != null) {
			Map<String, Object>[] assertionArray = new HashMap[assertionResults.length];
			int i = 0;
			Map<String, Object> assertionMap;
			StringBuilder failureMessage = new StringBuilder();
			boolean isFailure = false;
			for (AssertionResult assertionResult : assertionResults) {
				assertionMap = new HashMap<>();
				boolean failure = assertionResult.isFailure() || assertionResult.isError();
				isFailure = isFailure || failure;
				assertionMap.put("failure", failure);
				assertionMap.put("failureMessage", assertionResult.getFailureMessage());
				failureMessage.append(assertionResult.getFailureMessage()).append("\n");
				assertionMap.put("name", assertionResult.getName());
				assertionArray[i] = assertionMap;
				++i;
			}
			addFilteredJSON(MetricField.AssertionResults, assertionArray);
			addFilteredJSON(MetricField.FailureMessage, failureMessage.toString());
			addFilteredJSON(MetricField.Success, !isFailure);
		}
	}

	private void addElapsedTime() {
		Date elapsedTime = getElapsedTime();
		if (elapsedTime != null) {
			addFilteredJSON(MetricField.ElapsedTime, elapsedTime.getTime());
		}
	}

	/**
	 * Every listener parameter whose name does not start with "splunk." and whose value is not
	 * blank becomes a field. A value that parses as a long is stored as a number, otherwise as
	 * trimmed text: " 50 " gives 50L and "qa" stays "qa". These fields are still subject to the
	 * field filter.
	 */
	private void addCustomFields(BackendListenerContext context) {
		Iterator<String> pluginParameters = context.getParameterNamesIterator();
		while (pluginParameters.hasNext()) {
			String parameterName = pluginParameters.next();
			if (!parameterName.startsWith("splunk.") && !context.getParameter(parameterName).trim().equals("")) {

				String parameter = context.getParameter(parameterName).trim();
				try {
					addFilteredJSON(parameterName, Long.parseLong(parameter));
				} catch (Exception ex) {
					LOGGER.trace("Cannot convert custom field '{} = {}' to number", parameterName, parameter);
					addFilteredJSON(parameterName, context.getParameter(parameterName).trim());
				}
			}
		}
	}

	/**
	 * Put the value under the given key into the json map if no field filter is
	 * set or the key is one of the selected fields.
	 *
	 * @param key   A string.
	 * @param value An object which is the value.
	 */
	private void addFilteredJSON(String key, Object value) {
		// Both overloads end here, so the filter compares the field's string form with the
		// selected names.
		if (fields.size() == 0 || fields.contains(key)) {
			json.put(key, value);
		}
	}

	/**
	 * Put the value under the name of the given field into the json map if no
	 * field filter is set or the field is one of the selected fields.
	 *
	 * @param key   A MetricField.
	 * @param value An object which is the value.
	 */
	private void addFilteredJSON(MetricField key, Object value) {
		addFilteredJSON(key.toString(), value);
	}

	/**
	 * Returns today's local date with the clock time set to the time elapsed since test start, so
	 * getTime is an epoch value, not a duration. Calendar is lenient by default, so extra minutes
	 * roll into hours. For example, 3,725,000 ms gives 62 minutes and 5 seconds, which becomes
	 * 01:02:05 today. Because only the hour of day is read back, elapsed times of 24 hours or more
	 * wrap around. Returns null if the rebuilt string fails to parse.
	 */
	public Date getElapsedTime() {
		long start = JMeterContextService.getTestStartTime();
		long end = System.currentTimeMillis();
		long elapsed = end - start;
		long minutes = (elapsed / 1000) / 60;
		long seconds = (elapsed / 1000) % 60;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, (int) minutes);
		cal.set(Calendar.SECOND, (int) seconds);
		String sElapsed = String.format("%s %02d:%02d:%02d",
				DateTimeFormatter.ofPattern("yyyy-MM-dd").format(LocalDateTime.now()), cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return formatter.parse(sElapsed);
		} catch (ParseException ex) {
			LOGGER.error("Unexpected error occurred computing elapsed date", ex);
			return null;
		}
	}

	/**
	 * Splits on CR and LF characters, skipping empty lines. For responses the first line is stored
	 * as Status-Line. A line without a colon becomes a name with an empty value, and otherwise the
	 * split is at the first colon with both sides trimmed, so "Content-Type: text/html" maps
	 * "Content-Type" to "text/html". A repeated header name keeps only its last value.
	 */
	private Map<String, String> getHeaders(String headersString, boolean isResponse) {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		if (StringUtils.isEmpty(headersString)) {
			return headers;
		}
		StringTokenizer tokenizer = new StringTokenizer(headersString, "\r\n");
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			String header = tokenizer.nextToken();
			if (i == 0 && isResponse) {
				headers.put("Status-Line", StringUtils.trim(header));
			} else {
				int idx = header.indexOf(":");
				if (idx < 0) {
					headers.put(header, "");
				} else {
					String value = idx + 1 < header.length() ? StringUtils.trim(header.substring(idx + 1)) : "";
					headers.put(StringUtils.trim(header.substring(0, idx)), value);
				}
			}
			i++;
		}
		return headers;
	}
}
