/*
 * Drives KnoxSourceHandoffFreeze through begin, held checks, item updates and release. Before
 * begin, each test sets the static game mode flags (GameClient.client, GameServer.server,
 * GameServer.mainThread) and IsoPlayer.instance, and reset clears them after every test. The
 * second test shows the order in which begin checks its refusals.
 */
package cloud.brirazo.knox.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import cloud.brirazo.knox.client.KnoxHomeAdmissionClient;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.network.GameClient;
import zombie.network.GameServer;

/** The freeze as the Lua side begins and releases it and as the patched engine consults it. */
class KnoxSourceHandoffFreezeTest {
    /**
     * These statics outlive a test, so they are cleared here to keep one test's client or server
     * mode from reaching the next.
     */
    @AfterEach
    void reset() {
        GameClient.client = false;
        GameServer.server = false;
        GameServer.mainThread = null;
        IsoPlayer.instance = null;
    }

    @Test
    void localFreezeHoldsThePlayerAndItemsInNestedContainers() {
        GameClient.client = true;
        var player = new IsoPlayer();
        player.localPlayer = true;
        IsoPlayer.instance = player;
        var inventory = new ItemContainer();
        // The coin reaches the player only through links: pouch to bag through containingItem, bag
        // to inventory, and inventory to player through parent.
        inventory.parent = player;
        var bag = inventory.addItem(new InventoryItem());
        var pouch = new ItemContainer();
        pouch.containingItem = bag;
        var coin = pouch.addItem(new InventoryItem());

        assertTrue(KnoxSourceHandoffFreeze.begin(player, "handoff:1"));
        // Beginning again with the same scope is accepted and keeps the freeze.
        assertTrue(KnoxSourceHandoffFreeze.begin(player, "handoff:1"));
        assertTrue(KnoxSourceHandoffFreeze.held(player) && KnoxSourceHandoffFreeze.heldLocal());
        // The home admission client reports held for as long as the freeze lasts.
        assertTrue(KnoxHomeAdmissionClient.held());
        assertTrue(KnoxSourceHandoffFreeze.matches(player, "handoff:1"));
        assertFalse(KnoxSourceHandoffFreeze.matches(player, "handoff:2"));
        assertTrue(KnoxSourceHandoffFreeze.heldItem(coin));
        // While the coin is held, updateItem skips update, so the counter stays at 0.
        KnoxSourceHandoffFreeze.updateItem(coin);
        assertEquals(0, coin.updates);
        // A freeze that is already held refuses a new scope with IllegalStateException and keeps
        // the old one.
        assertEquals("SOURCE_FREEZE_GENERATION_CHANGED", assertThrows(IllegalStateException.class,
                () -> KnoxSourceHandoffFreeze.begin(player, "handoff:2")).getMessage());
        // Releasing with the wrong scope fails and leaves the freeze in place.
        assertFalse(KnoxSourceHandoffFreeze.release(player, "handoff:2"));
        assertTrue(KnoxSourceHandoffFreeze.held(player));

        assertTrue(KnoxSourceHandoffFreeze.release(player, "handoff:1"));
        assertFalse(KnoxSourceHandoffFreeze.heldItem(coin));
        // After release, updateItem passes through to update, so the counter becomes 1.
        KnoxSourceHandoffFreeze.updateItem(coin);
        assertEquals(1, coin.updates);
    }

    private static String refusal(IsoPlayer player, String scope) {
        // Accepts any RuntimeException from begin and returns only its message.
        return assertThrows(RuntimeException.class, () -> KnoxSourceHandoffFreeze.begin(player, scope)).getMessage();
    }

    @Test
    void freezeIsRefusedForBadScopesRemotePlayersOffThreadServersAndDyingPlayers() {
        var player = new IsoPlayer();
        assertEquals("SOURCE_FREEZE_SCOPE_INVALID", refusal(player, "bad scope"));
        // A null player gives the scope error even with a valid scope.
        assertEquals("SOURCE_FREEZE_SCOPE_INVALID", refusal(null, "handoff"));
        // A player that is not local is refused outside server mode and in client mode.
        assertEquals("SOURCE_FREEZE_LOCAL_PLAYER_REQUIRED", refusal(player, "handoff"));
        GameClient.client = true;
        assertEquals("SOURCE_FREEZE_LOCAL_PLAYER_REQUIRED", refusal(player, "handoff"));
        GameServer.server = true;
        GameServer.mainThread = new Thread(() -> { });
        // In server mode the same non-local player passes the local check and is refused only
        // because this thread is not GameServer.mainThread; once it is, only the dying flag blocks
        // begin.
        assertEquals("SOURCE_FREEZE_MAIN_THREAD_REQUIRED", refusal(player, "handoff"));
        GameServer.mainThread = Thread.currentThread();
        player.deathDragDown = true;
        assertEquals("SOURCE_ALREADY_DYING", refusal(player, "handoff"));
        player.deathDragDown = false;
        assertTrue(KnoxSourceHandoffFreeze.begin(player, "handoff"));
        assertTrue(KnoxSourceHandoffFreeze.release(player, "handoff"));

        var loop = new ItemContainer();
        // A container whose containingItem lies inside the container itself forms a cycle;
        // heldItem must still return, here with false.
        loop.containingItem = loop.addItem(new InventoryItem());
        assertFalse(KnoxSourceHandoffFreeze.heldItem(loop.containingItem));
    }
}
