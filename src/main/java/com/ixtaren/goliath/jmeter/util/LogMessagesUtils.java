/*
 * Writes fixed, boxed banner messages to the log for configuration and license problems so they
 * stand out among ordinary log lines. Each static method writes a complete frame of lines at warn
 * or error level, and the callers decide which banner applies. Nothing is shared between calls
 * except the logger. Only the license-expired banner takes input: it pulls the expiration date and
 * customer name from the given license.
 */
package com.ixtaren.goliath.jmeter.util;

import com.ixtaren.goliath.jmeter.license.License;
import com.ixtaren.goliath.jmeter.ui.LicenseInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogMessagesUtils {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(LogMessagesUtils.class);

	public static void showWarningNoMetricSelect() {
		LOGGER.warn("############################## Splunk Listener Configuration Warning ###############################");
		LOGGER.warn("# Splunk Listener will not send any data to Splunk because none of the 'jmeter performance metrics'#");
		LOGGER.warn("# options are enabled.                                                                             #");
		LOGGER.warn("####################################################################################################");
	}

	/**
	 * The license must be non-null because its customer name is read directly.
	 */
	public static void showErrorLicenseExpired(final License license) {
		LOGGER.error("################################# Splunk Listener License Expired ##################################");
		LOGGER.error("# The license has expired, please contact examplevendor to purchase.                               #");
		// The field is right-padded to 72 characters so that, after the 27-character label, the
		// closing # lines up with the border; a longer value pushes the # outward and is not cut.
		LOGGER.error(String.format("# License Expiration Date: %-72s#",
				LicenseInfo.buildExpirationDate(license)));
		// The label is 17 characters, so padding to 82 keeps the same total width as the line
		// above.
		LOGGER.error(String.format("# Customer Name: %-82s#",
				license.getCustomerName()));
		LOGGER.error("# Email: contact@examplevendor.example                                                             #");
		LOGGER.error("####################################################################################################");
	}

	public static void showErrorLicenseInvalid() {
		LOGGER.error("################################# Splunk Listener License Invalid ##################################");
		LOGGER.error("# Splunk Listener has not been activated. Please contact examplevendor to purchase.                #");
		LOGGER.error("# Email: contact@examplevendor.example                                                             #");
		LOGGER.error("####################################################################################################");
	}

	/**
	 * Logs at warn level, and this method does not stop the run itself; stopping is left to the
	 * caller.
	 */
	public static void showErrorJMeterMetadataFormat() {
		LOGGER.warn("############################### Splunk Listener Configuration Error ###############################");
		LOGGER.warn("# The value of 'Splunk Jmeter Metadata' must be a valid JSON. The test run will be stopped.       #");
		LOGGER.warn("# Please adjust the metadata format and start the testing again.                                  #");
		LOGGER.warn("###################################################################################################");
	}

	private LogMessagesUtils() {
	}
}
