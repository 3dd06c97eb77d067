package com.ixtaren.commons.license.exception;

/**
 * A checked exception, kept apart from IOException so that callers can catch both in one
 * multi-catch.
 */
public class LicenseInvalidException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseInvalidException(String message) {
		super(message);
	}
}
