// Stand-in for the game's inventory item: the container it lies in and its per-tick update.
package zombie.inventory;

public class InventoryItem {
    ItemContainer container;
    public long updates;

    public ItemContainer getContainer() {
        return container;
    }

    public void update() {
        updates++;
    }
}
