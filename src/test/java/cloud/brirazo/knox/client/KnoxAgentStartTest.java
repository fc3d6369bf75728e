/*
 * Launches a separate JVM the way the game's launcher would. It uses the agent jar as -javaagent,
 * the engine jar as the class path and zombie.gameStates.MainScreenState as the main class, with
 * user.home redirected to a temporary directory. start returns the exit code and the merged stdout
 * and stderr. Start.refusedWith requires a non-zero exit, the reason in the output and no
 * ClassNotFoundException, which separates an agent refusal from a launch that could not find a
 * class. The knox.agentJar and knox.engineJar system properties must be supplied by the test run.
 */
package cloud.brirazo.knox.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the agent jar with -javaagent on the stand-in engine, as the game's launcher does. */
class KnoxAgentStartTest {
    record Start(int exit, String output) {
        void refusedWith(String reason) {
            assertNotEquals(0, exit, output);
            assertTrue(output.contains(reason), output);
            assertFalse(output.contains("ClassNotFoundException"), output);
        }
    }

    static Start start(Path home, Path workingDirectory, String agentArguments, String... properties)
            throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + home));
        // The extra -D properties come before the main class, so they are JVM options that are
        // already set when the agent starts.
        command.addAll(List.of(properties));
        command.add("-javaagent:" + System.getProperty("knox.agentJar")
                + (agentArguments == null ? "" : "=" + agentArguments));
        command.addAll(List.of("-cp", System.getProperty("knox.engineJar"), "zombie.gameStates.MainScreenState"));
        Process process = new ProcessBuilder(command).directory(workingDirectory.toFile())
                .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a child that writes a lot cannot block
        // on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Start(process.waitFor(), output);
    }

    @Test
    void startFailsClosedAtTheFirstPinnedEngineClass(@TempDir Path home) throws Exception {
        Start start = start(home, home, null);
        // Both messages must appear in the output of the same single run.
        start.refusedWith("Vehicle key snapshot transform failed closed");
        start.refusedWith("VehicleProperties engine SHA-256 changed");
        // The absence of Zomboid/Lua under the redirected home is the sign that the game's main
        // never ran.
        assertFalse(Files.exists(home.resolve("Zomboid/Lua")), "the game's main must not run");
    }

    @Test
    void profileIsCheckedBeforeAnyTransformer(@TempDir Path home) throws Exception {
        Start outside = start(home, home, null, "-Dnox.client.cachedir=" + home.resolve("Elsewhere"));
        outside.refusedWith("CLIENT_PROFILE_OUTSIDE_INSTALLATION");
        // The profile refusal output holds no transformer message, showing that the profile is
        // checked first.
        assertFalse(outside.output().contains("Vehicle key snapshot"), outside.output());

        // A cachedir inside the home passes the profile check, so the run reaches the first pinned
        // class instead.
        start(home, home, null, "-Dnox.client.cachedir=" + home.resolve("Zomboid-NOX-Test"))
                .refusedWith("VehicleProperties engine SHA-256 changed");
    }
}
