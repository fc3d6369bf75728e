/*
 * Checks whether a game entity script is the exact vanilla definition loaded from a verified file,
 * and uses that check to adjust stock data. correctFluidInput removes the space from the
 * ContainerName value of two stock fluid containers. registerPianoDefinition records the stock
 * piano's recipe component after checking its sources. piano then checks that record against the
 * live script and the default UI skin. finalIcon and iconComponent rely on piano to supply the
 * first sprite tile as the recipe icon and a shared UiConfig component with UI turned off.
 */
package cloud.brirazo.knox.world;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import zombie.core.textures.Texture;
import zombie.entity.ComponentType;
import zombie.scripting.ScriptParser;
import zombie.scripting.entity.ComponentScript;
import zombie.scripting.entity.GameEntityScript;
import zombie.scripting.entity.components.crafting.CraftRecipeComponentScript;
import zombie.scripting.entity.components.fluids.FluidContainerScript;
import zombie.scripting.entity.components.spriteconfig.SpriteConfigScript;
import zombie.scripting.entity.components.ui.UiConfigScript;
import zombie.scripting.objects.XuiSkinScript;
import zombie.scripting.ui.XuiManager;
import zombie.scripting.ui.XuiSkin;

public final class KnoxStockDefinitionInputs {
    static long fluidCorrections;
    static long pianoLookups;
    static long fileIdentityChecks;
    /**
     * Volatile, so that piano always reads a complete record published by registerPianoDefinition.
     */
    private static volatile PianoDefinition pianoDefinition;

    private record PianoDefinition(GameEntityScript parent, CraftRecipeComponentScript component, String sourcePath) {
    }
    /**
     * Order matters: piano compares this list with List.equals, and finalIcon uses its first
     * entry.
     */
    private static final List<String> PIANO_SPRITES = List.of(
            "recreational_01_28",
            "recreational_01_29",
            "recreational_01_31",
            "recreational_01_30",
            "recreational_01_8",
            "recreational_01_9",
            "recreational_01_13",
            "recreational_01_12");

    private KnoxStockDefinitionInputs() {
    }

    /**
     * Returns false when the name, mod ID or vanilla flag differ. Once these match, it throws if
     * the file's real path differs from the path that KnoxStockDefinitionTransformer.verifySource
     * returns for the expected source, or if the path cannot be resolved.
     */
    private static boolean exactStock(GameEntityScript script, String identity, String source) {
        if (!identity.equals(script.getFullName()) || !"pz-vanilla".equals(script.getModID())
                || !script.getExistsAsVanilla()) return false;
        try {
            fileIdentityChecks++;
            if (!Path.of(script.getFileAbsPath()).toRealPath()
                    .equals(KnoxStockDefinitionTransformer.verifySource(source))) {
                throw new SecurityException("Stock definition owner path changed: " + identity);
            }
            return true;
        } catch (IOException e) {
            throw new SecurityException("Stock definition source missing: " + identity, e);
        }
    }

    public static void correctFluidInput(FluidContainerScript component, ScriptParser.Block root) {
        if (!((Object) component.getParent() instanceof GameEntityScript script)) return;
        String intended;
        if (exactStock(script, "Base.BucketLargeWood", "media/scripts/generated/items/normal.txt")) {
            intended = "Large Bucket";
        } else if (exactStock(script, "Base.FuelPump",
                "media/scripts/generated/entities/appliances/workstations/entity_fuelpump.txt")) {
            intended = "Fuel Pump";
        } else return;
        ScriptParser.Value value = root.getValue("ContainerName");
        // Only a value that already equals intended after trimming is rewritten, so a changed or
        // already corrected value stays as it is. Example: "ContainerName = Large Bucket" becomes
        // "ContainerName = LargeBucket".
        if (value == null || !intended.equals(value.getValue().trim())) return;
        // Keeps everything up to and including the first '='. With no '=', indexOf gives -1 and
        // the key is empty.
        String key = value.string.substring(0, value.string.indexOf('=') + 1);
        value.string = key + " " + intended.replace(" ", "");
        fluidCorrections++;
    }


    public static void registerPianoDefinition(CraftRecipeComponentScript component) {
        if (!((Object) component.getParent() instanceof GameEntityScript parent)
                || !"Base.Piano".equals(parent.getFullName())) return;
        if (!exactStock(parent, "Base.Piano", "media/scripts/generated/entities/admin/entity_piano.txt")) {
            // A Base.Piano script that fails exactStock clears the record only if the record was
            // made for that same script object.
            if (pianoDefinition != null && pianoDefinition.parent() == parent) pianoDefinition = null;
            return;
        }
        // The return values of these two calls are not used.
        KnoxStockDefinitionTransformer.verifySource("media/scripts/entities/admin/entity_piano_xuiSkin.txt");
        KnoxStockDefinitionTransformer.verifySource("media/scripts/xui/defaultskin/x_entity.txt");
        // The stored path lets piano reject the script if its file path later differs.
        pianoDefinition = new PianoDefinition(parent, component, parent.getFileAbsPath());
    }

    private static boolean piano(GameEntityScript script) {
        PianoDefinition definition = pianoDefinition;
        // Every field of the record must still match the live script by identity, and the script
        // must still pass the vanilla and name checks.
        if (definition == null || definition.parent() != script
                || definition.component() != script.getComponentScriptFor(ComponentType.CraftRecipe)
                || !"pz-vanilla".equals(script.getModID()) || !script.getExistsAsVanilla()
                || !"Base.Piano".equals(script.getFullName())
                || !definition.sourcePath().equals(script.getFileAbsPath())) {
            return false;
        }
        // A script that declares its own UiConfig never gets the substitute from iconComponent.
        if (script.containsComponent(ComponentType.UiConfig)) return false;
        SpriteConfigScript config = (SpriteConfigScript) (Object) script.getComponentScriptFor(ComponentType.SpriteConfig);
        if (config == null || !config.getAllTileNames().equals(PIANO_SPRITES)) return false;
        XuiSkin skin = XuiManager.GetDefaultSkin();
        // Before a default skin exists, the skin checks are skipped and the piano is accepted.
        if (skin == null) return true;
        try {
            Object style = SkinAccess.STYLES.get(skin);
            if (!(((Map<?, ?>) style).get("ES_Piano") instanceof XuiSkin.EntityUiStyle entityStyle)) {
                return false;
            }
            XuiSkinScript skinScript = (XuiSkinScript) SkinAccess.SCRIPT.get(skin);
            XuiSkinScript.EntityUiScript explicit = (XuiSkinScript.EntityUiScript)
                    skinScript.getEntityUiScriptMap().get("ES_Piano");
            // Since && binds tighter than ||, imports cause rejection only when they are non-null
            // and non-empty.
            if (explicit == null || explicit.getIconPath() != null
                    || !"Item_Dice".equals(skinScript.getDefaultEntityUiScript().getIconPath())
                    || skinScript.getImports() != null && !skinScript.getImports().isEmpty()) return false;
            Texture defaultIcon = ((XuiSkin.EntityUiStyle) SkinAccess.DEFAULTS.get(skin)).getIcon();
            // The piano style must hold the very same Texture object as the default style. A null
            // default is accepted without a texture-table lookup.
            if (entityStyle.getIcon() != defaultIcon) return false;
            if (defaultIcon == null) return true;
            @SuppressWarnings("unchecked")
            Map<String, Texture> textures = (Map<String, Texture>) SkinAccess.TEXTURES.get(null);
            return defaultIcon == textures.get("Item_Dice")
                    || defaultIcon == textures.get("media/textures/Item_Dice.png");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A holder class, so these private fields are resolved and made accessible on piano's first
     * use of the skin, not when the outer class loads.
     */
    private static final class SkinAccess {
        static final Field STYLES = resolve(XuiSkin.class, "entityUiStyleMap");
        static final Field DEFAULTS = resolve(XuiSkin.class, "defaultEntityUiStyle");
        static final Field SCRIPT = resolve(XuiSkin.class, "script");
        static final Field TEXTURES = resolve(Texture.class, "s_sharedTextureTable");

        private static Field resolve(Class<?> owner, String name) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Example: for the stock piano the icon becomes the shared texture for "recreational_01_28".
     * Every other component returns the icon it was given.
     */
    public static Texture finalIcon(Texture icon, CraftRecipeComponentScript component) {
        if ((Object) component.getParent() instanceof GameEntityScript script && piano(script)) {
            pianoLookups++;
            SpriteConfigScript sprites = (SpriteConfigScript) (Object) script.getComponentScriptFor(ComponentType.SpriteConfig);
            return Texture.getSharedTexture((String) sprites.getAllTileNames().get(0));
        }
        return icon;
    }
    public static ComponentScript iconComponent(GameEntityScript script, ComponentType type) {
        ComponentScript component = script.getComponentScriptFor(type);
        // The substitute is returned only when UiConfig is requested, the script has none, and
        // piano passes. Otherwise the script's own result, which may be null, is returned.
        return type == ComponentType.UiConfig && component == null && piano(script) ? IconDefault.SCRIPT : component;
    }
    /**
     * Built once on first use, and the same instance is returned to every caller.
     */
    private static final class IconDefault {
        static final UiConfigScript SCRIPT = create();
        private static UiConfigScript create() {
            UiConfigScript configuration = (UiConfigScript) ComponentType.UiConfig.CreateComponentScript();
            try {
                Method method = UiConfigScript.class.getDeclaredMethod("load", ScriptParser.Block.class);
                method.setAccessible(true);
                // load is private, so it is called by reflection on the first child of the parsed
                // block, which is the component block.
                method.invoke(configuration, ScriptParser.parse("component UiConfig "
                        + "{ entityStyle = ES_Piano, uiEnabled = false, }").children.get(0));
                // Guards against a parsed configuration that would turn the entity UI on.
                if (configuration.isUiEnabled()) throw new IllegalStateException("Icon default enabled UI");
                return configuration;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
