/*
 * Creates GridBagConstraints for a one-column form: each component goes in column 0 on the next
 * row, left-aligned with 4/5-pixel insets.
 */
package com.ixtaren.goliath.jmeter.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public final class GuiUtils {

	public static GridBagConstraints getGridBagConstraints() {
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = GridBagConstraints.RELATIVE;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.insets = new Insets(4, 5, 4, 5);
		c.anchor = GridBagConstraints.LINE_START;
		return c;
	}

	private GuiUtils() {
	}
}
