// Stand-in for the game's client player database: loaded network player data by index.
package zombie.savefile;

import java.util.ArrayList;
import java.util.List;

public class ClientPlayerDB {
    public final List<Object> networkPlayers = new ArrayList<>();

    public Object getClientLoadNetworkPlayerData(int index) {
        return index >= 0 && index < networkPlayers.size() ? networkPlayers.get(index) : null;
    }
}
