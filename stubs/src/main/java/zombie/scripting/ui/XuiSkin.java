// Stand-in for the game's UI skin: entity styles by name, the default style and its script.
package zombie.scripting.ui;

import java.util.HashMap;
import java.util.Map;

import zombie.core.textures.Texture;
import zombie.scripting.objects.XuiSkinScript;

public class XuiSkin {
    private final Map<String, EntityUiStyle> entityUiStyleMap = new HashMap<>();
    private final EntityUiStyle defaultEntityUiStyle = new EntityUiStyle();
    private final XuiSkinScript script;

    public XuiSkin(XuiSkinScript script) {
        this.script = script;
    }

    public static class EntityUiStyle {
        public Texture icon;

        public Texture getIcon() {
            return icon;
        }
    }
}
