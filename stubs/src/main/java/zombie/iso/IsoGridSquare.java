// Stand-in for the game's grid square: the objects standing on it.
package zombie.iso;

import java.util.ArrayList;

public class IsoGridSquare {
    private final ArrayList<IsoObject> objects = new ArrayList<>();

    public ArrayList<IsoObject> getObjects() {
        return objects;
    }
}
