/*
 * Stops a running JMeter test, first on each remote engine listed in the remote_hosts property
 * that is active, then on the local engine. Being an enum with one constant, it is a process-wide
 * singleton reached through THE_INSTANCE.
 */
package com.ixtaren.goliath.jmeter.backendlistener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.jmeter.engine.ClientJMeterEngine;
import org.apache.jmeter.engine.StandardJMeterEngine;
import org.apache.jmeter.util.JMeterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum JMeterManager {

    THE_INSTANCE;
    private static final Logger LOGGER = LoggerFactory.getLogger(JMeterManager.class);

    public void stopTest() {
        final List<String> slaves = getSlaves();
        if (slaves != null) {
            // Remote stops run in parallel, and stopSlave logs its own failures, so one
            // unreachable host neither blocks the others nor skips the local stop below.
            slaves.parallelStream().forEach(this::stopSlave);
        }
        StandardJMeterEngine.stopEngineNow();
    }

    private void stopSlave(String hostAndPort) {
        try {
            final ClientJMeterEngine clientJMeterEngine = new ClientJMeterEngine(hostAndPort);
            if (clientJMeterEngine.isActive()) {
                clientJMeterEngine.stopTest(true);
            }
        } catch (Exception ex) {
            LOGGER.error(String.format("Failed to close the slave %s", hostAndPort), ex);
        }
    }

    private List<String> getSlaves() {
        final String property = JMeterUtils.getProperty("remote_hosts");
        if (StringUtils.isEmpty(property)) {
            return Collections.emptyList();
        }
        // A value such as h1:1099,h2:1099 yields two entries; an unset or empty property yields an
        // empty list.
        final String[] split = property.split(",");
        return Arrays.asList(split);
    }

}
