/*
 * Turns JMeter sample results into JSON events and posts them to a Splunk HTTP Event Collector
 * through a SplunkService. setupTest checks the plugin license, validates the optional metadata
 * JSON and loads the listener config from a JMeter variable. It then applies SSL system
 * properties, parses the selected metric names into the shared field set and builds the sender.
 * handleSampleResults filters each result by the sampler log option and sends one event per
 * result, and teardownTest closes the sender and waits until it reports stopped. A static counter
 * numbers live instances so that only the instance with index 1 reports license errors and prints
 * sender settings.
 */
package com.ixtaren.goliath.jmeter.backendlistener;

import com.ixtaren.goliath.jmeter.SplunkListenerConfig;
import com.ixtaren.goliath.jmeter.SplunkListenerConfigImpl;
import com.ixtaren.goliath.jmeter.constant.SamplerLogOption;
import com.ixtaren.goliath.jmeter.constant.SplunkListenerConstants;
import com.ixtaren.goliath.jmeter.license.DefaultActivationManager;
import com.ixtaren.goliath.jmeter.license.License;
import com.ixtaren.goliath.jmeter.util.ConfigVariableUtils;
import com.ixtaren.goliath.jmeter.util.LogMessagesUtils;
import com.ixtaren.goliath.jmeter.util.UrlUtils;
import com.ixtaren.splunk.SplunkService;
import com.ixtaren.splunk.model.EventMetadata;
import com.ixtaren.splunk.model.EventRecord;
import com.ixtaren.splunk.utils.JsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContext;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.jmeter.visualizers.backend.AbstractBackendListenerClient;
import org.apache.jmeter.visualizers.backend.BackendListenerContext;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplunkBackendListenerClient extends AbstractBackendListenerClient {

	private static final Gson GSON = new Gson();
	private static final Logger LOGGER = LoggerFactory.getLogger(SplunkBackendListenerClient.class);
	/**
	 * Shared by every instance in the JVM: setupTest increments it and teardownTest decrements it,
	 * so after all instances tear down the next run's first setup gets index 1 again.
	 */
	private static final AtomicInteger counter = new AtomicInteger(0);
	private final DefaultActivationManager pluginLicenseManager;
	/**
	 * Filled once in setupTest and handed to every SplunkSearchMetric; an empty set means each
	 * event carries every field.
	 */
	private final Set<String> fields = new HashSet<String>();

	/**
	 * Stays null when setup returns early or fails, and handleSampleResults and teardownTest check
	 * for that, so such a listener silently sends nothing.
	 */
	private SplunkService sender;
	private String runId;
	private SplunkListenerConfig splunkListenerConfig;
	private Appender appender;

	private static final String SSL_KEYSTORE = "javax.net.ssl.keyStore";
	private static final String SSL_KEYSTORE_PASS = "javax.net.ssl.keyStorePassword";
	private static final String SSL_KEYSTORE_TYPE = "javax.net.ssl.keyStoreType";
	private static final String SSL_TRUSTSTORE = "javax.net.ssl.trustStore";
	private static final String SSL_TRUSTSTORE_PASS = "javax.net.ssl.trustStorePassword";
	private static final String SSL_TRUSTSTORE_TYPE = "javax.net.ssl.trustStoreType";

	public SplunkBackendListenerClient() {
		this(DefaultActivationManager.getInstance());
	}

	SplunkBackendListenerClient(DefaultActivationManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	@Override
	public void setupTest(BackendListenerContext context) {
		// The index is taken before any check, so an early return still counts; teardownTest
		// decrements regardless.
		final int index = counter.incrementAndGet();
		try {
			Optional<License> license = pluginLicenseManager.checkLicense();
			if (!license.isPresent()) {
				// Only index 1 shows the message and stops the test; other instances just return
				// with no sender.
				if (index == 1) {
					LogMessagesUtils.showErrorLicenseInvalid();
					JMeterManager.THE_INSTANCE.stopTest();
				}
				return;
            } else if (license.get().isExpired()) {
                if (index == 1) {
                    LogMessagesUtils.showErrorLicenseExpired(license.get());
                    JMeterManager.THE_INSTANCE.stopTest();
                }
                return;
            }

			String jmeterMetadata = context.getParameter(SplunkListenerConstants.KEY_JMETER_METADATA);

			// A blank value is allowed and later becomes null metadata; any non-blank value must
			// be JSON, and here every instance stops the test, not just index 1.
			if (StringUtils.isNotBlank(jmeterMetadata) && !JsonUtils.isJsonString(jmeterMetadata)) {
				LogMessagesUtils.showErrorJMeterMetadataFormat();
				JMeterManager.THE_INSTANCE.stopTest();
				return;
			}

			// Only a warning, and setup continues, but handleSampleResults tests the same
			// condition and drops every batch.
			if (ifNoMetricWasSelected(context)) {
				LogMessagesUtils.showWarningNoMetricSelect();
			}

			splunkListenerConfig = getSplunkListenerConfig(context);

			// A fresh id per setup, stamped on every event as RunId and shared with the query URL
			// listener and the log appender.
			runId = UUID.randomUUID().toString();
			setSSLConfiguration(context);

			convertParameterToSet(context, SplunkListenerConstants.KEY_JMETER_PERFORMANCE_METRICS, fields);
			logSamplerLogOption(splunkListenerConfig.getSamplerLogOption());

			String splunkHecUrl = UrlUtils.purifyUrl(splunkListenerConfig.getSplunkUrl())//
					.concat(":").concat(splunkListenerConfig.getSplunkHecPort());

            sender = newSender(splunkHecUrl, splunkListenerConfig.getHecToken(), new EventMetadata(splunkListenerConfig.getIndex(), splunkListenerConfig.getSourceType()), jmeterMetadata);
			sender.addServiceListener(new DisplayQueryUrlListener(runId, splunkListenerConfig.getSplunkUrl(),
					splunkListenerConfig.getSplunkWebPort(), splunkListenerConfig.getIndex()));
			updateSenderSettings(splunkListenerConfig);

			// The appender's removal is registered as a service listener on the sender;
			// teardownTest does not remove it directly.
			if (splunkListenerConfig.isCollectJmeterServerLogs()) {
				appender = SplunkAppender.inject(sender, Level.ALL, runId);
				sender.addServiceListener(() -> SplunkAppender.removeAppender(appender));
			}

			super.setupTest(context);

			if (index == 1) {
				sender.getSplunkRestClientConfig().showSettings();
			}

			LOGGER.info("Starting splunk listener for RunId: {}", runId);
		} catch (Exception ex) {
			LOGGER.error("Splunk Listener configuration error: " + ex.getMessage(), ex);
			JMeterManager.THE_INSTANCE.stopTest();
		}
	}

	private void logSamplerLogOption(SamplerLogOption samplerLogOption) {
		if (SamplerLogOption.FAILURES_ONLY == samplerLogOption) {
			LOGGER.info("'Sampler Log Option' is set to: '{}': only failed sample results will be sent to Splunk",
					SamplerLogOption.FAILURES_ONLY.getLabel());
		} else if (SamplerLogOption.NEVER == samplerLogOption) {
			LOGGER.info("'Sampler Log Option' is set to: '{}': no sample results will be sent to Splunk",
					SamplerLogOption.NEVER.getLabel());
		}
	}

	private boolean ifNoMetricWasSelected(BackendListenerContext context) {
		return StringUtils.isBlank(context.getParameter(SplunkListenerConstants.KEY_JMETER_PERFORMANCE_METRICS));
	}

	@Override
	public void handleSampleResults(List<SampleResult> results, BackendListenerContext context) {
		// Checked on every batch, so with no metric selected nothing is sent even though a sender
		// exists.
		if (ifNoMetricWasSelected(context)) {
			return;
		}
		if (sender == null) {
			return;
		}

		sendEvent(results, context);
	}

	@Override
	public void teardownTest(BackendListenerContext context) throws Exception {
		counter.decrementAndGet();
		LOGGER.info("Stopping Splunk Listener for RunId: {}", runId);
		if (sender != null) {
			sender.close();
			// Polls every 200 ms with no time limit, so teardown blocks until the sender reports
			// stopped.
			while (!sender.isStopped()) {
				Thread.sleep(200);
			}
		}
		LOGGER.info("Splunk Listener for RunId: {} has stopped", runId);
		runId = null;
		super.teardownTest(context);
	}

	/**
	 * NEVER rejects every result, FAILURES_ONLY keeps only failed ones, and any other option,
	 * including null, keeps all.
	 */
	boolean validateSample(SampleResult sr) {
		SamplerLogOption logOption = splunkListenerConfig.getSamplerLogOption();
		if (SamplerLogOption.NEVER == logOption) {
			return false;
		}

		if (SamplerLogOption.FAILURES_ONLY == logOption && sr.isSuccessful()) {
			return false;
		}
		return true;
	}

    /**
     * Package-private factories, so same-package code or a subclass can supply another sender or
     * metric.
     */
    SplunkService newSender(String url, String token, EventMetadata eventMetadata, String jmeterMetadata) {
        return new SplunkService(url, token, eventMetadata, StringUtils.isBlank(jmeterMetadata) ? null : JsonParser.parseString(jmeterMetadata));
    }

	SplunkSearchMetric newMetric(SampleResult sr, String runId, Set<String> fields) {
		return new SplunkSearchMetric(sr, runId, fields);
	}

	/**
	 * The config is reached indirectly: the reference parameter is turned into a variable key,
	 * that key is read from the current thread's JMeterVariables, and the JSON found there is
	 * deserialized into SplunkListenerConfigImpl. Both failures throw IllegalArgumentException
	 * naming the listener, which setupTest catches and turns into a test stop.
	 */
	private SplunkListenerConfig getSplunkListenerConfig(BackendListenerContext context) {

		String configVariableReference = context.getParameter(SplunkListenerConstants.KEY_CONFIG_VARIABLE_REFERENCE);
		String name = context.getParameter(SplunkListenerConstants.KEY_NAME);

		if (StringUtils.isBlank(configVariableReference)) {
			throw new IllegalArgumentException(
					String.format("Value of 'Config Variable Reference' must not be empty in '%s'", name));
		}

		String configVariableKey = ConfigVariableUtils.generateKey(configVariableReference);

		JMeterContext jmeterContext = JMeterContextService.getContext();
		JMeterVariables variables = jmeterContext.getVariables();
		String splunkListenerConfigString = variables.get(configVariableKey);

		if (StringUtils.isBlank(splunkListenerConfigString)) {
			throw new IllegalArgumentException(String.format(
					"%s doesn't reference to any existing 'Splunk Listener Config' in '%s'", configVariableReference,
					name));
		}

		return GSON.fromJson(splunkListenerConfigString, SplunkListenerConfigImpl.class);
	}

	/**
	 * Parse a delimiter-separated list of elements then add them to the list of
	 * fields.
	 *
	 * @param context   The BackendListenerContext.
	 * @param parameter The String parameter to be split.
	 * @param set       The set to store resulting list of splunk fields
	 */
	private void convertParameterToSet(BackendListenerContext context, String parameter, Set<String> set) {
		// String.split treats the separator as a regular expression; a value without the separator
		// becomes a one-element array.
		String[] array = context.getParameter(parameter).contains(SplunkListenerConstants.LIST_SEPARATOR)
				? context.getParameter(parameter).split(SplunkListenerConstants.LIST_SEPARATOR)
				: new String[] { context.getParameter(parameter) };

		// A blank first element, as from an empty parameter, adds nothing and leaves the set
		// empty, which means no field filter.
		if ((array.length > 0) && (!array[0].trim().equals(""))) {
			for (String fieldName : array) {
				set.add(fieldName.trim());
			}
		}

		LOGGER.debug("Parsed from {}: {}", parameter, set);
	}

	/**
	 * These are JVM-wide javax.net.ssl properties, so they apply to the whole process, not just
	 * this listener; each store is touched only when its path is non-empty.
	 */
	private void setSSLConfiguration(BackendListenerContext context) {
		String keyStorePath = context.getParameter(SplunkListenerConstants.KEY_SSL_KEYSTORE_PATH);
		if (StringUtils.isNotEmpty(keyStorePath)) {
			LOGGER.warn("KeyStore system properties overwritten by configuration.");
			System.setProperty(SSL_KEYSTORE, keyStorePath);
			System.setProperty(SSL_KEYSTORE_PASS, context.getParameter(SplunkListenerConstants.KEY_SSL_KEYSTORE_PW));
			setStoreType(keyStorePath, SSL_KEYSTORE_TYPE);
		}

		String trustStorePath = context.getParameter(SplunkListenerConstants.KEY_SSL_TRUSTSTORE_PATH);
		if (StringUtils.isNotEmpty(trustStorePath)) {
			LOGGER.warn("TrustStore system properties overwritten by ES SSL configuration.");
			System.setProperty(SSL_TRUSTSTORE, trustStorePath);
			System.setProperty(SSL_TRUSTSTORE_PASS, context.getParameter(SplunkListenerConstants.KEY_SSL_TRUSTSTORE_PW));
			setStoreType(trustStorePath, SSL_TRUSTSTORE_TYPE);
		}
	}

	/**
	 * The extension match is case-sensitive: only "jks" and "p12" are recognised. Any other
	 * extension, including "JKS", clears the type, so the JVM's default store type is used.
	 */
	private void setStoreType(String storePath, String sslStoreType) {
		// Attempt to set store type automatically, based on extension
		switch (FilenameUtils.getExtension(storePath)) {
		case "jks":
			System.setProperty(sslStoreType, "jks");
			break;
		case "p12":
			System.setProperty(sslStoreType, "pkcs12");
			break;
		default:
			System.clearProperty(sslStoreType);
		}
	}

	private void updateSenderSettings(SplunkListenerConfig splunkListenerConfig) {
		if (sender == null) {
			return;
		}
		// The batch size is stored as a string; a non-numeric value throws NumberFormatException,
		// which setupTest catches.
		sender.setMaxBatchSize(Long.parseLong(splunkListenerConfig.getMaxBatchSize()));
	}

	/**
	 * Send one event to Splunk for each sample result that passes the sampler
	 * log option.
	 *
	 * @param results the sample results
	 * @param context the Listener context
	 */
	private void sendEvent(List<SampleResult> results, BackendListenerContext context) {
		for (SampleResult sr : results) {
			// The metric object is built for every result, but getMetric runs only for results
			// that pass validateSample.
			SplunkSearchMetric metric = newMetric(sr, runId, fields);
			if (validateSample(sr)) {
				try {
					// The event time is the sample's timestamp, not the send time.
					sender.send(new EventRecord(sr.getTimeStamp(), GSON.toJson(metric.getMetric(context))));
				} catch (Exception ex) {
					LOGGER.error("Sending event to splunk failed, error: " + ex.getMessage(), ex);
					JMeterManager.THE_INSTANCE.stopTest();
				}
			}
		}
	}
}
