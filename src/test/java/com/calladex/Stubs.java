/*
 * Helpers shared by the test classes. start runs StubServer.java in a child JVM and reads the port
 * it prints, url builds loopback addresses on that port, and launch creates MainActivity from a
 * launcher or share intent. start must run before url or any network test. stop kills the process
 * and deletes the temporary console file that the server reads.
 */
package com.calladex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Runs stubs/StubServer.java as its own process, as by hand, and starts MainActivity as Android does. */
final class Stubs {
    static Process server;
    static int port;
    static Path console;

    static void start() throws IOException {
        console = Files.createTempFile("console", ".properties");
        // Launches the source file with the same java that runs the tests. Port 0 lets the system
        // pick a free port. The relative path needs the project root as the working directory.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StubServer.java", "0", console.toString()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The first output line is "port N", so "port 51234" gives 51234. Error output is merged
        // into the same stream, so it would reach parseInt if it came first.
        port = Integer.parseInt(line.replace("port ", ""));
    }

    static void stop() {
        server.destroy();
        console.toFile().delete();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** The launcher's intent, or a share sheet's when text is given. */
    static MainActivity launch(String sharedText) {
        Intent intent = sharedText == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sharedText);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until done holds or the time is up: the app's network work is on other threads. */
    static void await(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
