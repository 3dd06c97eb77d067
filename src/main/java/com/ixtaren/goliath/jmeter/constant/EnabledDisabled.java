/*
 * Two constants, Enabled and Disabled, with ordinals 0 and 1.
 */
package com.ixtaren.goliath.jmeter.constant;

/**
 * ON/OFF setting
 *
 */
public enum EnabledDisabled {
	Enabled,
	Disabled
	;
}
