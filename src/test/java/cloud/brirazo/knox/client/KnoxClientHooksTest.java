/*
 * Calls the client hook classes directly with engine types from the test class path. It covers the
 * vehicle key snapshot, the world-marker textures and geometry, and the bundled engine digest. It
 * also checks that each reviewed transform throws its pin message on these engine class bytes,
 * while the accepted-content transformer returns null when no epoch is active. GameClient.client
 * and GameServer.server are global statics, so the test that sets them resets them in finally.
 */
package cloud.brirazo.knox.client;

import static cloud.brirazo.knox.Pins.engineClass;
import static cloud.brirazo.knox.Pins.refuses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import cloud.brirazo.knox.engine.KnoxPzEngineIdentity;
import zombie.core.textures.Texture;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.iso.WorldMarkers;
import zombie.iso.fboRenderChunk.FBORenderWorldMarkers;
import zombie.network.GameClient;
import zombie.network.GameServer;

/** The client hooks as the patched engine calls them, and the client transformers' pins. */
class KnoxClientHooksTest {
    /**
     * Every texture name asserted below resolves under this prefix.
     */
    private static final String ART = "media/textures/worldMap/";

    @Test
    void keySnapshotReplacesTheContainerContentsOnAPureClientOnly() {
        var container = new ItemContainer();
        var old = container.addItem(new InventoryItem());
        var key = new InventoryItem();
        // With neither flag set, replace returns the key and appends it, keeping the old item.
        assertSame(key, KnoxVehicleKeySnapshot.replace(container, key));
        assertEquals(List.of(old, key), container.getItems());
        GameClient.client = true;
        try {
            var next = KnoxVehicleKeySnapshot.replace(container, new InventoryItem());
            // On a client that is not also a server, the contents are replaced, leaving only the
            // new key.
            assertEquals(List.of(next), container.getItems());
            GameServer.server = true;
            // With both flags true, the new item is appended again instead of replacing the
            // contents.
            var hosted = KnoxVehicleKeySnapshot.replace(container, new InventoryItem());
            assertEquals(List.of(next, hosted), container.getItems());
        } finally {
            GameClient.client = false;
            GameServer.server = false;
        }
    }

    @Test
    void worldMarkersDrawTheGarageArtPlaceTheOutlineAndFillEmptySlots() {
        var outline = new FBORenderWorldMarkers.Marker();
        var garage = new WorldMarkers.GridSquareMarker();
        garage.textureName = "nox_garage_outline_ew";
        garage.originalX = 100;
        garage.originalY = 200;
        garage.a = 0.5f;
        // Garage outline case: texture1 comes from textureName, texture2 is the empty-slot art,
        // and a copies 0.5. The box is offset around the origin: x1 = 100 − 2.75 = 97.25, x2 = 100
        // + 3.75 = 103.75, y1 = 200 − 0.75 = 199.25 and y2 = 200 + 1.75 = 201.75.
        KnoxWorldMarkerTextures.configure(outline, garage);
        assertEquals(ART + "nox_garage_outline_ew.png", outline.texture1.getName());
        assertEquals(ART + "nox_marker_empty.png", outline.texture2.getName());
        assertEquals(List.of(0.5f, 97.25f, 103.75f, 199.25f, 201.75f),
                List.of(outline.a, outline.x1, outline.x2, outline.y1, outline.y2));

        var highlight = new FBORenderWorldMarkers.Marker();
        var center = new WorldMarkers.GridSquareMarker();
        center.textureName = "circle_only_highlight_2";
        center.doAlpha = true;
        center.alpha = 0.25f;
        // The "_2" name maps to circle_only_highlight.png, doAlpha makes a take alpha (0.25), and
        // x1 and y2 stay 0.
        KnoxWorldMarkerTextures.configure(highlight, center);
        assertEquals(ART + "circle_only_highlight.png", highlight.texture1.getName());
        assertEquals(List.of(0.25f, 0f, 0f), List.of(highlight.a, highlight.x1, highlight.y2));

        var other = new FBORenderWorldMarkers.Marker();
        var arrow = new WorldMarkers.GridSquareMarker();
        arrow.textureName = "arrow";
        Texture own = Texture.getSharedTexture(ART + "circle_only_highlight.png");
        other.texture1 = own;
        // For an unrecognised name, the existing texture1 is kept, only the empty slot is filled
        // and a becomes 1.
        KnoxWorldMarkerTextures.configure(other, arrow);
        assertSame(own, other.texture1);
        assertEquals(ART + "nox_marker_empty.png", other.texture2.getName());
        assertEquals(1f, other.a);

        var unlit = new FBORenderWorldMarkers.Marker();
        // The third argument is the texture lookup. When it finds nothing, texture2 stays null and
        // a is 0, so the marker is fully transparent.
        KnoxWorldMarkerTextures.configure(unlit, arrow, name -> null);
        assertNull(unlit.texture2);
        assertEquals(0f, unlit.a);
    }

    @Test
    void engineIdentityIsTheBundledReviewedDigest() {
        // This is the same digest KnoxAcceptedContentTest passes as the supported jar.
        assertEquals("3c4a7c5f149d784758c6fb5f8fa85f3a21d572e38bc081400e89035f8120d287",
                KnoxPzEngineIdentity.pzJarSha256());
    }

    @Test
    void pinnedClientTransformsRefuseTheStandInBytes() throws Exception {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        refuses("Pinned VehicleProperties class changed", () -> KnoxVehicleKeySnapshotTransformer.transformReviewed(
                engineClass("zombie/network/fields/vehicle/VehicleProperties"), loader));
        refuses("Pinned FBORenderWorldMarkers class changed", () -> KnoxWorldMarkerTextures.transformReviewed(
                engineClass("zombie/iso/fboRenderChunk/FBORenderWorldMarkers"), loader));
        // For both targets, transformBytes throws the pin message, while the ClassFileTransformer
        // entry point returns null, which leaves the class bytes unchanged.
        for (String target : List.of(KnoxAcceptedContentTransformer.WORKSHOP, KnoxAcceptedContentTransformer.FILESYSTEM)) {
            refuses("Pinned accepted-content engine class changed",
                    () -> KnoxAcceptedContentTransformer.transformBytes(target, engineClass(target), loader));
            assertNull(new KnoxAcceptedContentTransformer().transform(null, loader, target, null, null,
                    engineClass(target)), "no epoch is active, so the class loads as it is");
        }
    }
}
