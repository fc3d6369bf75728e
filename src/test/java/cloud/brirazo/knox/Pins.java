/*
 * Test helpers shared across packages. engineClass reads a class file's raw bytes from the system
 * class path by its slash-separated internal name. refuses runs a transform, requires it to throw,
 * and requires the exception message to equal the given reason exactly, not merely contain it.
 */
package cloud.brirazo.knox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;

import org.junit.jupiter.api.function.Executable;

/** Reads stand-in engine class bytes and checks that a pinned transform refuses them. */
public final class Pins {
    private Pins() {
    }

    public static byte[] engineClass(String internalName) throws Exception {
        try (InputStream input = ClassLoader.getSystemResourceAsStream(internalName + ".class")) {
            return input.readAllBytes();
        }
    }

    public static void refuses(String reason, Executable transform) {
        assertEquals(reason, assertThrows(Exception.class, transform).getMessage());
    }
}
