/*
 * Makes sure a local back-office stub listens on PORT before the tests run. If a connection to
 * localhost succeeds, nothing is started. Otherwise a Python process is launched from the project
 * base directory, its output goes to a log in the temp folder, and a shutdown hook stops it.
 */
package pt.aldalor.backend;

import java.io.File;
import java.net.Socket;

/** Starts the back-office replacement server (stubs/server) for the tests, unless one answers. */
public final class BackOfficeServer {
    public static final int PORT = 8731;
    private static Process process;

    public static synchronized void ensureRunning() throws Exception {
        if (answers()) return;
        File root = new File(System.getProperty("project.basedir", "."));
        process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(PORT))
                .directory(root).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "backoffice-test-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // This polls up to 100 times at 100 ms, about 10 s in all. It then returns even if the
        // server never answered.
        for (int i = 0; i < 100 && !answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        try (Socket s = new Socket("localhost", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
