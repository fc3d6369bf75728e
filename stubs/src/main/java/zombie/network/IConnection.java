// Stand-in for the game's network connection: it takes a finished packet with its reliability
// and ordering channel.
package zombie.network;

public interface IConnection {
    void send(PacketTypes.PacketType packet, int reliability, byte channel);
}
