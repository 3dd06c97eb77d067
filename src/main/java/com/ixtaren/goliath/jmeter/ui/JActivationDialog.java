/*
 * The modal, fixed-size base dialog for activation, owned by whatever frame DialogUtil finds on
 * top, which may be none; subclasses add their panel and pack.
 */
package com.ixtaren.goliath.jmeter.ui;

import java.awt.Dimension;

import javax.swing.JDialog;

/**
 * Generic activation dialog.
 *
 */
public class JActivationDialog extends JDialog{

    private static final long serialVersionUID = -1906180619796120501L;

    public JActivationDialog(String title) {
        super(DialogUtil.getTopJFrame(), title, true);
        setPreferredSize(new Dimension(561, 165));
        setResizable(false);
    }
}
