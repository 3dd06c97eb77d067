/*
 * Strips every trailing slash, so "host/path//" becomes "host/path"; null or blank input is
 * returned unchanged.
 */
package com.ixtaren.goliath.jmeter.util;

import org.apache.commons.lang3.StringUtils;

public final class UrlUtils {

	private UrlUtils() {
	}

	public static String purifyUrl(String s) {
		if (StringUtils.isBlank(s)) {
			return s;
		}
		String ret = s;
		while (ret.endsWith("/")) {
			ret = ret.substring(0, ret.length() - 1);
		}
		return ret;
	}
}
