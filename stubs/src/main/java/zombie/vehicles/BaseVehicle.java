// Stand-in for the game's vehicle: seats and physics state behind the six methods that the
// garage boundary patch guards, with plain bodies.
package zombie.vehicles;

import org.joml.Vector3f;

import zombie.characters.IsoGameCharacter;
import zombie.iso.IsoObject;

public class BaseVehicle extends IsoObject {
    public final IsoGameCharacter[] passengers = new IsoGameCharacter[4];
    public boolean physicsActive;

    public void setPhysicsActive(boolean active, boolean force) {
        physicsActive = active || force && physicsActive;
    }

    public boolean setPassenger(int seat, IsoGameCharacter character, Vector3f offset) {
        if (seat < 0 || seat >= passengers.length) return false;
        passengers[seat] = character;
        return true;
    }

    public boolean isEnterBlocked(IsoGameCharacter character, int seat) {
        return seat < 0 || seat >= passengers.length
                || passengers[seat] != null && passengers[seat] != character;
    }

    public boolean isEnterBlocked2(IsoGameCharacter character, int seat) {
        return isEnterBlocked(character, seat);
    }

    public boolean canSwitchSeat(int from, int to) {
        return from != to && to >= 0 && to < passengers.length && passengers[to] == null;
    }

    public void switchSeat(IsoGameCharacter character, int seat) {
        for (int index = 0; index < passengers.length; index++) {
            if (passengers[index] == character && canSwitchSeat(index, seat)) {
                passengers[index] = null;
                passengers[seat] = character;
                return;
            }
        }
    }
}
