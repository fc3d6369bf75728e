// Stand-in for the game's UI config component script: loads its enabled flag.
package zombie.scripting.entity.components.ui;

import zombie.scripting.ScriptParser;
import zombie.scripting.entity.ComponentScript;

public class UiConfigScript extends ComponentScript {
    private boolean uiEnabled = true;

    protected void load(ScriptParser.Block block) {
        for (ScriptParser.Value value : block.values) {
            if (value.getKey().equalsIgnoreCase("uiEnabled")) uiEnabled = Boolean.parseBoolean(value.getValue().trim());
        }
    }

    public boolean isUiEnabled() {
        return uiEnabled;
    }
}
