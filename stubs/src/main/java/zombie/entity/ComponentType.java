// Stand-in for the game's component types: each creates its own component script.
package zombie.entity;

import java.util.function.Supplier;

import zombie.scripting.entity.ComponentScript;
import zombie.scripting.entity.components.crafting.CraftRecipeComponentScript;
import zombie.scripting.entity.components.spriteconfig.SpriteConfigScript;
import zombie.scripting.entity.components.ui.UiConfigScript;

public enum ComponentType {
    CraftRecipe(CraftRecipeComponentScript::new),
    SpriteConfig(SpriteConfigScript::new),
    UiConfig(UiConfigScript::new);

    private final Supplier<ComponentScript> factory;

    ComponentType(Supplier<ComponentScript> factory) {
        this.factory = factory;
    }

    public ComponentScript CreateComponentScript() {
        return factory.get();
    }
}
