/*
 * Shared names for license handling: a license file name, two activation argument keys and a menu
 * item index.
 */
package com.ixtaren.goliath.jmeter.constant;

public class LicenseConstants {
	public static final String LICENSE_FILE_NAME = "perfmeter.skm";
	public static final String ARGUMENT_NAME_ACTIVATION_KEY = "perfmeter.activation.key";
	public static final String ARGUMENT_NAME_ACTIVATION_FILE = "perfmeter.activation.file";
	public static final int MENU_ITEM_POS_PLUGIN_INFO = 2;
}
