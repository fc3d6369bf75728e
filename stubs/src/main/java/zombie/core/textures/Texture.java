// Stand-in for the game's texture class: a shared texture per existing file under the working
// directory, kept in the shared texture table.
package zombie.core.textures;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class Texture {
    private static final Map<String, Texture> s_sharedTextureTable = new HashMap<>();
    private final String name;

    private Texture(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static synchronized Texture getSharedTexture(String name) {
        Texture texture = s_sharedTextureTable.get(name);
        try {
            if (texture == null && name != null && Files.isRegularFile(Path.of(name))) {
                texture = new Texture(name);
                s_sharedTextureTable.put(name, texture);
            }
        } catch (InvalidPathException invalid) {
            return null;
        }
        return texture;
    }
}
