// Stand-in for the game's vehicle properties network field, which the agent transforms.
package zombie.network.fields.vehicle;

public class VehicleProperties {
}
