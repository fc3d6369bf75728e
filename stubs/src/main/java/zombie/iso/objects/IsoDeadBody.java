// Stand-in for the game's corpse object.
package zombie.iso.objects;

import zombie.iso.IsoObject;

public class IsoDeadBody extends IsoObject {
}
