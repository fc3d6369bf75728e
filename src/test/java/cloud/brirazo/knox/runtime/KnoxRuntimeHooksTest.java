/*
 * Calls the runtime hooks with the arguments the patched engine passes and checks that each one
 * either hands its input back unchanged or refuses it. Then checks that each runtime transformer
 * refuses the engine class bytes that engineClass supplies. The script test sets the shared
 * statics ScriptManager.currentLoadFileMod and ZomboidFileSystem.instance.modIDs and clears them
 * in finally, so other tests never see its mod state.
 */
package cloud.brirazo.knox.runtime;

import static cloud.brirazo.knox.Pins.engineClass;
import static cloud.brirazo.knox.Pins.refuses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zombie.ZomboidFileSystem;
import zombie.scripting.ScriptManager;

/** The runtime hooks as the patched engine calls them, and the runtime transformers' pins. */
class KnoxRuntimeHooksTest {
    /**
     * Passed as the loader argument to every transform call below.
     */
    private static final ClassLoader LOADER = ClassLoader.getSystemClassLoader();

    @Test
    void dialogueFontPageRequestPassesThroughUnlessTheReviewedFilesArePresent(@TempDir Path fonts)
            throws Exception {
        // The font files hold short placeholder text, so their contents cannot match any
        // particular real font.
        Path definition = Files.writeString(fonts.resolve("zomboidDialogue.fnt"), "info face=dialogue");
        Files.writeString(fonts.resolve("zomboidDialogue_0.png"), "atlas");
        String requested = fonts.resolve("zomboidDialogue.bmfc_0.png").toString();
        // assertSame expects the very String instance that was requested, both for this definition
        // and for a .fnt path that was never written.
        assertSame(requested, KnoxDialogueFontPages.resolve(requested, definition.toFile()));
        assertSame(requested, KnoxDialogueFontPages.resolve(requested, fonts.resolve("other.fnt").toFile()));
    }

    @Test
    void unreviewedVehicleScriptsLoadAndKeepTheirText(@TempDir Path scripts) throws Exception {
        // Sets the mod whose files are loading and enables a second mod id; the finally block
        // undoes both.
        ScriptManager.currentLoadFileMod = "ProjectConvergence";
        ZomboidFileSystem.instance.modIDs.add("PeixesBRExpansion");
        try {
            assertTrue(KnoxOptionalScriptOverrides.shouldLoad("media/scripts/vehicles/my_car.txt"));
            // Mixed case and backslashes name the same file as the lower-case REVIEWED key used
            // below, and that file must still load.
            assertTrue(KnoxOptionalScriptOverrides.shouldLoad("Media\\Scripts\\Vehicles\\67GT500.txt"));
            Path copy = Files.writeString(scripts.resolve("67gt500.txt"), "module Base { vehicle x { } }");
            var reviewed = KnoxOptionalScriptOverrides.REVIEWED.get("media/scripts/vehicles/67gt500.txt");
            // Given the reviewed entry, the loading mod, the written copy's path twice and an
            // empty list, shouldLoad must still say yes.
            assertTrue(KnoxOptionalScriptOverrides.shouldLoad(reviewed, "ProjectConvergence", copy.toString(),
                    copy.toString(), List.of()));

            ScriptManager.currentLoadFileMod = "PeixesBRExpansion";
            String text = "module Base\n{\n    imports { Base }\n}\n";
            // A module that imports itself comes back as the same String instance for both paths,
            // so repair changes nothing here.
            assertSame(text, KnoxScriptSelfImports.repair(text, "media/scripts/my_items.txt"));
            assertSame(text, KnoxScriptSelfImports.repair(text, "media/scripts/peixesbrx_upgrade_items.txt"));
        } finally {
            ScriptManager.currentLoadFileMod = null;
            ZomboidFileSystem.instance.modIDs.clear();
        }
    }

    @Test
    void optionalAnimationDirectoryIsMissingOnlyWhenNothingStandsAtThePath(@TempDir Path media)
            throws Exception {
        // Only a path with nothing at it counts as missing; an existing directory does not, and
        // neither does a symbolic link whose target is gone.
        assertTrue(KnoxOptionalAnimationDirectories.missingOptionalDirectory(media.resolve("anims_X")));
        assertFalse(KnoxOptionalAnimationDirectories.missingOptionalDirectory(media));
        Path dangling = Files.createSymbolicLink(media.resolve("anims"), media.resolve("gone"));
        assertFalse(KnoxOptionalAnimationDirectories.missingOptionalDirectory(dangling));
    }

    @Test
    void towGuardRefusesTheUnreviewedCarControllerAndReportsIt() throws Exception {
        // Expects no bytes back, then reads the outcome from static state: status must be FAILED
        // and ready false.
        assertNull(new KnoxVehicleTowGuard().transform(null, LOADER, "zombie/core/physics/CarController", null,
                null, engineClass("zombie/core/physics/CarController")));
        assertEquals("FAILED", KnoxVehicleTowGuard.status());
        assertFalse(KnoxVehicleTowGuard.ready());
    }

    @Test
    void pinnedRuntimeTransformsRefuseTheStandInBytes() throws Exception {
        // Each refuses call pairs the expected message with a transformReviewed call on the named
        // engine class; the BodyDamage transform is the only one given no loader.
        refuses("Pinned dialogue font class changed", () -> KnoxDialogueFontTransformer.transformReviewed(
                engineClass("zombie/core/fonts/AngelCodeFont"), LOADER));
        refuses("Pinned ScriptManager changed", () -> KnoxOptionalScriptTransformer.transformReviewed(
                engineClass("zombie/scripting/ScriptManager"), LOADER));
        refuses("unreviewed AdvancedAnimator bytecode", () -> KnoxOptionalAnimationDirectories.transformReviewed(
                engineClass("zombie/core/skinnedmodel/advancedanimation/AdvancedAnimator"), LOADER));
        refuses("Pinned INetworkPacket class changed", () -> KnoxObjectChangeSendTransformer.transformReviewed(
                engineClass("zombie/network/packets/INetworkPacket"), LOADER));
        refuses("unreviewed object packet bytecode", () -> KnoxObjectPacketOrdering.transformReviewed(
                engineClass("zombie/network/PacketTypes$PacketType"), LOADER));
        refuses("SOURCE_FREEZE_ABI_CHANGED", () -> KnoxSourceHandoffFreezeTransformer.transformReviewed(
                engineClass("zombie/characters/BodyDamage/BodyDamage")));
    }
}
