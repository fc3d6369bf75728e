// Stand-in for the game's keyboard state: its key event queue.
package zombie.input;

import org.lwjglx.input.KeyEventQueue;

public class KeyboardState {
    private final KeyEventQueue queue = new KeyEventQueue();

    public KeyEventQueue getEventQueue() {
        return queue;
    }
}
