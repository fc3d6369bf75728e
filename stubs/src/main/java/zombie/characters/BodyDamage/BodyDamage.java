// Stand-in for the game's body damage class: the overall health and the owning character.
package zombie.characters.BodyDamage;

import zombie.characters.IsoGameCharacter;

public class BodyDamage {
    private final IsoGameCharacter parent;
    public float overallBodyHealth = 100f;

    public BodyDamage(IsoGameCharacter parent) {
        this.parent = parent;
    }

    public IsoGameCharacter getParentChar() {
        return parent;
    }

    public float getOverallBodyHealth() {
        return overallBodyHealth;
    }
}
