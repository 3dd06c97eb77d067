/*
 * Starts a Python HTTP Event Collector script from stubs/ as a child process on the given port,
 * with a fixed token. Each JSON line the script prints is collected as a received event. A daemon
 * thread moves the lines into a blocking queue, the constructor waits until the port accepts
 * connections, and receivedWithin drains whatever has arrived after a wait.
 */
package com.ixtaren.goliath.jmeter.backendlistener;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the HEC stand-in from stubs/ on a port of this machine and reads the events it prints.
 */
final class HecStandIn implements AutoCloseable {

    static final String TOKEN = "test-token";

    final int port;

    private final Process process;

    private final BlockingQueue<JsonObject> events = new LinkedBlockingQueue<>();

    HecStandIn(int port) throws Exception {
        this.port = port;
        // Stderr is discarded so that an unread error pipe cannot fill up and block the script.
        process = new ProcessBuilder("python3",
                new File(System.getProperty("test.basedir"), "stubs/hec/hec_stand_in.py").getPath(),
                String.valueOf(port), TOKEN).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Each stdout line must be a JSON object. A line that is not stops the reading,
                // and the exception is swallowed below.
                out.lines().forEach(line -> events.add(JsonParser.parseString(line).getAsJsonObject()));
            } catch (Exception ex) {
                // the process has ended
            }
        });
        // The reader is a daemon, so a thread blocked on a live process never keeps the JVM from
        // exiting.
        reader.setDaemon(true);
        reader.start();
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until a connection to the port
        // succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("HEC stand-in did not start");
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, which is released when the socket closes so
        // the script can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    String url() {
        return "http://127.0.0.1:" + port;
    }

    /**
     * The events that have arrived, and those that arrive within the given time.
     */
    List<JsonObject> receivedWithin(long millis) throws InterruptedException {
        // Sleeps the full time even when events have already arrived, then takes everything queued
        // without waiting any further.
        Thread.sleep(millis);
        List<JsonObject> received = new ArrayList<>();
        events.drainTo(received);
        return received;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
