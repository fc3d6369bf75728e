// Stand-in for the game's network packet interface, which the agent transforms.
package zombie.network.packets;

public interface INetworkPacket {
}
