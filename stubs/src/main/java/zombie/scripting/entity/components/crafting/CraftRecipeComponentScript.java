// Stand-in for the game's craft recipe component script, which the agent transforms.
package zombie.scripting.entity.components.crafting;

import zombie.scripting.entity.ComponentScript;

public class CraftRecipeComponentScript extends ComponentScript {
}
