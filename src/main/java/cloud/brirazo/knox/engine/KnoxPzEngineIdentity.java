/*
 * Loads a SHA-256 hex digest from a classpath resource once, during class initialization, and
 * returns it from a static getter. A resource that is missing, oversized or not exactly 64
 * lowercase hex characters after trimming becomes an ExceptionInInitializerError. The class
 * therefore cannot initialize without a valid digest.
 */
package cloud.brirazo.knox.engine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Bundled Project Zomboid engine digest. */
public final class KnoxPzEngineIdentity {
    private static final String RESOURCE = "/knox-build/pz-engine.sha256";
    private static final String PZ_JAR_SHA256 = readDigest();

    private KnoxPzEngineIdentity() {
    }

    public static String pzJarSha256() {
        return PZ_JAR_SHA256;
    }

    private static String readDigest() {
        try (InputStream input = KnoxPzEngineIdentity.class.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                throw new IOException("engine identity resource is missing");
            }
            // Reading at most 130 bytes finds an oversized resource without loading all of it. A
            // valid file has 64 hex digits plus at most two bytes of whitespace, which trim
            // removes.
            byte[] bytes = input.readNBytes(66 + 64);
            if (bytes.length > 66 || input.read() != -1) {
                throw new IOException("engine identity resource is oversized");
            }
            String digest = new String(bytes, StandardCharsets.US_ASCII).trim();
            if (!digest.matches("[0-9a-f]{64}")) {
                throw new IOException("engine identity digest is invalid");
            }
            return digest;
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
