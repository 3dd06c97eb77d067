/*
 * Checks that JMeter's service loader finds this plugin's menu creator and that its top menu lists
 * three items in order. It also checks that the third item, Plugin Information, stays hidden until
 * a PluginMenuManager holding a stored permanent licence updates the menu.
 */
package com.ixtaren.goliath.jmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtaren.goliath.jmeter.license.TestLicenses;

import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JMenu;

import org.apache.jmeter.gui.plugin.MenuCreator;
import org.junit.jupiter.api.Test;

class PerfmeterMenuTest {

    @Test
    void jmeterFindsThePerfmeterMenuAndItShowsPluginInformationOnlyWhileALicenceIsStored() throws Exception {
        TestJMeter.init();
        // Filtering by class picks this plugin's creator out of every MenuCreator on the
        // classpath, and orElseThrow fails the test if it is not registered.
        MenuCreator creator = ServiceLoader.load(MenuCreator.class).stream().map(ServiceLoader.Provider::get)
                .filter(SplunkBackendListenerMenuCreator.class::isInstance).findFirst().orElseThrow();
        JMenu menu = creator.getTopLevelMenus()[0];

        assertEquals("Perfmeter", menu.getText());
        assertEquals(List.of("Online License Activation", "Offline License Activation", "Plugin Information"),
                IntStream.range(0, menu.getItemCount()).mapToObj(i -> menu.getItem(i).getText())
                        .collect(Collectors.toList()));
        // Index 2 is Plugin Information, the third name in the list asserted above.
        assertFalse(menu.getItem(2).isVisible());
        new PluginMenuManager(TestLicenses.stored(TestLicenses.PERMANENT)).setPerfmeterMenu(menu);
        assertTrue(menu.getItem(2).isVisible());
    }
}
