// Stand-in for the game's packet writer: the buffer that a packet is written into.
package zombie.core.network;

import java.nio.ByteBuffer;

public class ByteBufferWriter {
    public ByteBuffer bb;

    public ByteBufferWriter(ByteBuffer bb) {
        this.bb = bb;
    }
}
