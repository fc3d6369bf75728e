// Stand-in for the game's core singleton: the focused text entry and the key bindings.
package zombie.core;

import java.util.EnumMap;
import java.util.Map;

import zombie.input.KeybindId;
import zombie.ui.UITextEntryInterface;

public final class Core {
    private static final Core INSTANCE = new Core();
    public static volatile UITextEntryInterface currentTextEntryBox;
    public final Map<KeybindId, Integer> keys = new EnumMap<>(KeybindId.class);

    public static Core getInstance() {
        return INSTANCE;
    }

    public int getKey(KeybindId id) {
        return keys.getOrDefault(id, 0);
    }
}
