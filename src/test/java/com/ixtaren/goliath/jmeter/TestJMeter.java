package com.ixtaren.goliath.jmeter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.jmeter.gui.AbstractJMeterGuiComponent;
import org.apache.jmeter.save.SaveService;
import org.apache.jmeter.testelement.TestElement;
import org.apache.jmeter.util.JMeterUtils;
import org.apache.jorphan.collections.HashTree;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

/**
 * A JMeter home for the tests (JMeter's bin/ files, unpacked by the build), and a log capture.
 */
public final class TestJMeter {

    private TestJMeter() {
    }

    public static synchronized void init() {
        if (JMeterUtils.getJMeterProperties() == null) {
            String home = System.getProperty("test.jmeter.home");
            JMeterUtils.setJMeterHome(home);
            JMeterUtils.loadJMeterProperties(home + "/bin/jmeter.properties");
            JMeterUtils.initLocale();
            // no remote engines to stop when a listener stops the test
            JMeterUtils.setProperty("remote_hosts", "");
        }
    }

    /**
     * Creates a new element with jmeter-splunk-plugin.properties in the working directory.
     */
    public static TestElement createWithPropertiesFile(String properties, AbstractJMeterGuiComponent gui)
            throws IOException {
        File file = new File("jmeter-splunk-plugin.properties");
        Files.writeString(file.toPath(), properties);
        try {
            return gui.createTestElement();
        } finally {
            file.delete();
        }
    }

    /**
     * Saves the tree as a .jmx and loads it back, as File > Save and File > Open do.
     */
    public static HashTree saveAndReload(HashTree tree) throws Exception {
        File jmx = File.createTempFile("plan", ".jmx");
        jmx.deleteOnExit();
        try (OutputStream out = new FileOutputStream(jmx)) {
            SaveService.saveTree(tree, out);
        }
        return SaveService.loadTree(jmx);
    }

    /**
     * Collects the messages, and those of their exceptions, logged at INFO and above while it is
     * open.
     */
    public static final class LogCapture extends AbstractAppender implements AutoCloseable {

        public final List<String> messages = new CopyOnWriteArrayList<>();

        private final LoggerConfig root;

        public LogCapture() {
            super("test-capture", null, null, true, Property.EMPTY_ARRAY);
            start();
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            root = context.getConfiguration().getRootLogger();
            root.setLevel(Level.INFO);
            root.addAppender(this, Level.INFO, null);
            context.updateLoggers();
        }

        @Override
        public void append(LogEvent event) {
            messages.add(event.getMessage().getFormattedMessage());
            if (event.getThrown() != null) {
                messages.add(String.valueOf(event.getThrown().getMessage()));
            }
        }

        public boolean contains(String text) {
            return messages.stream().anyMatch(message -> message.contains(text));
        }

        @Override
        public void close() {
            root.removeAppender(getName());
            ((LoggerContext) LogManager.getContext(false)).updateLoggers();
        }
    }
}
