/*
 * Checks the reliability and channel that KnoxObjectPacketOrdering gives outgoing packets. The
 * Connection below implements IConnection and handles each send it receives in three steps: it
 * claims the send scope, checks that a second claim is refused, and records one "<packet>
 * <reliability> <channel>" string. The test sends ObjectChange packets of several kinds and two
 * other packet types, then compares the recorded strings in send order.
 */
package cloud.brirazo.knox.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import zombie.core.network.ByteBufferWriter;
import zombie.network.IConnection;
import zombie.network.PacketTypes.PacketType;

class KnoxObjectPacketOrderingTest {
    /**
     * Receives each packet from PacketType.send and does what the patched send does with its
     * native values: claims the send scope once, then asks for the reliability and the channel.
     */
    private static final class Connection implements IConnection {
        final List<String> sent = new ArrayList<>();

        @Override
        public void send(PacketType packet, int reliability, byte channel) {
            Object scope = KnoxObjectPacketOrdering.claimSend(packet, this);
            // A second claim within the same send must give null, so each send owns its scope
            // once; the scope from the first claim is the one passed to channel.
            assertNull(KnoxObjectPacketOrdering.claimSend(packet, this), "a scope is claimed once");
            sent.add(packet + " " + KnoxObjectPacketOrdering.reliability(packet, reliability) + " "
                    + KnoxObjectPacketOrdering.channel(packet, channel, this, scope));
        }
    }

    private static ByteBufferWriter objectChange(int kind) {
        // Writes a fixed first byte, then the ObjectChange id as a short, then the kind byte at
        // index 3; the buffer is not flipped, so its position stays at 4.
        return new ByteBufferWriter(ByteBuffer.allocate(16).put((byte) 134)
                .putShort(PacketType.ObjectChange.getId()).put((byte) kind));
    }

    @Test
    void objectChangesOfKindZeroOrThreeTakeChannelOneAndSyncTakesReliabilityThree() {
        var connection = new Connection();
        // The expected list shows that kinds 0 and 3 at reliability 4 get channel 1, while kind 5,
        // and kind 0 at reliability 3, get channel 0; all four report reliability 2.
        KnoxObjectPacketOrdering.send(PacketType.ObjectChange, connection, objectChange(0), 4);
        KnoxObjectPacketOrdering.send(PacketType.ObjectChange, connection, objectChange(3), 4);
        KnoxObjectPacketOrdering.send(PacketType.ObjectChange, connection, objectChange(5), 4);
        KnoxObjectPacketOrdering.send(PacketType.ObjectChange, connection, objectChange(0), 3);
        // Sent without KnoxObjectPacketOrdering.send, so no writer or reliability is given; the
        // fifth entry expects channel 0.
        PacketType.ObjectChange.send(connection);
        // Expected as reliability 3 and channel 1 even with a null writer and reliability 0, while
        // AddItemToMap with a kind-0 buffer stays on channel 0.
        KnoxObjectPacketOrdering.send(PacketType.SyncIsoObject, connection, null, 0);
        KnoxObjectPacketOrdering.send(PacketType.AddItemToMap, connection, objectChange(0), 4);
        assertEquals(List.of("ObjectChange 2 1", "ObjectChange 2 1", "ObjectChange 2 0", "ObjectChange 2 0",
                "ObjectChange 2 0", "SyncIsoObject 3 1", "AddItemToMap 2 0"), connection.sent);
    }
}
