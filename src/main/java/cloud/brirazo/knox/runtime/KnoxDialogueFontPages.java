/*
 * Maps a texture page path requested for the dialogue font to a sibling atlas file when the
 * requested page does not exist. resolve returns the requested string unchanged unless every check
 * passes: the definition's file name, a missing requested file, both files in the same real
 * directory, and both files matching a pinned size and SHA-256 digest. Any I/O, path or security
 * error also returns the requested path.
 */
package cloud.brirazo.knox.runtime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Redirects the missing dialogue font page to the reviewed atlas beside the font definition. */
public final class KnoxDialogueFontPages {
    private static final String BAD = "zomboidDialogue.bmfc_0.png";
    private static final String GOOD = "zomboidDialogue_0.png";
    private static final String FONT_SHA = "88e77f8683e2b8599c6e4cd9ed29beb3852e8e947c3d7f8ca501bcfa0e5dcd20";
    private static final String ATLAS_SHA = "ff7a66da89a15d7c02934d5d020756139fc07489f857cfff2e8f72f159b47142";

    private KnoxDialogueFontPages() {
    }

    public static String resolve(String requested, File definition) {
        if (requested == null || definition == null || !definition.getName().equals("zomboidDialogue.fnt")) {
            return requested;
        }
        try {
            Path bad = Path.of(requested);
            if (bad.getFileName() == null || !bad.getFileName().toString().equals(BAD) || Files.exists(bad)) {
                return requested;
            }
            Path fnt = definition.toPath();
            Path good = bad.resolveSibling(GOOD);
            // Both parent directories are compared as real paths, so symlinks are resolved and the
            // atlas must sit in the directory that holds the .fnt file. toRealPath throws if a
            // directory is absent, and the catch then returns the original path.
            if (fnt.toAbsolutePath().getParent() == null || good.toAbsolutePath().getParent() == null
                    || !fnt.toAbsolutePath().getParent().toRealPath()
                    .equals(good.toAbsolutePath().getParent().toRealPath())) {
                return requested;
            }
            if (!reviewed(fnt, 33593, FONT_SHA) || !reviewed(good, 16263, ATLAS_SHA)) {
                return requested;
            }
            // Backslashes are normalized to forward slashes in the returned path.
            return good.toString().replace('\\', '/');
        } catch (IOException | InvalidPathException | SecurityException ignored) {
            return requested;
        }
    }

    /**
     * The size is checked first from metadata. One byte past that size is then read, so a file
     * that grew between the two steps fails the length test before it is hashed.
     */
    private static boolean reviewed(Path file, int size, String sha) throws IOException {
        if (!Files.isRegularFile(file) || Files.size(file) != size) {
            return false;
        }
        try (InputStream input = Files.newInputStream(file)) {
            byte[] bytes = input.readNBytes(size + 1);
            return bytes.length == size && sha.equals(HexFormat.of()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
