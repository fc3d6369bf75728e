/*
 * Builds a content generation on disk and starts the agent against it through
 * KnoxAgentStartTest.start. Each generation is built in a pending directory holding a copied
 * engine jar, one Workshop item, one local mod and a CONTENT-EPOCH.json contract. The directory is
 * then renamed to the SHA of the contract bytes. The contract's tree digests come from tree() over
 * the files written up to that point, so anything added afterwards is not covered by them. Every
 * case expects a non-zero exit with one specific ACCEPTED_CONTENT reason in the output.
 */
package cloud.brirazo.knox.client;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Activation from the agent arguments, on content generations that the test makes. */
class KnoxAcceptedContentTest {
    /**
     * The contract records this constant as the jar's sha256 rather than hashing the copied jar,
     * and the first test expects the refusal "engine JAR bytes differ".
     */
    private static final String SUPPORTED_JAR = "3c4a7c5f149d784758c6fb5f8fa85f3a21d572e38bc081400e89035f8120d287";
    private static final String RELEASE = "0123456789abcdef0123456789abcdef01234567";

    /** A generation with one Workshop item (mod WorkshopMod, which requires LocalMod) and one local mod. */
    private record Generation(Path root, Path directory, String sha) {
        String arguments() {
            // The agent argument string is positional and comma-joined: the root, the contract
            // SHA, the release id and the jar digest, followed by three fixed numbers passed
            // through unchanged.
            return String.join(",", root.toString(), sha, RELEASE, SUPPORTED_JAR, "100000000", "1000000", "65536");
        }

        KnoxAgentStartTest.Start start() throws Exception {
            // The child JVM runs inside the generation's ProjectZomboid folder, the same folder
            // that holds the copied jar.
            return KnoxAgentStartTest.start(root, directory.resolve("ProjectZomboid"), arguments());
        }
    }

    private static Generation generation(Path root, List<String> children, List<String> enabled, String spacing)
            throws Exception {
        // Work starts under the fixed name "pending" because the final directory name must be the
        // digest of a contract that can only be written once the trees are hashed.
        Path pending = root.resolve("content-cache/generations/pending");
        Path engine = Files.createDirectories(pending.resolve("ProjectZomboid"));
        // knox.engineJar must be set by the test run, and Files.copy fails if the target exists,
        // so each case in one test passes its own root subdirectory.
        Path jar = Files.copy(Path.of(System.getProperty("knox.engineJar")), engine.resolve("projectzomboid.jar"));
        write(pending.resolve("workshop/100/mods/WorkshopMod/common/mod.info"), "id=WorkshopMod\nrequire=\\LocalMod\n");
        write(pending.resolve("local-mods/LocalMod/common/mod.info"), "name=Local\nid=LocalMod\n");
        // Map.of gives no key order, which is why json() sorts keys before these bytes are hashed.
        Map<String, Object> contract = Map.of(
                "schemaVersion", 1, "releaseId", RELEASE, "enabledModIds", enabled,
                "engine", Map.of("appId", "108600", "buildId", "1", "gameVersion", "42.22.2", "worldVersion", 251,
                        "treeSha256", tree(engine),
                        "jar", Map.of("path", "projectzomboid.jar", "bytes", Files.size(jar), "sha256", SUPPORTED_JAR)),
                "workshop", Map.of("appId", "108600", "items", List.of(Map.of(
                        "id", "100", "treeSha256", tree(pending.resolve("workshop/100")), "installTimeStamp", 20,
                        "details", Map.of("title", "Item", "timeCreated", 10, "timeUpdated", 20, "fileSize", 5,
                                "children", children),
                        "mods", List.of(Map.of("id", "WorkshopMod", "requires", List.of("LocalMod")))))),
                "localMods", List.of(Map.of("id", "LocalMod", "path", "LocalMod", "requires", List.of(),
                        "treeSha256", tree(pending.resolve("local-mods/LocalMod")))));
        // The trailing newline is part of the written and hashed bytes, so the SHA covers it.
        byte[] bytes = (json(contract, spacing) + "\n").getBytes(StandardCharsets.UTF_8);
        Files.write(pending.resolve("CONTENT-EPOCH.json"), bytes);
        String sha = KnoxAcceptedContent.digest(bytes);
        // Files.move returns the new path, so Generation.directory points at the renamed folder
        // named by the SHA.
        return new Generation(root, Files.move(pending, pending.resolveSibling(sha)), sha);
    }

    private static Generation generation(Path root) throws Exception {
        // Default case: no Workshop children, both mods enabled, and no extra spacing, giving the
        // canonical form.
        return generation(root, List.of(), List.of("WorkshopMod", "LocalMod"), "");
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Keys sorted, no spaces: the canonical form, unless spacing is given. */
    private static String json(Object value, String spacing) {
        // Strings are quoted without escaping, which works here only because no key or value in
        // the contract holds a quote or backslash.
        if (value instanceof String text) return '"' + text + '"';
        if (value instanceof List<?> list) {
            return list.stream().map(item -> json(item, spacing)).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof Map<?, ?> map) {
            // TreeMap orders the String keys naturally, so "appId" precedes "buildId" regardless
            // of how the map was built.
            return new TreeMap<>(map).entrySet().stream()
                    .map(entry -> json(entry.getKey(), spacing) + ":" + spacing + json(entry.getValue(), spacing))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        // Numbers print through toString, so 251 becomes 251 and the long from Files.size becomes
        // its plain digits.
        return value.toString();
    }

    /** Each file framed as name length, name, size and content, in path order. */
    private static String tree(Path root) throws Exception {
        // Only regular files are hashed, so empty directories leave the digest unchanged. For each
        // file the digest takes an 8-byte big-endian name length, the UTF-8 relative name, an
        // 8-byte content length and then the content. A 3-byte file "a" adds 00…01, 'a', 00…03 and
        // its three bytes.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().toList()) {
                byte[] name = root.relativize(file).toString().getBytes(StandardCharsets.UTF_8);
                byte[] content = Files.readAllBytes(file);
                digest.update(ByteBuffer.allocate(8).putLong(name.length).array());
                digest.update(name);
                digest.update(ByteBuffer.allocate(8).putLong(content.length).array());
                digest.update(content);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    @Test
    void agentArgumentsActivateTheGenerationWhichThenRefusesTheStandInEngineJar(@TempDir Path root)
            throws Exception {
        generation(root).start().refusedWith("ACCEPTED_CONTENT: engine JAR bytes differ");
    }

    @Test
    void eachContractRuleRefusesItsOwnFault(@TempDir Path root) throws Exception {
        // A single space after each colon keeps the digest and directory name consistent with the
        // bytes, so only the non-canonical form is at fault.
        generation(root.resolve("spaced"), List.of(), List.of("WorkshopMod", "LocalMod"), " ").start()
                .refusedWith("ACCEPTED_CONTENT: contract is not canonical UTF-8 JSON");

        Generation renamed = generation(root.resolve("renamed"));
        // The contract still holds its own SHA, but the directory is renamed to the digest of the
        // single byte 1, so only the name disagrees.
        String otherSha = KnoxAcceptedContent.digest(new byte[] {1});
        Path moved = Files.move(renamed.directory(), renamed.directory().resolveSibling(otherSha));
        new Generation(renamed.root(), moved, otherSha).start().refusedWith("ACCEPTED_CONTENT: contract SHA differs");

        // Child "200" is listed in the item's details but is not an accepted Workshop item.
        generation(root.resolve("child"), List.of("200"), List.of("WorkshopMod", "LocalMod"), "").start()
                .refusedWith("ACCEPTED_CONTENT: Workshop child outside accepted scope");

        // Only WorkshopMod is enabled, while it requires LocalMod.
        generation(root.resolve("dependency"), List.of(), List.of("WorkshopMod"), "").start()
                .refusedWith("ACCEPTED_CONTENT: enabled dependency missing");

        Generation stray = generation(root.resolve("stray"));
        // The file lands at the generation root after the contract was hashed.
        Files.writeString(stray.directory().resolve("notes.txt"), "stray");
        stray.start().refusedWith("ACCEPTED_CONTENT: unexpected source in generation");
    }
}
