/*
 * Keeps a reference to the plugin's top-level menu and shows its license information item only
 * while the activation manager's license handler reports a current license. setPerfmeterMenu
 * stores the menu and refreshes it at once. updatePerfmeterMenu can be called again after the
 * license state changes, and it does nothing until a menu has been set.
 */
package com.ixtaren.goliath.jmeter;

import com.ixtaren.goliath.jmeter.constant.LicenseConstants;
import com.ixtaren.goliath.jmeter.license.DefaultActivationManager;
import com.ixtaren.goliath.jmeter.license.License;
import com.ixtaren.splunk.utils.LazyInit;

import java.util.Optional;

import javax.swing.JMenu;

public class PluginMenuManager {

    private static final LazyInit<PluginMenuManager> INSTANCE = new LazyInit<>(PluginMenuManager::new);

    /**
     * Null until setPerfmeterMenu runs; updatePerfmeterMenu does nothing while it is null.
     */
    private JMenu perfmeterMenu = null;

    private final DefaultActivationManager activationManager;

    public static PluginMenuManager getInstance() {
        return INSTANCE.get();
    }

    private PluginMenuManager() {
        this(DefaultActivationManager.getInstance());
    }

    /**
     * Package-private so code in this package can supply its own activation manager instead of
     * DefaultActivationManager.getInstance().
     */
    PluginMenuManager(DefaultActivationManager activationManager) {
        this.activationManager = activationManager;
    }

    public void setPerfmeterMenu(JMenu perfmeter) {
        this.perfmeterMenu = perfmeter;
        updatePerfmeterMenu();
    }

    public void updatePerfmeterMenu() {
        if (perfmeterMenu != null) {
            Optional<License> licenseOptional = activationManager.getLicenseHandler().getCurrentLicense();
            // Position 2 is the third item added in SplunkBackendListenerMenuCreator ("Plugin
            // Information"). It is shown only while a current license exists, so reordering that
            // menu changes which item this hides.
            perfmeterMenu.getItem(LicenseConstants.MENU_ITEM_POS_PLUGIN_INFO).setVisible(licenseOptional.isPresent());
        }
    }
}
