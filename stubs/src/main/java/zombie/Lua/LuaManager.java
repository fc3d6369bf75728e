// Stand-in for the game's Lua manager: the environment table, the exposer and the Lua thread.
package zombie.Lua;

import java.util.ArrayList;
import java.util.List;

import se.krka.kahlua.vm.KahluaTable;

public final class LuaManager {
    public static volatile KahluaTable env;
    public static volatile Exposer exposer;
    public static volatile Thread thread;

    private LuaManager() {
    }

    /** Records each exposed class and publishes it in the table under its simple name. */
    public static final class Exposer {
        public final List<Class<?>> exposed = new ArrayList<>();

        public void setExposed(Class<?> type) {
            exposed.add(type);
        }

        public void exposeLikeJava(Class<?> type, KahluaTable table) {
            if (!exposed.contains(type)) throw new IllegalStateException("class not exposed: " + type);
            table.rawset(type.getSimpleName(), type);
        }
    }
}
