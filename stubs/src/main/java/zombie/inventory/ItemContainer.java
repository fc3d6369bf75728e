// Stand-in for the game's item container: a list of items, its owner and its capacity.
package zombie.inventory;

import java.util.ArrayList;
import java.util.List;

import zombie.iso.IsoObject;
import zombie.vehicles.VehiclePart;

public class ItemContainer {
    private final List<InventoryItem> items = new ArrayList<>();
    public String type = "none";
    public IsoObject parent;
    public InventoryItem containingItem;
    public VehiclePart vehiclePart;
    public int capacity = 50;

    public List<InventoryItem> getItems() {
        return items;
    }

    public String getType() {
        return type;
    }

    public IsoObject getParent() {
        return parent;
    }

    public InventoryItem getContainingItem() {
        return containingItem;
    }

    public VehiclePart getVehiclePart() {
        return vehiclePart;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public InventoryItem addItem(InventoryItem item) {
        if (item == null) return null;
        if (item.container != null) item.container.items.remove(item);
        items.add(item);
        item.container = this;
        return item;
    }

    public void removeAllItems() {
        for (InventoryItem item : items) item.container = null;
        items.clear();
    }
}
