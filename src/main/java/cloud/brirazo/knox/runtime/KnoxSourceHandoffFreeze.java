/*
 * Tracks which players are frozen under a scope string, and answers whether a character or an item
 * is currently frozen. begin and release change the map only after requireOwner has checked the
 * scope's format and the calling side. On a server that side must be the main thread, and on a
 * client it must be the local player. held, matches, heldItem and updateItem read the map without
 * the class lock and rely on the synchronized wrapper. The map holds players weakly, so an entry
 * lapses once nothing else refers to that player.
 */
package cloud.brirazo.knox.runtime;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.network.GameClient;
import zombie.network.GameServer;

public final class KnoxSourceHandoffFreeze {
    private static final Map<IsoPlayer, String> OWNERS = Collections.synchronizedMap(new WeakHashMap<>());

    private KnoxSourceHandoffFreeze() {}

    /**
     * Freezing a player again under the same scope succeeds and leaves the entry as it was. A
     * different scope throws, so one scope owns the freeze until it releases it. A player who is
     * dead, being dragged down or finished dying cannot be frozen.
     */
    public static synchronized boolean begin(IsoPlayer player, String scope) {
        requireOwner(player, scope);
        if (player.isDead() || player.isDeathDragDown() || player.isOnDeathDone()) {
            throw new IllegalStateException("SOURCE_ALREADY_DYING");
        }
        String current = OWNERS.get(player);
        if (current != null && !current.equals(scope)) {
            throw new IllegalStateException("SOURCE_FREEZE_GENERATION_CHANGED");
        }
        OWNERS.put(player, scope);
        return true;
    }

    /**
     * Returns false and changes nothing when the player is not frozen or is frozen under another
     * scope, so a stale scope cannot lift another scope's freeze.
     */
    public static synchronized boolean release(IsoPlayer player, String scope) {
        requireOwner(player, scope);
        if (!scope.equals(OWNERS.get(player))) return false;
        OWNERS.remove(player);
        return true;
    }

    /**
     * A null or any non-player character is never held.
     */
    public static boolean held(IsoGameCharacter character) {
        return character instanceof IsoPlayer player && OWNERS.containsKey(player);
    }

    public static boolean matches(IsoPlayer player, String scope) {
        return scope != null && scope.equals(OWNERS.get(player));
    }

    public static boolean heldLocal() {
        return held(IsoPlayer.getInstance());
    }

    /**
     * Items inside a frozen player's inventory tree skip their update for as long as the freeze
     * lasts.
     */
    public static void updateItem(InventoryItem item) {
        if (!heldItem(item)) item.update();
    }

    /**
     * Finds a frozen owner at any depth of nesting. For example, an item in a bag in a frozen
     * player's inventory fails the first check against the bag's container, then moves to the
     * bag's own container, whose parent is the player.
     */
    public static boolean heldItem(InventoryItem item) {
        ItemContainer container = item == null ? null : item.getContainer();
        // Walk up through nested containers; the identity set stops on cycles.
        Set<ItemContainer> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (container != null && seen.add(container)) {
            if (container.getParent() instanceof IsoPlayer player && held(player)) return true;
            InventoryItem parent = container.getContainingItem();
            container = parent == null ? null : parent.getContainer();
        }
        return false;
    }

    private static void requireOwner(IsoPlayer player, String scope) {
        // The scope must be 1 to 300 characters, each a letter, digit, dot, underscore, colon or
        // hyphen.
        if (player == null || scope == null || !scope.matches("[A-Za-z0-9._:-]{1,300}")) {
            throw new IllegalArgumentException("SOURCE_FREEZE_SCOPE_INVALID");
        }
        // With neither the server nor the client flag set, every call is rejected.
        if (GameServer.server) {
            if (Thread.currentThread() != GameServer.mainThread) {
                throw new IllegalStateException("SOURCE_FREEZE_MAIN_THREAD_REQUIRED");
            }
        } else if (!GameClient.client || !player.isLocalPlayer()) {
            throw new IllegalStateException("SOURCE_FREEZE_LOCAL_PLAYER_REQUIRED");
        }
    }
}
