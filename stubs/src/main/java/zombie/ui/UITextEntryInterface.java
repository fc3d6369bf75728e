// Stand-in for the game's text entry interface.
package zombie.ui;

public interface UITextEntryInterface {
    boolean isDoingTextEntry();
}
