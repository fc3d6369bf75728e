// Stand-in for the game's keyboard state cache: the current and the previous state.
package zombie.input;

public class KeyboardStateCache {
    public final KeyboardState[] states = {new KeyboardState(), new KeyboardState()};
}
