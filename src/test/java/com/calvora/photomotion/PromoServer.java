/*
 * Starts a local HTTP server for tests from a Python script, on a fixed port, once per JVM.
 * start() returns at once if anything already answers there. Otherwise it launches python3 on
 * stubs/promo-server/server.py under the working directory, registers a shutdown hook that kills
 * the process, and polls 100 times at 100 ms, about ten seconds, before giving up.
 */
package com.calvora.photomotion;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/** Runs the promo server stand-in (stubs/promo-server) on the port that url_ads names. */
public final class PromoServer {
    public static final int PORT = 8765;
    private static Process process;

    private PromoServer() {
    }

    public static synchronized void start() throws Exception {
        if (answers()) return;
        File script = new File(System.getProperty("user.dir"), "stubs/promo-server/server.py");
        process = new ProcessBuilder("python3", script.getPath(), String.valueOf(PORT)).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
        if (!answers()) throw new IllegalStateException("promo server did not start");
    }

    private static boolean answers() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PORT + "/images/none").openConnection();
            connection.setConnectTimeout(500);
            // Any HTTP status, even 404, counts as running, while a refused or timed-out
            // connection counts as not running.
            return connection.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
