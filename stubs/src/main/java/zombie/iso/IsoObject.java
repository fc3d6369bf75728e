// Stand-in for the game's world object: its square, main container and mod data.
package zombie.iso;

import se.krka.kahlua.vm.KahluaTable;
import zombie.inventory.ItemContainer;

public class IsoObject {
    public IsoGridSquare square;
    public ItemContainer container;
    public KahluaTable modData;

    public IsoGridSquare getSquare() {
        return square;
    }

    public ItemContainer getContainer() {
        return container;
    }

    public boolean hasModData() {
        return modData != null;
    }

    public KahluaTable getModData() {
        if (modData == null) modData = new KahluaTable();
        return modData;
    }
}
