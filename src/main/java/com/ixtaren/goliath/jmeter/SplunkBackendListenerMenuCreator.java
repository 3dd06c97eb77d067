/*
 * Contributes one top-level menu to JMeter with three items, for online activation, offline
 * activation and plugin information, and each item opens its dialog when clicked. The built menu
 * is handed to the PluginMenuManager instance, which hides the information item while no current
 * license exists. No items are added at existing menu locations, and locale changes are ignored.
 */
package com.ixtaren.goliath.jmeter;

import com.ixtaren.goliath.jmeter.ui.JLicenseInfoDialog;
import com.ixtaren.goliath.jmeter.ui.JOfflineActivationDialog;
import com.ixtaren.goliath.jmeter.ui.JOnlineActivationDialog;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;

import org.apache.jmeter.gui.plugin.MenuCreator;

public class SplunkBackendListenerMenuCreator implements MenuCreator {

    @Override
    public JMenuItem[] getMenuItemsAtLocation(MENU_LOCATION location) {
        return new JMenuItem[] {};
    }

    @Override
    public JMenu[] getTopLevelMenus() {

        JMenuItem online = new JMenuItem("Online License Activation");
        JMenuItem offline = new JMenuItem("Offline License Activation");
        JMenuItem licenseInfo = new JMenuItem("Plugin Information");
        JMenu perfmeter = new JMenu("Perfmeter");
        perfmeter.add(online);
        perfmeter.add(offline);
        perfmeter.add(licenseInfo);
        online.addActionListener(e -> JOnlineActivationDialog.showDialog());
        offline.addActionListener(e -> JOfflineActivationDialog.showDialog());
        licenseInfo.addActionListener(e -> JLicenseInfoDialog.showDialog());

        // Must follow the three add calls, since the manager reads the item at a fixed position as
        // soon as it receives the menu.
        PluginMenuManager.getInstance().setPerfmeterMenu(perfmeter);

        return new JMenu[]{perfmeter};
    }

    @Override
    public boolean localeChanged(MenuElement menu) {
        return false;
    }

    @Override
    public void localeChanged() {
    }
}
