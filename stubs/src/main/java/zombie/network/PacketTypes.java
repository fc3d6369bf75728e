// Stand-in for the game's packet types: id, reliability and ordering channel per type.
package zombie.network;

public final class PacketTypes {
    private PacketTypes() {
    }

    public enum PacketType {
        ObjectChange((short) 7, 2, (byte) 0),
        SyncIsoObject((short) 8, 1, (byte) 0),
        AddItemToMap((short) 9, 2, (byte) 0);

        private final short id;
        public final int packetReliability;
        public final byte orderingChannel;

        PacketType(short id, int packetReliability, byte orderingChannel) {
            this.id = id;
            this.packetReliability = packetReliability;
            this.orderingChannel = orderingChannel;
        }

        public short getId() {
            return id;
        }

        public void send(IConnection connection) {
            connection.send(this, packetReliability, orderingChannel);
        }
    }
}
