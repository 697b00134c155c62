/*
 * Lazily creates, once for the whole JVM, a temporary folder and a StandInServer serving it, and
 * publishes the server's address as the system property ngpush.server.
 */
package com.talvoria.i6;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.StandInServer;

/** The stand-in server of the tests, started once, and the property that points NGPush at it. */
public final class StandIn {
    private static StandInServer server;
    private static File folder;

    private StandIn() {
    }

    /** The server; call it before NGPush loads. */
    public static synchronized StandInServer server() throws IOException {
        // synchronized together with this null check makes every caller share the first server,
        // whichever test class calls first.
        if (server == null) {
            folder = Files.createTempDirectory("standin").toFile();
            server = new StandInServer(folder);
            System.setProperty("ngpush.server", server.address());
        }
        return server;
    }

    /** The folder whose files the server serves. */
    public static File folder() throws IOException {
        server();
        return folder;
    }
}
