/*
 * Starts the main class in a child java process and checks its exit code and merged output. run
 * builds the command from the current JVM's java binary and class path, optionally sets the
 * drabebex.keyServer property, and allows 60 seconds. One test runs with no options. The other two
 * pass --key and point the key server either at a local portal that refuses the key or at a port
 * nothing listens on.
 */
package drabebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.portal.KeyPortal;

/** Start-up of the command line in a child JVM: banner and help, and the --key check. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void noOptionsPrintsInfoAndHelp() throws Exception {
        // Null sets no keyServer property, so the child keeps its default.
        Result r = run(null);
        assertEquals(0, r.exit, r.output);
        assertTrue(r.output.contains("drabeBex version drabeBex-1.3.3"), r.output);
        assertTrue(r.output.contains("Java: " + System.getProperty("java.version")), r.output);
        assertTrue(r.output.contains("-dFilePath"), r.output);
    }

    @Test
    void keyRefusedByPortalEndsRun() throws Exception {
        // The port is read back from the running server's address, so the URL matches whatever
        // port it bound.
        HttpServer portal = KeyPortal.start(0);
        try {
            Result r = run("http://127.0.0.1:" + portal.getAddress().getPort() + "/drabebex/verify", "--key", "ABC");
            assertEquals(1, r.exit, r.output);
            assertTrue(r.output.contains("Invalid license key"), r.output);
        } finally {
            // stop(0) closes the portal at once, even after a failed assertion.
            portal.stop(0);
        }
    }

    @Test
    void unreachablePortalEndsRun() throws Exception {
        int port;
        // The socket is bound only to learn a free port and is closed again, leaving that port
        // with no listener.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        Result r = run("http://127.0.0.1:" + port + "/drabebex/verify", "--key", "ABC");
        assertEquals(1, r.exit, r.output);
        assertTrue(r.output.contains("Failed to verify license key"), r.output);
    }

    private record Result(int exit, String output) {
    }

    /** Runs the main class with stdout and stderr merged; keyServer null leaves the default. */
    private Result run(String keyServer, String... args) throws Exception {
        // The code sources are added for launchers whose java.class.path does not list the classes.
        String cp = String.join(File.pathSeparator, System.getProperty("java.class.path"),
                drabeBexMainClass.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
                Options.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        // Using the running JVM's java binary gives the child the same runtime the test checks in
        // its banner.
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", cp));
        if (keyServer != null) {
            cmd.add("-Ddrabebex.keyServer=" + keyServer);
        }
        cmd.add("drabebex.drabeBexMainClass");
        cmd.addAll(List.of(args));
        Path log = dir.resolve("out.txt");
        // Errors are merged into the same file so a failed assertion can show the whole log.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // A child that has not ended within 60 seconds is killed, and the test fails with the log
        // so far.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("main class did not end: " + Files.readString(log));
        }
        return new Result(p.exitValue(), Files.readString(log));
    }
}
