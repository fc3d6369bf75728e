// Stand-in for the game's window class: only the state machine whose current state the gate reads.
package zombie;

public final class GameWindow {
    public static final StateMachine states = new StateMachine();

    private GameWindow() {
    }

    public static final class StateMachine {
        public volatile Object current;
    }
}
