/*
 * Drives KnoxHomeAdmissionClient through mailbox files written into the scratch profile's
 * Zomboid/Lua directory with KnoxLoadingGateAgentTest.mailbox, and through engine statics set by
 * hand. The tests cover three things. armLoading holds a HOME transfer whose release stays refused
 * while the pinned classes fail to transform. canLoadHomeDeathSource depends on a plan, a matching
 * handoff mailbox and player data. inputState assembles one diagnostic line from UI, key and actor
 * state. The mailboxes persist in the shared profile, so clean deletes them after each test before
 * another test can read them.
 */
package cloud.brirazo.knox.client;

import static cloud.brirazo.knox.Pins.engineClass;
import static cloud.brirazo.knox.client.KnoxLoadingGateAgentTest.LUA;
import static cloud.brirazo.knox.client.KnoxLoadingGateAgentTest.PLAN;
import static cloud.brirazo.knox.client.KnoxLoadingGateAgentTest.mailbox;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import zombie.ai.State;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.input.GameKeyboard;
import zombie.input.KeybindId;
import zombie.savefile.ClientPlayerDB;
import zombie.ui.UIElement;
import zombie.ui.UIManager;
import zombie.ui.UITextEntryInterface;

/** The hooks that the patched engine classes call, read from the scratch profile's mailboxes. */
class KnoxHomeAdmissionClientTest {
    private static final String HANDOFF_READY = "KnoxExtractionHandoff.ready.txt";

    @AfterEach
    void clean() throws Exception {
        Files.deleteIfExists(LUA.resolve(PLAN));
        Files.deleteIfExists(LUA.resolve(HANDOFF_READY));
    }

    @Test
    void loadingHoldsAHomeTransferWhoseReleaseWaitsForThePinnedClasses() throws Exception {
        mailbox(PLAN, "version=1", "phase=CONNECTING", "targetKind=HOME", "transferId=home-1");
        // A CONNECTING plan for a HOME target makes armLoading hold, and intent reports the plan's
        // transferId.
        KnoxHomeAdmissionClient.armLoading();
        assertTrue(KnoxHomeAdmissionClient.held());
        assertEquals("home-1", KnoxHomeAdmissionClient.intent());
        // Even the matching transfer id is not released yet, because no pinned class has been
        // patched.
        assertFalse(KnoxHomeAdmissionClient.release("home-1"));

        var client = new KnoxHomeAdmissionClient();
        for (String target : new String[] {"zombie/characters/IsoPlayer", "zombie/savefile/ClientPlayerDB",
                "zombie/iso/IsoCell", "zombie/gameStates/GameLoadingState"}) {
            // transformReviewed throws a SecurityException for each of the four targets. transform
            // returns a one-byte array instead of null, which replaces the class with bytes that
            // cannot be defined.
            assertEquals("HOME_ADMISSION_CLIENT_ABI_CHANGED", assertThrows(SecurityException.class,
                    () -> KnoxHomeAdmissionClient.transformReviewed(target, engineClass(target))).getMessage());
            assertArrayEquals(new byte[] {0}, client.transform(null, ClassLoader.getSystemClassLoader(), target,
                    null, null, engineClass(target)));
        }
        // After all four failures, the hold remains and release stays refused.
        assertFalse(KnoxHomeAdmissionClient.release("home-1"));
        assertTrue(KnoxHomeAdmissionClient.held());

        mailbox(PLAN, "version=1", "phase=CONNECTING", "targetKind=RAID", "transferId=raid-1");
        // A RAID target does not hold loading.
        KnoxHomeAdmissionClient.armLoading();
        assertFalse(KnoxHomeAdmissionClient.held());
        mailbox(PLAN, "version=1", "phase=PLAYER_READY", "targetKind=HOME", "transferId=home-1");
        // A HOME plan in phase PLAYER_READY is rejected as an invalid plan instead of being
        // ignored.
        assertEquals("HOME_ADMISSION_PLAN_INVALID",
                assertThrows(IllegalStateException.class, KnoxHomeAdmissionClient::armLoading).getMessage());
    }

    @Test
    void deathSourceLoadsOnlyWithAMatchingRecoveryPlanReadyMailboxAndPlayerData() throws Exception {
        var database = new ClientPlayerDB();
        // Arrays.asList accepts the null, so the list holds a null entry followed by one named
        // player.
        database.networkPlayers.addAll(Arrays.asList(null, "recovered"));
        // With the first argument true, the check passes even on an empty player database. With it
        // false and no recovery plan, a database holding a player is not enough.
        assertTrue(KnoxHomeAdmissionClient.canLoadHomeDeathSource(true, new ClientPlayerDB()));
        assertFalse(KnoxHomeAdmissionClient.canLoadHomeDeathSource(false, database));

        mailbox(PLAN, "version=1", "phase=CONNECTING", "targetKind=HOME",
                "characterCreationMode=HOME_DEATH_RECOVERY", "transferId=home-2");
        // expiresAt is in epoch seconds, 600 s ahead of now.
        long expiresAt = System.currentTimeMillis() / 1000 + 600;
        mailbox(HANDOFF_READY, "version=1", "targetKind=HOME", "characterCreationMode=HOME_DEATH_RECOVERY",
                "handoffId=home-2", "username=survivor", "expiresAt=" + expiresAt);
        // The plan transferId home-2 matches handoffId home-2, the mode matches, the handoff has
        // not expired and the database holds "recovered", so loading is allowed.
        assertTrue(KnoxHomeAdmissionClient.canLoadHomeDeathSource(false, database));
        assertFalse(KnoxHomeAdmissionClient.canLoadHomeDeathSource(false, new ClientPlayerDB()));

        mailbox(HANDOFF_READY, "version=1", "targetKind=HOME", "characterCreationMode=HOME_DEATH_RECOVERY",
                "handoffId=home-3", "username=survivor", "expiresAt=" + expiresAt);
        // A handoffId of home-3 no longer matches the plan's home-2.
        assertFalse(KnoxHomeAdmissionClient.canLoadHomeDeathSource(false, database));
        mailbox(HANDOFF_READY, "version=1", "targetKind=HOME", "characterCreationMode=HOME_DEATH_RECOVERY",
                "handoffId=home-2", "username=survivor", "expiresAt=" + (expiresAt - 1200));
        // expiresAt − 1200 lies 600 s in the past, so the handoff counts as expired.
        assertFalse(KnoxHomeAdmissionClient.canLoadHomeDeathSource(false, database));
    }

    /**
     * A UI element that always reports active text entry, used as the focused box.
     */
    static final class TextBox extends UIElement implements UITextEntryInterface {
        @Override
        public boolean isDoingTextEntry() {
            return true;
        }
    }

    @Test
    void inputStateReportsFocusKeysActorDispatchAndKeyQueue() {
        var panel = new UIElement();
        // The hidden panel is the focused box's parent, which is reported as
        // focusVisibility=HIDDEN.
        panel.visible = false;
        var box = new TextBox();
        box.parent = panel;
        box.wantKeyEvents = true;
        // This uiName makes the box count as the handoff key consumer.
        box.uiName = "NOX_HANDOFF_TRANSFER_PANEL_V1";
        Core.currentTextEntryBox = box;
        // TOGGLE_INVENTORY bound to 23 yields inventoryKey=23, and an unbound menu key reports 0.
        Core.getInstance().keys.put(KeybindId.TOGGLE_INVENTORY, 23);
        // Of the box, the panel and the null entry, only the box wants key events, giving
        // uiKeyConsumers=1.
        UIManager.getUI().addAll(Arrays.asList(box, panel, null));
        var player = new IsoPlayer();
        player.currentState = new State();
        IsoPlayer.instance = player;
        // Slots 4 and 9 carry timestamps, giving eventSlots=2. Only slot 4 carries a key code,
        // giving mappedKeySlots=1 and mappedKeyNewestNs=500, while eventNewestNs=900 comes from
        // slot 9.
        var queue = GameKeyboard.s_keyboardStateCache.states[1].getEventQueue();
        queue.nanoTimeEvents[4] = 500L;
        queue.keyEvents[4] = 30;
        queue.nanoTimeEvents[9] = 900L;
        try {
            String line = KnoxHomeAdmissionClient.inputState();
            for (String expected : new String[] {
                    "textEntry=true focusVisibility=HIDDEN inventoryKey=23 menuKey=0",
                    "sourceFreezeHeld=false actorPresent=true actorDead=false actorHealth=1.0 actorBodyHealth=100.0",
                    "actorSquare=false actorState=State windowActive=false",
                    "uiKeyConsumers=1 handoffKeyConsumer=true",
                    "eventProbe=READY eventSlots=2 mappedKeySlots=1 eventNewestNs=900 mappedKeyNewestNs=500"}) {
                assertTrue(line.contains(expected), line);
            }
        } finally {
            Core.currentTextEntryBox = null;
            Core.getInstance().keys.clear();
            UIManager.getUI().clear();
            IsoPlayer.instance = null;
            Arrays.fill(queue.nanoTimeEvents, 0L);
            Arrays.fill(queue.keyEvents, 0);
        }
    }
}
