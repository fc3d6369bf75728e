// Stand-in for the game's sprite config component script: its tile names in order.
package zombie.scripting.entity.components.spriteconfig;

import java.util.ArrayList;
import java.util.List;

import zombie.scripting.entity.ComponentScript;

public class SpriteConfigScript extends ComponentScript {
    public final List<String> tileNames = new ArrayList<>();

    public List<String> getAllTileNames() {
        return tileNames;
    }
}
