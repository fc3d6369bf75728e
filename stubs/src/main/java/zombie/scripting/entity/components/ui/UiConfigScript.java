// Stand-in for the game's UI config component script: loads its style and enabled flag.
package zombie.scripting.entity.components.ui;

import zombie.scripting.ScriptParser;
import zombie.scripting.entity.ComponentScript;

public class UiConfigScript extends ComponentScript {
    private String entityStyle;
    private boolean uiEnabled = true;

    protected void load(ScriptParser.Block block) {
        for (ScriptParser.Value value : block.values) {
            if (value.getKey().equalsIgnoreCase("entityStyle")) entityStyle = value.getValue().trim();
            if (value.getKey().equalsIgnoreCase("uiEnabled")) uiEnabled = Boolean.parseBoolean(value.getValue().trim());
        }
    }

    public String getEntityStyle() {
        return entityStyle;
    }

    public boolean isUiEnabled() {
        return uiEnabled;
    }
}
