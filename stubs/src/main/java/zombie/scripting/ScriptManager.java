// Stand-in for the game's script manager: the mod and absolute path of the file being loaded.
package zombie.scripting;

public final class ScriptManager {
    public static volatile String currentLoadFileMod;
    public static volatile String currentLoadFileAbsPath;

    private ScriptManager() {
    }

    public static String getCurrentLoadFileMod() {
        return currentLoadFileMod;
    }

    public static String getCurrentLoadFileAbsPath() {
        return currentLoadFileAbsPath;
    }
}
