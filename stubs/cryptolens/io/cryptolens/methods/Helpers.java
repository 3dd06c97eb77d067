/*
 * STAND-IN: a small replacement for the Cryptolens licensing client, which no registry serves
 * here. It holds only the members that the plug-in calls. It stands for a licence server, so it
 * always refuses: nothing it is given activates or loads.
 */
package io.cryptolens.methods;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Helpers {

    private Helpers() {
    }

    /**
     * A SHA-256 hex code of this machine's host name, operating system and architecture.
     */
    public static String GetMachineCode() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            host = "unknown-host";
        }
        String machine = host + "|" + System.getProperty("os.name") + "|" + System.getProperty("os.arch");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(machine.getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder();
            for (byte b : digest) {
                code.append(String.format("%02x", b));
            }
            return code.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
