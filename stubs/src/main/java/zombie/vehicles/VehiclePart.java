// Stand-in for the game's vehicle part.
package zombie.vehicles;

public class VehiclePart {
}
