/*
 * JUnit rule that runs before each test: it copies stubs/backend-data into a fresh temporary
 * folder and starts BackendServer on a free port, serving that folder and src/main/assets. It then
 * points the JVM's http proxy properties at that port, so the app's plain-http requests reach the
 * server. After the test it stops the server, clears the proxy properties and deletes the folder.
 * A test may call stop and then start; the restart reuses the earlier port, so the proxy setting
 * stays valid. waitFor drives Robolectric's main looper while waiting on background work.
 */
package com.talnonix.infea;

import com.sun.net.httpserver.HttpServer;
import com.talnonix.backend.BackendServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The backend stand-in on a free port, with a fresh copy of its data, and the app's http hosts
 * pointed at it as the README's start does.
 */
public class Backend extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    public File data;
    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        data = folder.newFolder("data");
        try (Stream<Path> files = Files.list(new File("stubs/backend-data").toPath())) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.toPath().resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        start();
    }

    public void start() throws Exception {
        // Port 0 on the first start picks a free port; a later start binds the same port again.
        int port = server == null ? 0 : server.getAddress().getPort();
        server = BackendServer.start(port, data, new File("src/main/assets"));
        // Only the http proxy is set, so only http URLs are redirected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    protected void after() {
        stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        folder.delete();
    }

    /**
     * Runs the main looper, as Android would, until the condition holds or 15 s have passed.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Each pass advances the looper by 200 ms of virtual time and sleeps 50 ms of real time so
        // background threads can progress; the 15 s deadline is real time.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a condition that turns true at the deadline still
        // counts.
        return condition.getAsBoolean();
    }
}
