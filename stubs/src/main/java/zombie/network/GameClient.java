// Stand-in for the game's client network flag.
package zombie.network;

public final class GameClient {
    public static volatile boolean client;

    private GameClient() {
    }
}
