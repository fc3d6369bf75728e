// Stand-in for the game's cell class, which the agent transforms.
package zombie.iso;

public class IsoCell {
}
