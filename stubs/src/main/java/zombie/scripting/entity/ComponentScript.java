// Stand-in for the game's component script base class: the entity script it belongs to.
package zombie.scripting.entity;

public class ComponentScript {
    public GameEntityScript parent;

    public GameEntityScript getParent() {
        return parent;
    }
}
