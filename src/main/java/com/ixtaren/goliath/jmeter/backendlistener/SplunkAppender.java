/*
 * Forwards Log4j 2 log events to Splunk as JSON events tagged with the run id. inject builds and
 * starts the appender, swaps it into the current logger context under its name and attaches it to
 * the root logger; removeAppender undoes this. For each event Log4j consults isFiltered, which
 * drops events below the configured severity or logged on the sender's own threads, then append
 * turns the event into a JSON object through setFields and its helpers and hands it to the
 * SplunkService. An IOException while sending stops the whole test through JMeterManager.
 */
package com.ixtaren.goliath.jmeter.backendlistener;

import com.ixtaren.splunk.SplunkService;
import com.ixtaren.splunk.model.EventRecord;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.util.ReadOnlyStringMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(name = "Splunk", category = "Core", elementType = "appender", printObject = true)
public final class SplunkAppender extends AbstractAppender {

    private static final Logger LOGGER = LoggerFactory.getLogger(SplunkAppender.class);
    static final String PLUGIN_NAME = "Splunk";
    private final SplunkService sender;
    /**
     * Log4j integer level, where lower numbers are more severe, e.g. ERROR is 200 and INFO 400.
     */
    private final int level;
    private final String runId;

    private static final String FIELD_EVENT_LEVEL = "level";
    private static final String FIELD_EVENT_LOGGER = "loggerName";
    private static final String FIELD_EVENT_SOURCE = "source";
    private static final String FIELD_EVENT_THREAD_ID = "threadId";
    private static final String FIELD_EVENT_THREAD_NAME = "threadName";
    private static final String FIELD_EVENT_THREAD_PRIORITY = "threadPriority";
    private static final String FIELD_EVENT_MILLIS = "millis";
    private static final String FIELD_EVENT_MARKER = "marker";
    private static final String FIELD_EVENT_THROWN = "thrown";
    private static final String FIELD_EVENT_CONTEXT_MAP = "contextMap";
    private static final String FIELD_EVENT_CONTEXT_STACK = "contextStack";
    private static final String FIELD_MARKER_NAME = "name";
    private static final String FIELD_MARKER_PARENTS = "parents";
    private static final String FIELD_EXCEPTION_MESSAGE = "message";
    private static final String FIELD_EXCEPTION_TYPE = "type";
    private static final String FIELD_EXCEPTION_STACK = "stackTrace";
    private static final String FIELD_EXCEPTION_CAUSE = "cause";
    private static final String FIELD_STACKTRACE_CLASSNAME = "className";
    private static final String FIELD_STACKTRACE_METHODNAME = "methodName";
    private static final String FIELD_STACKTRACE_FILENAME = "fileName";
    private static final String FIELD_STACKTRACE_LINENUMBER = "lineNumber";

    public static SplunkAppender inject(SplunkService sender, Level level, String runId) {
        SplunkAppender appender = new SplunkAppender(sender, level, runId);
        appender.start();

        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        // Removing by name first means injecting again for the same sender replaces the earlier
        // appender rather than adding a second one, since the name depends only on the sender's
        // URL and metadata query.
        removeAppender(appender, loggerContext);

        loggerContext.getConfiguration().addAppender(appender);
        // Attaches the instance registered in the configuration under this name, so the root
        // logger and the configuration refer to the same appender.
        loggerContext.getRootLogger().addAppender(loggerContext.getConfiguration().getAppender(appender.getName()));

        // Without updateLoggers the loggers keep their previous configuration and would not route
        // events to the new appender.
        loggerContext.updateLoggers();

        return appender;
    }

    public static void removeAppender(Appender appender) {
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        removeAppender(appender, loggerContext);

        loggerContext.updateLoggers();
    }

    private static void removeAppender(Appender appender, LoggerContext context) {
        Configuration conf = context.getConfiguration();
        // Only an AbstractConfiguration has the appender removed from its registry; the
        // root-logger detach below runs for any configuration.
        if (conf instanceof AbstractConfiguration) {
            ((AbstractConfiguration) conf).removeAppender(appender.getName());
        }
        context.getRootLogger().removeAppender(appender);
    }

    private SplunkAppender(SplunkService sender, Level level, String runId) {
        // The name joins PLUGIN_NAME, the sender URL and its default metadata query; the two nulls
        // mean no filter and no layout, as append builds its own JSON.
        super(SplunkAppender.PLUGIN_NAME + ":" + sender.getUrl() + ":" + sender.getDefaultEventMetadata().getQuery(), null, null);

        this.level = level.intLevel();
        this.sender = sender;
        this.runId = runId;
    }

    /**
     * Checks if the event should be ignored by the appender
     */
    @Override
    public boolean isFiltered(final LogEvent event) {
        // With the level set to INFO (400), a DEBUG event (500) is filtered while a WARN event
        // (300) passes.
        if (event.getLevel().intLevel() > level) {
            return true;
        }
        // Events from threads the sender reports as its own are dropped, so the sender's own
        // logging is not fed back into it.
        if  (sender.isServiceThread(event.getThreadName())) {
            return true;
        }
        return super.isFiltered(event);
    }

    public void append(LogEvent event) {
        JsonObject message = createObject();
        setFields(event, message);

        try {
            // The record keeps the event's original timestamp rather than the send time.
            sender.send(new EventRecord(event.getTimeMillis(), message.toString()));
        } catch (IOException ex) {
            LOGGER.error("Sending event to splunk failed, error: " + ex.getMessage(), ex);
            // A send failure is fatal for the run: the test is stopped on the remote and local
            // engines.
            JMeterManager.THE_INSTANCE.stopTest();
        }
    }

    private JsonObject createObject() {
        return new JsonObject();
    }

    private JsonObject convertStackTraceElement(StackTraceElement element) {
        JsonObject elementEntity = createObject();
        elementEntity.addProperty(FIELD_STACKTRACE_CLASSNAME, element.getClassName());
        elementEntity.addProperty(FIELD_STACKTRACE_METHODNAME, element.getMethodName());
        elementEntity.addProperty(FIELD_STACKTRACE_FILENAME, element.getFileName());
        elementEntity.addProperty(FIELD_STACKTRACE_LINENUMBER, element.getLineNumber());
        return elementEntity;
    }

    private JsonObject buildMarkerEntity(Marker marker) {
        JsonObject entity = createObject();
        entity.addProperty(FIELD_MARKER_NAME, marker.getName());
        // Recurses into each parent, so a marker hierarchy becomes nested objects; the parents
        // field is written only when getParents returns non-null.
        Marker[] parents = marker.getParents();
        if (parents != null) {
            JsonArray parentEntities = new JsonArray(parents.length);
            for (Marker parent : parents) {
                parentEntities.add(buildMarkerEntity(parent));
            }
            entity.add(FIELD_MARKER_PARENTS, parentEntities);
        }
        return entity;
    }

    private JsonArray convertStackTrace(StackTraceElement[] stackTrace) {
        // Frames keep the order Java reports them, innermost call first.
        JsonArray stackTraceEntities = new JsonArray(stackTrace.length);
        for (StackTraceElement stackTraceElement : stackTrace) {
            stackTraceEntities.add(convertStackTraceElement(stackTraceElement));
        }
        return stackTraceEntities;
    }

    private void setFields(LogEvent event, JsonObject entity) {
        // Each event is tagged with the run id given to inject, so events from different runs can
        // be told apart within one index.
        entity.addProperty(SplunkSearchMetric.KEY_RUN_ID, this.runId);
        entity.addProperty(FIELD_EVENT_LEVEL, event.getLevel().toString());
        entity.addProperty(FIELD_EVENT_LOGGER, event.getLoggerName());
        entity.addProperty("message", event.getMessage() == null ? null : event.getMessage().getFormattedMessage());

        StackTraceElement source = event.getSource();
        // Source location is present only when Log4j captured it, so the field is omitted
        // otherwise.
        if (source != null) {
            entity.add(FIELD_EVENT_SOURCE, convertStackTraceElement(source));
        }

        Marker marker = event.getMarker();
        if (marker != null) {
            entity.add(FIELD_EVENT_MARKER, buildMarkerEntity(marker));
        }

        entity.addProperty(FIELD_EVENT_THREAD_ID, event.getThreadId());
        entity.addProperty(FIELD_EVENT_THREAD_NAME, event.getThreadName());
        entity.addProperty(FIELD_EVENT_THREAD_PRIORITY, event.getThreadPriority());
        entity.addProperty(FIELD_EVENT_MILLIS, event.getTimeMillis());

        Throwable thrown = event.getThrown();
        if (thrown != null) {
            JsonObject originalExceptionEntity = createObject();
            // originalExceptionEntity keeps the outermost exception while exceptionEntity walks
            // down the chain, each cause nested under the previous entry's cause field. For a
            // RuntimeException wrapping an IOException, thrown holds the RuntimeException, whose
            // cause holds the IOException with no cause field of its own.
            JsonObject exceptionEntity = originalExceptionEntity;
            exceptionEntity.addProperty(FIELD_EXCEPTION_TYPE, thrown.getClass().getName());
            exceptionEntity.addProperty(FIELD_EXCEPTION_MESSAGE, thrown.getMessage());
            exceptionEntity.add(FIELD_EXCEPTION_STACK, convertStackTrace(thrown.getStackTrace()));

            while (thrown.getCause() != null) {
                thrown = thrown.getCause();

                JsonObject causingExceptionEntity = createObject();
                causingExceptionEntity.addProperty(FIELD_EXCEPTION_TYPE, thrown.getClass().getName());
                causingExceptionEntity.addProperty(FIELD_EXCEPTION_MESSAGE, thrown.getMessage());
                causingExceptionEntity.add(FIELD_EXCEPTION_STACK, convertStackTrace(thrown.getStackTrace()));
                exceptionEntity.add(FIELD_EXCEPTION_CAUSE, causingExceptionEntity);
                exceptionEntity = causingExceptionEntity;
            }
            entity.add(FIELD_EVENT_THROWN, originalExceptionEntity);
        }

        ReadOnlyStringMap contextMap = event.getContextData();
        if (contextMap != null) {
            JsonObject contextMapEntity = createObject();
            // Context entries become flat properties of one object, each value cast to String.
            contextMap.forEach((key, value) -> contextMapEntity.addProperty(key, (String) value));
            entity.add(FIELD_EVENT_CONTEXT_MAP, contextMapEntity);
        }

        ThreadContext.ContextStack contextStack = event.getContextStack();
        if (contextStack != null) {
            // The nested diagnostic stack is flattened into a single string, one entry per line.
            entity.addProperty(FIELD_EVENT_CONTEXT_STACK, String.join("\n", contextStack.asList()));
        }
    }
}
