// Stand-in for the game's UI manager for skins: the default skin, none until one is loaded.
package zombie.scripting.ui;

public final class XuiManager {
    public static volatile XuiSkin defaultSkin;

    private XuiManager() {
    }

    public static XuiSkin GetDefaultSkin() {
        return defaultSkin;
    }
}
