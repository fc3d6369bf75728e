// Stand-in for the game's character base class.
package zombie.characters;

import zombie.iso.IsoObject;

public class IsoGameCharacter extends IsoObject {
}
