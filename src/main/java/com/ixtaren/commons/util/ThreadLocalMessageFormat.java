package com.ixtaren.commons.util;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * MessageFormat is not thread-safe, so each thread formats with its own copy of the pattern.
 */
public class ThreadLocalMessageFormat {

	private final ThreadLocal<MessageFormat> messageFormat;

	public ThreadLocalMessageFormat(String pattern, Locale locale) {
		this.messageFormat = ThreadLocal.withInitial(() -> new MessageFormat(pattern, locale));
	}

	public String format(Object... arguments) {
		return messageFormat.get().format(arguments);
	}
}
