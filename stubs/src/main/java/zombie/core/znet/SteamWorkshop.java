// Stand-in for the game's Steam Workshop bridge. There is no Steam client here, so a query has
// no results.
package zombie.core.znet;

public class SteamWorkshop {
    public SteamUGCDetails GetQueryUGCResult(long handle, int index) {
        return null;
    }
}
