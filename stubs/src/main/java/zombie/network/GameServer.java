// Stand-in for the game's server network flag and main thread.
package zombie.network;

public final class GameServer {
    public static volatile boolean server;
    public static volatile Thread mainThread;

    private GameServer() {
    }
}
