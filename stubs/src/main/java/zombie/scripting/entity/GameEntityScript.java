// Stand-in for the game's entity script: its identity, source file and components.
package zombie.scripting.entity;

import java.util.EnumMap;
import java.util.Map;

import zombie.entity.ComponentType;

public class GameEntityScript {
    public String fullName;
    public String modID;
    public boolean existsAsVanilla;
    public String fileAbsPath;
    public final Map<ComponentType, ComponentScript> components = new EnumMap<>(ComponentType.class);

    public String getFullName() {
        return fullName;
    }

    public String getModID() {
        return modID;
    }

    public boolean getExistsAsVanilla() {
        return existsAsVanilla;
    }

    public String getFileAbsPath() {
        return fileAbsPath;
    }

    public ComponentScript getComponentScriptFor(ComponentType type) {
        return components.get(type);
    }

    public boolean containsComponent(ComponentType type) {
        return components.containsKey(type);
    }
}
