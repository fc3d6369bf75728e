// Stand-in for the game's player class: plain fields behind the getters that the agent reads.
package zombie.characters;

import zombie.ai.State;
import zombie.characters.BodyDamage.BodyDamage;
import zombie.iso.IsoGridSquare;

public class IsoPlayer extends IsoGameCharacter {
    public static volatile IsoPlayer instance;
    public final BodyDamage bodyDamage = new BodyDamage(this);
    public boolean localPlayer, dead, deathDragDown, onDeathDone;
    public boolean blockMovement, bannedAttacking, ghostMode, invisible;
    public float health = 1f;
    public IsoGridSquare currentSquare;
    public State currentState;

    public static IsoPlayer getInstance() {
        return instance;
    }

    public boolean isLocalPlayer() {
        return localPlayer;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isDeathDragDown() {
        return deathDragDown;
    }

    public boolean isOnDeathDone() {
        return onDeathDone;
    }

    public BodyDamage getBodyDamage() {
        return bodyDamage;
    }

    public float getHealth() {
        return health;
    }

    public boolean isBlockMovement() {
        return blockMovement;
    }

    public boolean isBannedAttacking() {
        return bannedAttacking;
    }

    public boolean isGhostMode() {
        return ghostMode;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public IsoGridSquare getCurrentSquare() {
        return currentSquare;
    }

    public State getCurrentState() {
        return currentState;
    }
}
