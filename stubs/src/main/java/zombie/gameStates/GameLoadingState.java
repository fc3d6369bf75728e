// Stand-in for the game's loading state: the static done flag and the per-state forceDone flag.
package zombie.gameStates;

public class GameLoadingState {
    public static volatile boolean done;
    public volatile boolean forceDone;
}
