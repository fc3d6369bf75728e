// Stand-in for the game's fluid container component script, which the agent transforms.
package zombie.scripting.entity.components.fluids;

import zombie.scripting.entity.ComponentScript;

public class FluidContainerScript extends ComponentScript {
}
