// Stand-in for the game's character state base class.
package zombie.ai;

public class State {
}
