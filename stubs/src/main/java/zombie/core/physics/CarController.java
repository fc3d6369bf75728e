// Stand-in for the game's CarController class, which the agent transforms.
package zombie.core.physics;

public class CarController {
}
