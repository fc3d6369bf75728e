// Stand-in for the game's UI element interface: visibility and key event interest.
package zombie.ui;

public interface UIElementInterface {
    Boolean isVisible();

    boolean isWantKeyEvents();
}
