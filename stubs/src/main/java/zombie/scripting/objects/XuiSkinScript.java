// Stand-in for the game's UI skin script: entity UI scripts by style name, the default one and
// the imported skins.
package zombie.scripting.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XuiSkinScript {
    private final Map<String, EntityUiScript> entityUiScriptMap = new HashMap<>();
    private final EntityUiScript defaultEntityUiScript = new EntityUiScript();
    private final List<String> imports = new ArrayList<>();

    public Map<String, EntityUiScript> getEntityUiScriptMap() {
        return entityUiScriptMap;
    }

    public EntityUiScript getDefaultEntityUiScript() {
        return defaultEntityUiScript;
    }

    public List<String> getImports() {
        return imports;
    }

    public static class EntityUiScript {
        public String iconPath;

        public String getIconPath() {
            return iconPath;
        }
    }
}
