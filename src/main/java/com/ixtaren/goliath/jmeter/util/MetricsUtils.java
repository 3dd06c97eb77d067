/*
 * Normalizes a metrics list string. Null or blank input gives an empty string; otherwise all
 * spaces are removed and each regex match of METRICS_DIVIDER is replaced with the list separator.
 */
package com.ixtaren.goliath.jmeter.util;

import com.ixtaren.goliath.jmeter.backendlistener.JMeterSplunkPluginConfig;
import com.ixtaren.goliath.jmeter.constant.SplunkListenerConstants;

import org.apache.commons.lang3.StringUtils;

public final class MetricsUtils {

	private MetricsUtils() {
		super();
	}

	public static String formatMetrics(String metrics) {
		if (StringUtils.isBlank(metrics)) {
			return "";
		}
		return StringUtils.remove(metrics, ' ').replaceAll(JMeterSplunkPluginConfig.METRICS_DIVIDER, SplunkListenerConstants.LIST_SEPARATOR);
	}
}
