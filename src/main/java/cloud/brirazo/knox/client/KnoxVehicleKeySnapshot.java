package cloud.brirazo.knox.client;

import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.network.GameClient;
import zombie.network.GameServer;

/** Replaces a container's contents with a single item on pure clients. */
public final class KnoxVehicleKeySnapshot {
  private KnoxVehicleKeySnapshot() {}

  /** Clears the container first when running as a client, then adds the item. */
  public static InventoryItem replace(ItemContainer owner, InventoryItem item) {
    // Contents are cleared only on a pure client with a non-null item. Otherwise the item is added
    // alongside existing contents.
    if (item != null && GameClient.client && !GameServer.server) {
      owner.removeAllItems();
    }
    return owner.addItem(item);
  }
}
