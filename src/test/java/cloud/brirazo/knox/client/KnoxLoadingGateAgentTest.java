/*
 * Exercises KnoxLoadingGateAgent.startLoadingGate in-process, with the profile at
 * user.home/Zomboid/Lua. The tests cover argument checks, release of GameLoadingState, exposure of
 * helper classes to Lua and the heartbeat file. The gate works in the background, so the tests
 * wait with sleeps or with await instead of checking at once. mailbox writes each file under a
 * temporary name and atomically moves it into place, so a reader never sees a partly written
 * mailbox.
 */
package cloud.brirazo.knox.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;
import zombie.GameWindow;
import zombie.Lua.LuaManager;
import zombie.gameStates.GameLoadingState;

import cloud.brirazo.knox.runtime.KnoxSourceHandoffFreeze;

/** The gate as the patched main starts it, with the scratch profile that Surefire's user.home names. */
class KnoxLoadingGateAgentTest {
    /**
     * Shared with KnoxHomeAdmissionClientTest, which uses the same mailbox directory.
     */
    static final Path LUA = Path.of(System.getProperty("user.home"), "Zomboid", "Lua");
    static final String PLAN = "KnoxExtractionHandoff.plan.txt";
    private static final String READY = "KnoxExtractionLoading.ready.txt";
    private static final String ACK = "KnoxExtractionLoading.continued.txt";

    static void mailbox(String name, String... lines) throws Exception {
        Files.createDirectories(LUA);
        // The temporary ".test" file sits in the same directory so ATOMIC_MOVE can apply, and
        // REPLACE_EXISTING overwrites an earlier mailbox of the same name.
        Path temporary = Files.writeString(LUA.resolve(name + ".test"), String.join("\n", lines) + "\n");
        Files.move(temporary, LUA.resolve(name), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is measured with nanoTime. Each pass checks the condition, fails once 5 s
        // have passed and otherwise sleeps 20 ms.
        for (long end = System.nanoTime() + 5_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.nanoTime() < end, "condition not reached in 5 s");
        }
    }

    private static String heartbeat() {
        try {
            return Files.readString(LUA.resolve("KnoxExtractionJvm.process.txt"));
        } catch (Exception unreadable) {
            return "";
        }
    }

    private static void ready(String transferId, long readyAtMs) throws Exception {
        // readyAtMs is in epoch milliseconds, which is what the freshness check in the gate test
        // varies.
        mailbox(READY, "version=1", "phase=PLAYER_READY", "transferId=" + transferId, "targetKind=LOGIN",
                "readyAtMs=" + readyAtMs);
    }

    @Test
    void clientArgumentsMustAgreeWithTheProfile() {
        String root = LUA.getParent().toString();
        // The first entry of each list is the expected message and the rest are the arguments. A
        // separate-valued -cachedir and a repeated -cachedir= are ambiguous, and even a single
        // -cachedir= naming Zomboid under user.home is reported as a mismatch.
        for (var refused : List.of(
                List.of("CLIENT_PROFILE_ARGUMENT_AMBIGUOUS", "-cachedir", root),
                List.of("CLIENT_PROFILE_ARGUMENT_AMBIGUOUS", "-cachedir=" + root, "-cachedir=" + root),
                List.of("CLIENT_PROFILE_ARGUMENT_MISMATCH", "-cachedir=" + root))) {
            String[] arguments = refused.subList(1, refused.size()).toArray(String[]::new);
            assertEquals(refused.get(0), assertThrows(IllegalStateException.class,
                    () -> KnoxLoadingGateAgent.startLoadingGate(arguments)).getMessage());
        }
        // The cast passes a null array, not an array holding null, and it is refused as missing.
        assertEquals("CLIENT_PROFILE_ARGUMENTS_MISSING", assertThrows(IllegalStateException.class,
                () -> KnoxLoadingGateAgent.startLoadingGate((String[]) null)).getMessage());
    }

    @Test
    void gateReleasesTheLoadingStateOnlyForAFreshReadyMailboxOfThePlannedTransfer() throws Exception {
        // Mailboxes left by earlier tests are removed so that only the ones written here count.
        for (String name : List.of(PLAN, READY, ACK)) Files.deleteIfExists(LUA.resolve(name));
        KnoxLoadingGateAgent.startLoadingGate(new String[] {"-debug"});
        assertTrue(heartbeat().contains("phase=JVM_PROCESS_ACTIVE"), heartbeat());
        var state = new GameLoadingState();
        GameWindow.states.current = state;
        try {
            // Loading reports done while a ready mailbox for the wrong transfer (login-0) and then
            // a 16-minute-old one for login-1 are posted. Neither releases the gate.
            GameLoadingState.done = true;
            mailbox(PLAN, "version=1", "phase=CONNECTING", "transferId=login-1", "targetKind=LOGIN");
            ready("login-0", System.currentTimeMillis());
            Thread.sleep(300);
            ready("login-1", System.currentTimeMillis() - 16 * 60_000L);
            Thread.sleep(300);
            // A fresh, matching ready mailbox arrives while loading is not done, so the gate keeps
            // waiting.
            GameLoadingState.done = false;
            ready("login-1", System.currentTimeMillis());
            Thread.sleep(300);
            assertFalse(state.forceDone);
            assertFalse(Files.exists(LUA.resolve(ACK)));

            GameLoadingState.done = true;
            // Once loading reports done, the pending fresh ready mailbox releases the gate, which
            // sets forceDone and writes the acknowledgement.
            await(() -> Files.exists(LUA.resolve(ACK)));
            assertTrue(state.forceDone);
            String acknowledgement = Files.readString(LUA.resolve(ACK));
            assertTrue(acknowledgement.contains("transferId=login-1\ntargetKind=LOGIN\nphase=GATE_RELEASED"),
                    acknowledgement);
        } finally {
            GameWindow.states.current = null;
            GameLoadingState.done = false;
            Files.deleteIfExists(LUA.resolve(PLAN));
            Files.deleteIfExists(LUA.resolve(READY));
        }
    }

    @Test
    void helpersAreExposedToLuaOnceTheVanillaGlobalsExist() throws Exception {
        // An empty argument array is accepted, unlike a null one.
        KnoxLoadingGateAgent.startLoadingGate(new String[0]);
        var environment = new KahluaTable();
        LuaManager.exposer = new LuaManager.Exposer();
        LuaManager.env = environment;
        try {
            Thread.sleep(300);
            // Before the vanilla global getGameTime exists, nothing is exposed.
            assertNull(environment.rawget("KnoxHomeAdmissionClient"));
            // Any value under getGameTime counts as the globals being present.
            environment.rawset("getGameTime", new Object());
            await(() -> environment.rawget("KnoxSourceHandoffFreeze") != null);
            // The Lua globals hold the Class objects themselves.
            assertEquals(KnoxHomeAdmissionClient.class, environment.rawget("KnoxHomeAdmissionClient"));
            assertEquals(KnoxNativeConsent.class, environment.rawget("KnoxNativeConsent"));
            assertEquals(KnoxSourceHandoffFreeze.class, environment.rawget("KnoxSourceHandoffFreeze"));
        } finally {
            LuaManager.env = null;
            LuaManager.exposer = null;
        }
    }

    @Test
    void heartbeatReportsWhetherTheNativeConsentSurfaceIsVisible() throws Exception {
        KnoxLoadingGateAgent.startLoadingGate(new String[0]);
        // Visibility is process-wide, so finally resets it and the heartbeat must then return to
        // INACTIVE.
        KnoxNativeConsent.setVisible(true);
        try {
            await(() -> heartbeat().contains("nativeConsent=WAITING"));
        } finally {
            KnoxNativeConsent.setVisible(false);
        }
        await(() -> heartbeat().contains("nativeConsent=INACTIVE"));
    }
}
