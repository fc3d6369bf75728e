/*
 * Calls the stock definition hooks the way patched component scripts do. Entities from another mod
 * must leave the parsed FluidContainer block, the piano recipe and its icon untouched. A vanilla
 * FuelPump must be refused with a SecurityException, whether its source file is unattested or
 * missing. Last, the world transformers must refuse the engine class bytes that engineClass
 * supplies.
 */
package cloud.brirazo.knox.world;

import static cloud.brirazo.knox.Pins.engineClass;
import static cloud.brirazo.knox.Pins.refuses;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zombie.core.textures.Texture;
import zombie.entity.ComponentType;
import zombie.scripting.ScriptParser;
import zombie.scripting.entity.GameEntityScript;
import zombie.scripting.entity.components.crafting.CraftRecipeComponentScript;
import zombie.scripting.entity.components.fluids.FluidContainerScript;

/** The stock definition hooks as the patched component scripts call them, and the world pins. */
class KnoxStockDefinitionInputsTest {
    /**
     * Builds an entity script with the fields the hooks read: full name, mod id, vanilla flag and
     * absolute source path, which is null for the non-stock cases.
     */
    private static GameEntityScript entity(String fullName, String modId, boolean vanilla, String file) {
        var entity = new GameEntityScript();
        entity.fullName = fullName;
        entity.modID = modId;
        entity.existsAsVanilla = vanilla;
        entity.fileAbsPath = file;
        return entity;
    }

    private static ScriptParser.Block fluidBlock() {
        // Parses a one-component script and returns its first child, the FluidContainer block,
        // whose ContainerName the checks compare before and after.
        return ScriptParser.parse("component FluidContainer\n{\n    ContainerName = Large Bucket,\n}").children.get(0);
    }

    @Test
    void scriptsThatAreNotTheStockOnesAreLeftAlone() {
        var fluid = new FluidContainerScript();
        fluid.parent = entity("Base.BucketLargeWood", "SomeMod", false, null);
        var block = fluidBlock();
        // The entity comes from SomeMod and is not vanilla, so the block keeps its original text.
        KnoxStockDefinitionInputs.correctFluidInput(fluid, block);
        assertEquals("ContainerName = Large Bucket", block.getValue("ContainerName").string);

        var piano = entity("Base.Piano", "SomeMod", false, null);
        var recipe = new CraftRecipeComponentScript();
        recipe.parent = piano;
        piano.components.put(ComponentType.CraftRecipe, recipe);
        KnoxStockDefinitionInputs.registerPianoDefinition(recipe);
        Texture icon = Texture.getSharedTexture("media/textures/worldMap/nox_marker_empty.png");
        // finalIcon returns the same Texture instance it was given, which may be null if the file
        // is absent from the working directory.
        assertSame(icon, KnoxStockDefinitionInputs.finalIcon(icon, recipe));
        // iconComponent finds the recipe registered under CraftRecipe and gives null for UiConfig,
        // which the piano does not have.
        assertSame(recipe, KnoxStockDefinitionInputs.iconComponent(piano, ComponentType.CraftRecipe));
        assertNull(KnoxStockDefinitionInputs.iconComponent(piano, ComponentType.UiConfig));
    }

    @Test
    void aStockScriptIsRefusedWhileTheReviewedGameFilesAreUnattested(@TempDir Path game) throws Exception {
        Path file = Files.writeString(game.resolve("entity_fuelpump.txt"), "entity FuelPump { }");
        var fluid = new FluidContainerScript();
        fluid.parent = entity("Base.FuelPump", "pz-vanilla", true, file.toString());
        var block = fluidBlock();
        // The message names the expected game path of the stock script, not the temporary file
        // that was written.
        assertEquals("Unattested stock source: media/scripts/generated/entities/appliances/workstations/entity_fuelpump.txt",
                assertThrows(SecurityException.class,
                        () -> KnoxStockDefinitionInputs.correctFluidInput(fluid, block)).getMessage());
        // Points the source at a file that does not exist, which gives a different refusal naming
        // the entity.
        fluid.parent.fileAbsPath = game.resolve("missing.txt").toString();
        assertEquals("Stock definition source missing: Base.FuelPump", assertThrows(SecurityException.class,
                () -> KnoxStockDefinitionInputs.correctFluidInput(fluid, block)).getMessage());
        // Neither refusal touched the block, so both checks run before any change is made.
        assertEquals("ContainerName = Large Bucket", block.getValue("ContainerName").string);
    }

    @Test
    void pinnedWorldTransformsRefuseTheStandInBytes() throws Exception {
        for (String target : new String[] {"zombie/scripting/entity/components/fluids/FluidContainerScript",
                "zombie/scripting/entity/components/crafting/CraftRecipeComponentScript"}) {
            // Each stock target's refusal message ends with that target's class name.
            refuses("Pinned stock class changed: " + target,
                    () -> KnoxStockDefinitionTransformer.transformReviewed(target, engineClass(target)));
        }
        refuses("Pinned IsoGameCharacter class changed", () -> KnoxAnimalHoleGuardTransformer.transformReviewed(
                engineClass("zombie/characters/IsoGameCharacter")));
    }
}
