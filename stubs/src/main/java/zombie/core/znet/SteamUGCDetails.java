// Stand-in for the game's Workshop item details.
package zombie.core.znet;

public class SteamUGCDetails {
    private final long id;
    private final String title;
    private final long timeCreated;
    private final long timeUpdated;
    private final int fileSize;
    private final long[] children;

    public SteamUGCDetails(long id, String title, long timeCreated, long timeUpdated, int fileSize,
            long[] children) {
        this.id = id;
        this.title = title;
        this.timeCreated = timeCreated;
        this.timeUpdated = timeUpdated;
        this.fileSize = fileSize;
        this.children = children;
    }

    public long getID() {
        return id;
    }
}
