// Stand-in for the game's AdvancedAnimator class, which the agent transforms.
package zombie.core.skinnedmodel.advancedanimation;

public class AdvancedAnimator {
}
