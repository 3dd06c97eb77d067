package com.ixtaren.commons.license.exception;

/**
 * A checked exception, kept apart from IOException so that callers can catch both in one
 * multi-catch.
 */
public class LicenseExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseExpiredException(String message) {
		super(message);
	}
}
