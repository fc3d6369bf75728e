// Stand-in for the game's Lua table class: a plain map, only the members the agent uses.
package se.krka.kahlua.vm;

import java.util.HashMap;
import java.util.Map;

public class KahluaTable {
    private final Map<Object, Object> values = new HashMap<>();

    public Object rawget(Object key) {
        return values.get(key);
    }

    public void rawset(Object key, Object value) {
        if (value == null) values.remove(key);
        else values.put(key, value);
    }
}
