// Stand-in for the game's keyboard class: the loading flags and the keyboard state cache.
package zombie.input;

public final class GameKeyboard {
    public static boolean noEventsWhileLoading;
    public static boolean doLuaKeyPressed = true;
    public static final KeyboardStateCache s_keyboardStateCache = new KeyboardStateCache();

    private GameKeyboard() {
    }
}
