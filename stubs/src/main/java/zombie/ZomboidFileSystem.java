// Stand-in for the game's file system: logical paths resolve under the working directory, and
// the enabled mod ids are a plain list.
package zombie;

import java.io.File;
import java.util.ArrayList;

public class ZomboidFileSystem {
    public static final ZomboidFileSystem instance = new ZomboidFileSystem();
    public final ArrayList<String> modIDs = new ArrayList<>();

    public String getAbsolutePath(String path) {
        File file = new File(path).getAbsoluteFile();
        return file.exists() ? file.getPath() : null;
    }

    public ArrayList<String> getModIDs() {
        return modIDs;
    }
}
