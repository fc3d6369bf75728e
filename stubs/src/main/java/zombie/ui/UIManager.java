// Stand-in for the game's UI manager: the list of UI elements and the UI thread.
package zombie.ui;

import java.util.ArrayList;

public final class UIManager {
    private static final ArrayList<UIElementInterface> UI = new ArrayList<>();
    public static volatile Thread defaultthread;

    private UIManager() {
    }

    public static ArrayList<UIElementInterface> getUI() {
        return UI;
    }
}
