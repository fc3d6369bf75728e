/*
 * Checks a content generation folder on disk against a canonical JSON contract whose SHA-256 names
 * that folder, then holds the result as one process-wide epoch that Workshop and mod queries are
 * answered from. activate parses the contract with a strict integer-only JSON reader and rebuilds
 * its canonical form to compare with the file. It then inspects the engine, the Workshop items and
 * the local mods, walks the whole generation for stray entries, and hashes every content tree and
 * the engine JAR before it publishes the epoch. Later calls to verifyRetainedBytes repeat the
 * hashing and the file-identity stamps to detect drift. The accessors throw IllegalStateException
 * while no epoch is active, and the per-item ones also throw for an item the contract does not
 * list.
 */
package cloud.brirazo.knox.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import zombie.core.znet.SteamUGCDetails;
import zombie.core.znet.SteamWorkshop;

/**
 * Verifies one accepted content generation and serves its pinned Workshop and mod views.
 */
public final class KnoxAcceptedContent {
    /**
     * Written once by activate after all checks pass. It is volatile, so a reader that sees a
     * non-null value sees the fully built epoch. Nothing in this class clears it, so activation
     * succeeds at most once per class load.
     */
    private static volatile Epoch active;
    /**
     * The only engine JAR digest that activate accepts. The caller's jarSha and the contract's jar
     * entry must both equal it.
     */
    private static final String SUPPORTED_JAR_SHA = "3c4a7c5f149d784758c6fb5f8fa85f3a21d572e38bc081400e89035f8120d287";
    /**
     * Orders strings by Unicode code point rather than by UTF-16 unit. When one string is a prefix
     * of the other, the shorter sorts first: for "ab" against "abc" the left side runs out, and
     * Boolean.compare(false, true) is negative. This order sets directory listing order, tree
     * hashing order and JSON key order.
     */
    private static final Comparator<String> CODE_POINTS = (left, right) -> {
        PrimitiveIterator.OfInt leftPoints = left.codePoints().iterator();
        PrimitiveIterator.OfInt rightPoints = right.codePoints().iterator();
        while (leftPoints.hasNext() && rightPoints.hasNext()) {
            int comparison = Integer.compare(leftPoints.nextInt(), rightPoints.nextInt());
            if (comparison != 0) return comparison;
        }
        return Boolean.compare(leftPoints.hasNext(), rightPoints.hasNext());
    };

    private KnoxAcceptedContent() {}

    /**
     * Bounds payload hashing, metadata reads and the read chunk size.
     */
    public record Budget(long payloadBytes, long metadataBytes, int chunkBytes) {
        /**
         * All three limits must be positive. payloadBytes caps the summed file bytes of all trees
         * in one verification pass, and separately the engine JAR. metadataBytes caps the
         * contract, each mod.info and each tree's inventory estimate. chunkBytes sizes the hashing
         * buffers, and a zero-length buffer would never advance a read loop.
         */
        public Budget {
            require(payloadBytes > 0 && metadataBytes > 0 && chunkBytes > 0, "invalid resource budgets");
        }
    }

    /**
     * Describes one accepted Workshop item.
     */
    record Item(long id, String folder, long timestamp, String title,
            long created, long updated, int fileSize, long[] children) {}

    /**
     * File identity snapshot taken through checkedInfo. Record equality compares all five fields,
     * so a replaced, resized or retouched entry gives an unequal stamp. fileKey can be null where
     * the file system offers none, and then the other fields alone tell entries apart.
     */
    record Stamp(Object key, long size, Object modified, Object created, boolean directory) {}

    /**
     * A content root and the SHA-256 that treeDigest must reproduce for it.
     */
    record Tree(Path path, String sha) {}

    /**
     * A mod folder found under a Workshop item, with the dependency ids read from its mod.info.
     */
    record NativeMod(Path root, Set<String> requires) {}

    /**
     * Holds the verified source generation and its retained identities.
     */
    record Epoch(Path generation, Path engineJar, String jarSha, String identity,
                 byte[] contract, Map<Long, Item> items, List<String> mods,
                 List<Tree> trees, Map<Path, Stamp> roots, Budget budget) {}

    /**
     * True only after a full activate has succeeded.
     */
    public static boolean isActive() { return active != null; }

    /**
     * Verifies the accepted generation against its contract and makes it the active epoch.
     */
    public static synchronized void activate(Path root, String generationSha, String releaseId,
            String jarSha, Budget budget) throws IOException {
        // A second call fails even with the same arguments. A failed call leaves active null, so
        // activation can be tried again.
        require(active == null, "epoch already active");
        // Both digests must be 64 lowercase hex characters before use. generationSha becomes a
        // folder name, so this also keeps separators out of the resolved path.
        sha(generationSha);
        sha(jarSha);
        require(SUPPORTED_JAR_SHA.equals(jarSha), "unsupported native engine");
        // The release id must be a 40-character lowercase hex string, and it must equal the
        // contract's releaseId below.
        require(releaseId != null && releaseId.matches("[0-9a-f]{40}"), "invalid expected release");

        // directory() requires root to be absolute, normalized and free of links at every level,
        // and then requires the same of the generation folder named by generationSha.
        Path generation = directory(directory(root)
            .resolve("content-cache/generations/" + generationSha));
        Path contractPath = generation.resolve("CONTENT-EPOCH.json");
        // Bounded by metadataBytes. read also rejects an empty file and one that changes while it
        // is being read.
        byte[] contractBytes = read(contractPath, budget.metadataBytes);
        // The generation is content-addressed: its folder name must be the SHA-256 of the contract
        // bytes.
        require(digest(contractBytes).equals(generationSha), "contract SHA differs");
        // decode rejects malformed UTF-8 before parsing. The parser yields only maps, lists,
        // strings and BigIntegers.
        Object value = new Json(decode(contractBytes)).parse();
        require(Arrays.equals(contractBytes, (canonical(value) + "\n")
            .getBytes(StandardCharsets.UTF_8)), "contract is not canonical UTF-8 JSON");
        // object() demands exactly these keys, no more and no fewer. The same holds for every
        // nested object below.
        Map<String, Object> contract = object(value, "schemaVersion", "releaseId",
            "engine", "workshop", "localMods", "enabledModIds");
        // number() throws for any schemaVersion but 1, so the == 1 test only guards the releaseId
        // comparison.
        require(number(contract.get("schemaVersion"), 1, 1) == 1
            && releaseId.equals(contract.get("releaseId")), "contract identity differs");

        Map<String, Object> engine = object(contract.get("engine"), "appId", "buildId",
            "gameVersion", "worldVersion", "treeSha256", "jar");
        // App ids are compared as JSON strings. A JSON number with the same digits parses to a
        // BigInteger and fails.
        require("108600".equals(engine.get("appId")), "wrong engine app");
        require(text(engine.get("buildId")).matches("[1-9][0-9]*"), "invalid engine build");
        String gameVersion = text(engine.get("gameVersion"));
        // Only this exact version passes. That also guarantees the dotted numeric form that
        // nativeMetadata splits into major and minor parts.
        require("42.22.2".equals(gameVersion), "unsupported native version");
        // The result is discarded. The call only fails activation when worldVersion is not exactly
        // 251.
        number(engine.get("worldVersion"), 251, 251);
        Map<String, Object> jar = object(engine.get("jar"), "path", "bytes", "sha256");
        Path engineRoot = directory(generation.resolve("ProjectZomboid"));
        // The process's current working directory, resolved through any links, must be this engine
        // folder inside the generation.
        require(Path.of("").toAbsolutePath().toRealPath().equals(engineRoot),
            "native working directory outside accepted engine");
        // The JAR path only has to meet the relative-path rules here. Its size and digest are
        // checked at the end, after the trees are hashed.
        Path engineJar = engineRoot.resolve(relative(jar.get("path")));
        long expectedJarBytes = number(jar.get("bytes"), 1, Long.MAX_VALUE);
        // Binds the contract to the caller's jarSha, which already equals SUPPORTED_JAR_SHA.
        require(jarSha.equals(sha(jar.get("sha256"))), "expected engine JAR SHA differs");

        // Collects every content root to hash: the engine first, then each Workshop item, then
        // each local mod, in contract order.
        ArrayList<Tree> trees = new ArrayList<>();
        trees.add(new Tree(engineRoot, sha(engine.get("treeSha256"))));
        Map<String, Object> workshop = object(contract.get("workshop"), "appId", "items");
        require("108600".equals(workshop.get("appId")), "wrong Workshop app");
        // accepted keeps contract order for installedFolders. paths maps each mod id to its single
        // provider folder and required maps it to its dependency set, for Workshop and local mods
        // alike. localFolders lists mod folders for modFolders. scopedChildren gathers every child
        // id named by any item.
        LinkedHashMap<Long, Item> accepted = new LinkedHashMap<>();
        LinkedHashMap<String, String> paths = new LinkedHashMap<>();
        HashMap<String, Set<String>> required = new HashMap<>();
        ArrayList<String> localFolders = new ArrayList<>();
        HashSet<Long> scopedChildren = new HashSet<>();
        for (Object rawEntry : array(workshop.get("items"))) {
            Map<String, Object> entry = object(rawEntry, "id", "treeSha256",
                "installTimeStamp", "details", "mods");
            // steamId accepts unsigned 64-bit decimal ids, and the folder name uses the unsigned
            // form. Ids above Long.MAX_VALUE are therefore held as negative longs yet still
            // resolve to the right folder.
            long id = steamId(entry.get("id"));
            require(!accepted.containsKey(id), "duplicate Workshop item");
            Path itemRoot = directory(generation.resolve("workshop/" + Long.toUnsignedString(id)));
            trees.add(new Tree(itemRoot, sha(entry.get("treeSha256"))));
            long installed = number(entry.get("installTimeStamp"), 1, Long.MAX_VALUE);
            Map<String, Object> details = object(entry.get("details"), "title",
                "timeCreated", "timeUpdated", "fileSize", "children");
            // timeCreated must be positive and timeUpdated no earlier than it, and the install
            // timestamp must equal timeUpdated. Created 100, updated 250 and installTimeStamp 250
            // pass, while installTimeStamp 249 fails.
            long created = number(details.get("timeCreated"), 1, Long.MAX_VALUE);
            long updated = number(details.get("timeUpdated"), created, Long.MAX_VALUE);
            require(updated == installed, "installed epoch and metadata differ");
            ArrayList<Long> children = new ArrayList<>();
            HashSet<Long> childSet = new HashSet<>();
            // Child ids must be unique within one item. They keep contract order for
            // projectChildren and are also collected for the scope check after the loop.
            for (Object rawChild : array(details.get("children"))) {
                long child = steamId(rawChild);
                require(childSet.add(child), "duplicate Workshop child");
                children.add(child);
                scopedChildren.add(child);
            }
            // fileSize is bounded to the int range before the cast, so the narrowing cannot wrap.
            accepted.put(id, new Item(id, itemRoot.toString(), installed, text(details.get("title")),
                created, updated, (int) number(details.get("fileSize"), 0, Integer.MAX_VALUE),
                children.stream().mapToLong(Long::longValue).toArray()));
            // The contract's mod list for this item must be non-empty. It must match what
            // discoverWorkshop finds under the item's mods folder, id for id and dependency set
            // for dependency set. Folders are recorded in the contract's mod order.
            Map<String, Set<String>> expectedMods = modRecords(entry.get("mods"));
            require(!expectedMods.isEmpty(), "missing native Workshop mod metadata");
            Map<String, NativeMod> actualMods = discoverWorkshop(itemRoot, gameVersion, budget);
            require(actualMods.keySet().equals(expectedMods.keySet()), "Workshop mod source differs");
            for (Map.Entry<String, Set<String>> expected : expectedMods.entrySet()) {
                NativeMod actual = actualMods.get(expected.getKey());
                Path modRoot = actual.root;
                require(actual.requires.equals(expected.getValue()), "Workshop dependencies differ");
                // addProvider fails if another item or a local mod already supplies the same id.
                addProvider(paths, required, expected.getKey(), modRoot, expected.getValue());
                localFolders.add(modRoot.toString());
            }
        }
        // Checked after the loop, so an item may name children listed later in the contract. Any
        // child that is not itself an accepted item fails.
        require(accepted.keySet().containsAll(scopedChildren), "Workshop child outside accepted scope");

        // Holds the lowercased paths of the local mods seen so far.
        ArrayList<String> localIds = new ArrayList<>();
        for (Object rawMod : array(contract.get("localMods"))) {
            Map<String, Object> mod = object(rawMod, "id", "path", "treeSha256", "requires");
            String id = modId(mod.get("id"));
            String modPath = relative(mod.get("path"));
            // Case-folds the path, so overlap is judged as on a case-insensitive file system.
            String lexical = modPath.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
            // Rejects equal paths and nesting in either direction: "a/b" and "A/B/c" fail because
            // "a/b/c" starts with "a/b/". The check runs pairwise, so its cost grows with the
            // square of the local mod count.
            for (String existing : localIds) {
                require(!lexical.equals(existing) && !lexical.startsWith(existing + "/")
                    && !existing.startsWith(lexical + "/"), "overlapping local mod paths");
            }
            localIds.add(lexical);
            Path modRoot = directory(generation.resolve("local-mods/" + modPath));
            // A mod folder named examplemod in any letter case is refused, for local and Workshop
            // mods alike.
            require(!modRoot.getFileName().toString().equalsIgnoreCase("examplemod"),
                "native loader ignores examplemod");
            trees.add(new Tree(modRoot, sha(mod.get("treeSha256"))));
            Set<String> requirements = modIds(mod.get("requires"));
            // The folder's mod.info must declare exactly this id and exactly these dependencies.
            require(readMod(modRoot, gameVersion, budget).equals(Map.of(id, requirements)),
                "local mod source differs");
            addProvider(paths, required, id, modRoot, requirements);
            localFolders.add(modRoot.toString());
        }

        // At least one mod must be enabled, and each enabled id must have a provider. Each enabled
        // mod's dependencies must be enabled too, but dependencies of mods that are not enabled go
        // unchecked.
        Set<String> enabled = modIds(contract.get("enabledModIds"));
        require(!enabled.isEmpty() && paths.keySet().containsAll(enabled), "enabled mod source missing");
        for (String id : enabled) {
            // required has an entry for every id in paths, so this lookup cannot return null.
            require(enabled.containsAll(required.get(id)), "enabled dependency missing");
        }

        // roots holds the tree folders, and directories holds all their ancestors up to and
        // including the generation folder. A tree at generation/workshop/123 adds
        // generation/workshop and generation.
        HashSet<Path> roots = new HashSet<>();
        HashSet<Path> directories = new HashSet<>();
        for (Tree tree : trees) {
            roots.add(tree.path);
            Path parent = tree.path.getParent();
            while (parent != null && parent.startsWith(generation)) {
                directories.add(parent);
                parent = parent.getParent();
            }
        }
        // Walks the generation without following links. A directory passes only if it is a tree
        // root, whose contents are skipped because treeDigest covers them, or an ancestor of one.
        // The contract is the only file allowed outside the trees. An empty local-mods folder
        // therefore fails when the contract lists no local mods, and so does any extra file beside
        // the contract.
        Files.walkFileTree(generation, new SimpleFileVisitor<>() {
            @Override public FileVisitResult preVisitDirectory(Path path,
                    BasicFileAttributes attributes) throws IOException {
                // Rejects links and special entries before the set lookups.
                safe(path, true);
                if (roots.contains(path)) return FileVisitResult.SKIP_SUBTREE;
                require(directories.contains(path), "unexpected source in generation");
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path path,
                    BasicFileAttributes attributes) throws IOException {
                safe(path, false);
                require(path.equals(contractPath), "unexpected source in generation");
                return FileVisitResult.CONTINUE;
            }
        });

        // Stamps the contract, the generation folder and each tree root. checkRoots compares them
        // later to catch a root that was replaced or retouched.
        HashMap<Path, Stamp> stamps = new HashMap<>();
        stamps.put(contractPath, stamp(contractPath));
        stamps.put(generation, stamp(generation));
        for (Tree tree : trees) stamps.put(tree.path, stamp(tree.path));
        // The copied contract bytes and the immutable map and lists keep later changes to the
        // local builders out of the epoch.
        Epoch verified = new Epoch(generation, engineJar, jarSha, generationSha,
            contractBytes.clone(), Collections.unmodifiableMap(accepted), List.copyOf(localFolders),
            List.copyOf(trees), Map.copyOf(stamps), budget);
        // Runs the same checks as verifyRetainedBytes before publishing. Tree hashes, the contract
        // and the stamps are confirmed on the exact epoch that will be stored.
        verify(verified);
        // The JAR is checked last, against its contracted size and digest. Its bytes count against
        // payloadBytes on their own rather than toward the tree total.
        require(Files.size(engineJar) == expectedJarBytes
            && fileDigest(engineJar, budget).equals(jarSha), "engine JAR bytes differ");
        // Published only after every check above has passed. Any exception leaves active
        // unchanged.
        active = verified;
    }

    /**
     * Registers id as provided by root. putIfAbsent returns the earlier value, so a second
     * provider of the same id fails before its dependencies are recorded, and both maps keep the
     * same key set.
     */
    private static void addProvider(Map<String, String> paths,
            Map<String, Set<String>> requires, String id, Path root, Set<String> dependencies) {
        require(paths.putIfAbsent(id, root.toString()) == null, "ambiguous mod provider");
        requires.put(id, dependencies);
    }

    /** Rejects byte or source-identity drift in the active epoch. */
    public static void verifyRetainedBytes() throws IOException {
        // Fails when no epoch is active. Otherwise it rehashes every tree, rereads the contract
        // and rechecks the root stamps.
        verify(epoch());
    }

    /**
     * Shared by activate and verifyRetainedBytes. The first mismatch throws.
     */
    private static void verify(Epoch epoch) throws IOException {
        // A one-element array lets treeDigest add to a running total. The payload budget thus caps
        // the sum over all trees in one pass, and the total restarts at zero on each call.
        long[] payloadBytes = {0};
        for (Tree tree : epoch.trees) {
            require(treeDigest(tree.path, epoch.budget, payloadBytes).equals(tree.sha),
                "retained tree bytes differ");
        }
        byte[] current = read(epoch.generation.resolve("CONTENT-EPOCH.json"), epoch.budget.metadataBytes);
        // Compares the bytes with the copy taken at activation, not with the SHA.
        require(Arrays.equals(current, epoch.contract), "retained contract changed");
        checkRoots(epoch);
    }

    /**
     * Reads the volatile field once, so the caller works with one consistent epoch.
     */
    private static Epoch epoch() {
        Epoch current = active;
        require(current != null, "epoch inactive");
        return current;
    }

    /**
     * Each recorded path must still give an equal Stamp. A missing entry makes stamp throw
     * instead.
     */
    private static void checkRoots(Epoch epoch) throws IOException {
        for (Map.Entry<Path, Stamp> entry : epoch.roots.entrySet()) {
            require(stamp(entry.getKey()).equals(entry.getValue()),
                "retained source identity changed");
        }
    }

    /**
     * Package-level accessors for the retained JAR path and digest. Both throw while no epoch is
     * active.
     */
    static Path engineJar() { return epoch().engineJar; }

    static String engineJarSha() { return epoch().jarSha; }

    /**
     * Returns the accepted Workshop item folders in contract order.
     */
    public static String[] installedFolders() {
        // The folders are the absolute item root strings recorded at activation.
        return epoch().items.values().stream().map(Item::folder).toArray(String[]::new);
    }

    /**
     * Every per-item accessor goes through here, so an id missing from the contract throws instead
     * of falling back to native data.
     */
    private static Item item(long id) {
        Item entry = epoch().items.get(id);
        require(entry != null, "Workshop item outside accepted scope");
        return entry;
    }

    /** Reports the same fixed state for every accepted item. */
    public static long itemState(long workshopId) {
        // Called only for its check. The returned value is the constant 5 for any accepted id.
        item(workshopId);
        return 1L | 4L;
    }

    public static String itemFolder(long workshopId) { return item(workshopId).folder; }

    public static long itemTimestamp(long workshopId) { return item(workshopId).timestamp; }

    /**
     * Null passes through. Otherwise the folder must match an item root string exactly, with no
     * normalization, and the id is returned as unsigned decimal after a linear scan over the
     * items.
     */
    public static String idFromFolder(String folder) {
        if (folder == null) return null;
        for (Item entry : epoch().items.values()) {
            if (entry.folder.equals(folder)) return Long.toUnsignedString(entry.id);
        }
        throw new IllegalStateException("ACCEPTED_CONTENT: Workshop folder outside accepted scope");
    }

    /** Refuses any mutation of an accepted item. */
    public static boolean refuseMutation(long workshopId) {
        // The scope check runs first, so an unknown id is reported as out of scope. For a known id
        // the method always throws and never returns a value.
        item(workshopId);
        throw new IllegalStateException("ACCEPTED_CONTENT_MUTATION_REFUSED");
    }

    /** Replaces native query details with the accepted item metadata. */
    public static SteamUGCDetails projectResult(SteamUGCDetails details) {
        // Only the ID is taken from the native details. Title, times, size and children come from
        // the contract, and the children array is cloned so callers cannot change the epoch.
        if (details == null) return null;
        Item entry = item(details.getID());
        return new SteamUGCDetails(entry.id, entry.title, entry.created,
            entry.updated, entry.fileSize, entry.children.clone());
    }

    /**
     * The incoming children array is only tested for null, and its contents are discarded. The
     * item ID comes from asking host for the query result at handle and index, and the accepted
     * children are returned as a fresh copy.
     */
    public static long[] projectChildren(long[] children, SteamWorkshop host, long handle, int index) {
        if (children == null) return null;
        SteamUGCDetails details = host.GetQueryUGCResult(handle, index);
        return details == null ? null : item(details.getID()).children.clone();
    }

    /** Replaces the list contents with the accepted mod folders. */
    public static void modFolders(List<String> folders) {
        // The null check and the epoch lookup both happen before clear, so a null list or an
        // inactive epoch throws and leaves the caller's list untouched. The list receives the
        // Workshop mod folders item by item, then the local mod folders in contract order.
        Objects.requireNonNull(folders);
        List<String> accepted = epoch().mods;
        folders.clear();
        folders.addAll(accepted);
    }

    /**
     * Maps contract mod ids, in order, to their dependency sets. A repeated id fails.
     */
    private static Map<String, Set<String>> modRecords(Object value) {
        LinkedHashMap<String, Set<String>> records = new LinkedHashMap<>();
        for (Object rawMod : array(value)) {
            Map<String, Object> mod = object(rawMod, "id", "requires");
            require(records.putIfAbsent(modId(mod.get("id")), modIds(mod.get("requires"))) == null,
                "duplicate mod identity");
        }
        return records;
    }

    /**
     * Unlike readMod, a repeated id here is an error, and the returned set is immutable.
     */
    private static Set<String> modIds(Object value) {
        HashSet<String> identities = new HashSet<>();
        for (Object id : array(value)) require(identities.add(modId(id)), "duplicate mod identity");
        return Set.copyOf(identities);
    }

    /**
     * Scans the item's mods subfolders in code-point order. Folders with no mod.info, either under
     * a matching version folder or under common, are skipped rather than rejected. Two folders
     * that declare the same id fail.
     */
    private static Map<String, NativeMod> discoverWorkshop(Path itemRoot,
            String gameVersion, Budget budget) throws IOException {
        LinkedHashMap<String, NativeMod> discovered = new LinkedHashMap<>();
        for (Path modRoot : directories(directory(itemRoot.resolve("mods")))) {
            if (nativeMetadata(modRoot, gameVersion) == null) continue;
            require(!modRoot.getFileName().toString().equalsIgnoreCase("examplemod"),
                "native loader ignores examplemod");
            Map<String, Set<String>> parsed = readMod(modRoot, gameVersion, budget);
            // readMod always returns a single-entry map, so this is that entry's id.
            String id = parsed.keySet().iterator().next();
            require(discovered.putIfAbsent(id, new NativeMod(modRoot, parsed.get(id))) == null,
                "duplicate native mod provider");
        }
        return discovered;
    }

    /**
     * Lists immediate subdirectories sorted by code point. Every entry, file or not, must be a
     * plain directory or regular file, so a link anywhere in the listing fails.
     */
    private static List<Path> directories(Path root) throws IOException {
        ArrayList<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path entry : stream) {
                // A link reports false for isDirectory without following links, so it is checked
                // as a file and checkedInfo rejects it.
                safe(entry, Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS));
                if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) entries.add(entry);
            }
        }
        entries.sort(Comparator.comparing(path -> path.getFileName().toString(), CODE_POINTS));
        return entries;
    }

    /**
     * Picks the mod.info for gameVersion. Version folders are named in dotted digits and scored as
     * major*1000 + min(minor, 999). Only scores from major*1000 up to the game's own score count,
     * and the highest wins. For game 42.22.2 the window is 42000 to 42022: "42" scores 42000 and
     * "42.22.7" scores 42022, while "41.9" and "42.23" fall outside. Parts after the minor are
     * ignored, so "42.22.1" beside "42.22.9" share a score and fail as ambiguous.
     */
    private static Path nativeMetadata(Path modRoot, String gameVersion) throws IOException {
        String[] gameParts = gameVersion.split("\\.");
        long major = Long.parseLong(gameParts[0]);
        long limit = major * 1000L + Long.parseLong(gameParts[1]);
        Path selected = null;
        long selectedValue = -1;
        HashSet<Long> values = new HashSet<>();
        for (Path candidate : directories(modRoot)) {
            String name = candidate.getFileName().toString();
            if (!name.matches("[0-9]+(?:\\.[0-9]+)*")) continue;
            String[] parts = name.split("\\.");
            long minor = parts.length > 1 ? Long.parseLong(parts[1]) : 0;
            long candidateValue = Long.parseLong(parts[0]) * 1000L + Math.min(minor, 999);
            if (candidateValue >= major * 1000L && candidateValue <= limit) {
                require(values.add(candidateValue), "ambiguous native version");
                if (candidateValue > selectedValue) {
                    selected = candidate;
                    selectedValue = candidateValue;
                }
            }
        }
        // If the winning version folder lacks mod.info, common/mod.info is used, and lower-scored
        // version folders are not tried. null means neither file exists.
        Path versioned = selected == null ? null : selected.resolve("mod.info");
        if (versioned != null && Files.exists(versioned, LinkOption.NOFOLLOW_LINKS)) {
            safe(versioned, false);
            return versioned;
        }
        Path common = modRoot.resolve("common/mod.info");
        if (Files.exists(common, LinkOption.NOFOLLOW_LINKS)) {
            // Checks the common folder itself for links before accepting its mod.info.
            directory(common.getParent());
            safe(common, false);
            return common;
        }
        return null;
    }

    /**
     * Parses mod.info as strict UTF-8 with an optional leading BOM. Only lines with '=' count.
     * Keys are trimmed and lowercased, and only id and require are kept, each at most once.
     * require is a comma list whose items are trimmed and stripped of leading backslashes, with
     * empty items skipped: "require=\ModA, ,\\ModB" gives {ModA, ModB}. Repeated dependencies
     * collapse silently, and a missing id fails in modId.
     */
    private static Map<String, Set<String>> readMod(Path root, String gameVersion, Budget budget)
            throws IOException {
        Path infoPath = nativeMetadata(root, gameVersion);
        require(infoPath != null, "missing native mod metadata");
        String info = decode(read(infoPath, budget.metadataBytes));
        if (info.startsWith("\uFEFF")) info = info.substring(1);
        HashMap<String, String> fields = new HashMap<>();
        for (String line : info.split("\\R")) {
            int index = line.indexOf('=');
            if (index < 0) continue;
            String key = line.substring(0, index).trim().toLowerCase(Locale.ROOT);
            if (key.equals("id") || key.equals("require")) {
                require(fields.putIfAbsent(key, line.substring(index + 1).trim()) == null,
                    "repeated native identity field");
            }
        }
        String id = modId(fields.get("id"));
        HashSet<String> dependencies = new HashSet<>();
        for (String value : fields.getOrDefault("require", "").split(",")) {
            String dependency = value.trim();
            while (dependency.startsWith("\\")) dependency = dependency.substring(1);
            if (!dependency.isEmpty()) dependencies.add(modId(dependency));
        }
        return Map.of(id, Set.copyOf(dependencies));
    }

    /**
     * Reads attributes through checkedInfo, so stamping a link, a special file or an aliased path
     * fails.
     */
    private static Stamp stamp(Path path) throws IOException {
        BasicFileAttributes attributes = checkedInfo(path);
        return new Stamp(attributes.fileKey(), attributes.size(), attributes.lastModifiedTime(),
            attributes.creationTime(), attributes.isDirectory());
    }

    /**
     * Requires an absolute, normalized path whose every ancestor up to the file system root is a
     * real directory, and whose real path equals the path itself. It returns the same path so
     * calls can be nested.
     */
    private static Path directory(Path path) throws IOException {
        require(path.isAbsolute() && path.normalize().equals(path),
            "noncanonical absolute path");
        for (Path current = path; current != null; current = current.getParent()) {
            safe(current, true);
        }
        require(path.toRealPath().equals(path), "linked or aliased directory");
        return path;
    }

    /**
     * Fails unless path is a directory when directory is true, or a regular file when it is false.
     */
    private static void safe(Path path, boolean directory) throws IOException {
        BasicFileAttributes attributes = checkedInfo(path);
        require(directory ? attributes.isDirectory() : attributes.isRegularFile(),
            "unexpected content entry type");
    }

    /**
     * Attributes are read without following links, and the entry must be a plain directory or
     * regular file. Resolving it must give the same path as normalizing it, which fails when any
     * ancestor is a link.
     */
    private static BasicFileAttributes checkedInfo(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path,
            BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        require(!attributes.isSymbolicLink() && !attributes.isOther()
            && (attributes.isDirectory() || attributes.isRegularFile()),
            "unsupported content entry");
        require(path.toRealPath().equals(path.toAbsolutePath().normalize()),
            "linked or aliased content entry");
        return attributes;
    }

    /**
     * Reads a whole small file into memory. Its size must be between 1 and maximum, and reading
     * stops with an error past maximum. The stamp and byte count after reading must match those
     * before, so a file replaced or rewritten mid-read is rejected. The buffer is at most 64 KiB.
     */
    private static byte[] read(Path path, long maximum) throws IOException {
        safe(path, false);
        Stamp before = stamp(path);
        require(before.size > 0 && before.size <= maximum, "metadata byte budget exceeded");
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[(int) Math.min(maximum, 64 * 1024L)];
            long total = 0;
            for (int length; (length = input.read(buffer)) != -1; ) {
                total += length;
                require(total <= maximum, "metadata byte budget exceeded");
                output.write(buffer, 0, length);
            }
            require(stamp(path).equals(before) && total == before.size, "content changed while reading");
            return output.toByteArray();
        }
    }

    /**
     * Streams the file through SHA-256 in chunkBytes pieces, capped by payloadBytes, and returns
     * lowercase hex. A changed stamp or byte count afterwards fails.
     */
    private static String fileDigest(Path path, Budget budget) throws IOException {
        MessageDigest digest = shaDigest();
        Stamp before = stamp(path);
        long total = 0;
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[budget.chunkBytes];
            for (int length; (length = input.read(buffer)) != -1; ) {
                total += length;
                require(total <= budget.payloadBytes, "payload byte budget exceeded");
                digest.update(buffer, 0, length);
            }
        }
        require(stamp(path).equals(before) && total == before.size, "file changed during hashing");
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Hashes a directory tree in three passes. First it walks and stamps every entry, checking its
     * relative path, a metadata estimate and case-insensitive uniqueness. Then it hashes the
     * regular files in code-point order of their relative paths. Each file is framed as an 8-byte
     * big-endian path length, the path, an 8-byte size and the contents. Finally it walks again
     * and requires the same entries with the same stamps.
     */
    private static String treeDigest(Path root, Budget budget, long[] payloadBytes)
            throws IOException {
        TreeMap<String, Stamp> before = new TreeMap<>(CODE_POINTS);
        HashSet<String> lexical = new HashSet<>();
        long metadataBytes = 0;
        try (Stream<Path> walked = Files.walk(root)) {
            for (Iterator<Path> iterator = walked.iterator(); iterator.hasNext(); ) {
                Path path = iterator.next();
                Stamp stamp = stamp(path);
                // Relative paths use forward slashes, so the digest is the same on any platform.
                // The root maps to the empty string and skips the path rules.
                String relative = root.relativize(path).toString().replace('\\', '/');
                if (!relative.isEmpty()) relative(relative);
                // Each entry costs its UTF-8 path length plus 128: the entry "mods/a.txt" adds 10
                // + 128 = 138 toward metadataBytes.
                metadataBytes += relative.getBytes(StandardCharsets.UTF_8).length + 128L;
                require(metadataBytes <= budget.metadataBytes,
                    "inventory metadata byte budget exceeded");
                // Uppercased paths must be unique, so "Readme" and "README" in one tree fail.
                require(lexical.add(relative.toUpperCase(Locale.ROOT)),
                    "case-insensitive path collision");
                before.put(relative, stamp);
            }
        }
        MessageDigest digest = shaDigest();
        boolean sawFile = false;
        byte[] buffer = new byte[budget.chunkBytes];
        for (Map.Entry<String, Stamp> entry : before.entrySet()) {
            Path path = root.resolve(entry.getKey());
            Stamp stamp = entry.getValue();
            require(stamp(path).equals(stamp), "tree changed after enumeration");
            // Directories are stamp-checked but add nothing to the digest, so empty directories do
            // not change the hash. An added directory is still caught by the second walk.
            if (stamp.directory) continue;
            sawFile = true;
            // addExact throws on overflow instead of wrapping past the budget check.
            payloadBytes[0] = Math.addExact(payloadBytes[0], stamp.size);
            require(payloadBytes[0] <= budget.payloadBytes, "payload byte budget exceeded");
            byte[] key = entry.getKey().getBytes(StandardCharsets.UTF_8);
            // The length prefixes keep the boundaries between paths and contents unambiguous
            // across files.
            digest.update(ByteBuffer.allocate(8).putLong(key.length).array());
            digest.update(key);
            digest.update(ByteBuffer.allocate(8).putLong(stamp.size).array());
            long total = 0;
            try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
                for (int length; (length = input.read(buffer)) != -1; ) {
                    total += length;
                    // A file must yield exactly the stamped number of bytes.
                    require(total <= stamp.size, "file grew during hashing");
                    digest.update(buffer, 0, length);
                }
            }
            require(total == stamp.size && stamp(path).equals(stamp),
                "file changed during hashing");
        }
        long after = 0;
        try (Stream<Path> walked = Files.walk(root)) {
            for (Iterator<Path> iterator = walked.iterator(); iterator.hasNext(); ) {
                Path path = iterator.next();
                String relative = root.relativize(path).toString().replace('\\', '/');
                // before.get returns null for an entry absent from the first pass, and null never
                // equals a stamp.
                require(stamp(path).equals(before.get(relative)), "tree changed during verification");
                after++;
            }
        }
        // A tree with no regular file fails, as does one whose entry count changed.
        require(sawFile && after == before.size(), "empty or changed content tree");
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Malformed or unmappable UTF-8 throws instead of being replaced.
     */
    private static String decode(byte[] value) throws IOException {
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(value)).toString();
    }

    /**
     * Lowercase hex SHA-256, the same form that sha() accepts.
     */
    static String digest(byte[] value) {
        return HexFormat.of().formatHex(shaDigest().digest(value));
    }

    /**
     * SHA-256 is an algorithm every Java platform must provide, so failure here is treated as
     * impossible.
     */
    private static MessageDigest shaDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /**
     * The common failure path: throws IllegalStateException prefixed with ACCEPTED_CONTENT.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("ACCEPTED_CONTENT: " + message);
    }

    /**
     * Accepts only 64 lowercase hex characters, so uppercase digits fail.
     */
    private static String sha(Object value) {
        String result = text(value);
        require(result.matches("[0-9a-f]{64}"), "invalid SHA");
        return result;
    }

    /**
     * Accepts only a non-empty String without NUL. JSON numbers, lists and maps fail here.
     */
    private static String text(Object value) {
        require(value instanceof String text && !text.isEmpty() && text.indexOf(0) < 0, "invalid text");
        return (String) value;
    }

    /**
     * Rejects spaces, control characters and / \ : , ; so that ids cannot split require lists or
     * form paths.
     */
    private static String modId(Object value) {
        String id = text(value);
        require(id.codePoints().noneMatch(point -> point <= 0x20 || "/\\:,;".indexOf(point) >= 0),
            "invalid mod identity");
        return id;
    }

    /**
     * Accepts decimal with no sign or leading zero. parseUnsignedLong covers values up to 2^64 - 1
     * and throws beyond that, which is rewrapped as the usual failure.
     */
    private static long steamId(Object value) {
        String text = text(value);
        require(text.matches("[1-9][0-9]*"), "invalid Steam ID");
        try {
            return Long.parseUnsignedLong(text);
        } catch (NumberFormatException error) {
            throw new IllegalStateException("ACCEPTED_CONTENT: invalid Steam ID", error);
        }
    }

    /**
     * The range is checked on the BigInteger first, so longValueExact cannot overflow.
     */
    private static long number(Object value, long minimum, long maximum) {
        require(value instanceof BigInteger, "integer required");
        BigInteger integer = (BigInteger) value;
        require(integer.compareTo(BigInteger.valueOf(minimum)) >= 0
            && integer.compareTo(BigInteger.valueOf(maximum)) <= 0,
            "integer outside native representation");
        return integer.longValueExact();
    }

    /**
     * Validates a slash-separated relative path. It must have no leading slash, no control
     * characters and none of \ : " < > | ? *. Every component must be non-empty, not . or .., not
     * end in a space or dot, and not be a reserved device name.
     */
    private static String relative(Object value) {
        String text = text(value);
        require(!text.startsWith("/") && text.chars().noneMatch(point -> point < 0x20
            || "\\:\"<>|?*".indexOf(point) >= 0), "unsafe relative path");
        // The -1 limit keeps trailing empty components, so "a/" and "a//b" fail.
        for (String component : text.split("/", -1)) {
            require(!component.isEmpty() && !component.equals(".") && !component.equals("..")
                && !component.endsWith(" ") && !component.endsWith("."),
                "unsafe relative component");
            // The stem is the text before the first dot, uppercased. "nul.txt" and "Com1" fail,
            // while "console" passes because the whole stem must match.
            String stem = component.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
            require(!stem.matches("CON|PRN|AUX|NUL|CLOCK\\$|COM[1-9]|LPT[1-9]"),
                "reserved filename");
        }
        return text;
    }

    /**
     * The key set must equal expectedKeys exactly.
     */
    private static Map<String, Object> object(Object value, String... expectedKeys) {
        require(value instanceof Map<?, ?> map && map.keySet().equals(Set.of(expectedKeys)),
            "unexpected contract fields");
        @SuppressWarnings("unchecked") Map<String, Object> result = (Map<String, Object>) value;
        return result;
    }

    private static List<Object> array(Object value) {
        require(value instanceof List<?>, "array required");
        @SuppressWarnings("unchecked") List<Object> result = (List<Object>) value;
        return result;
    }

    /**
     * A minimal JSON reader. position is a cursor into source, and each method moves it past what
     * it consumes. It yields TreeMaps sorted by code point, ArrayLists, Strings and BigIntegers,
     * and it rejects fractions, exponents, true, false and null.
     */
    private static final class Json {
        final String source;
        int position;

        Json(String source) { this.source = source; }

        /**
         * Only whitespace may follow the top-level value.
         */
        Object parse() {
            Object value = value(0);
            whitespace();
            require(position == source.length(), "trailing JSON input");
            return value;
        }

        /**
         * Skips only the four JSON whitespace characters.
         */
        void whitespace() {
            while (position < source.length() && " \r\n\t".indexOf(source.charAt(position)) >= 0) {
                position++;
            }
        }

        /**
         * Fails with the usual error at end of input instead of an index exception.
         */
        char take() {
            require(position < source.length(), "truncated JSON");
            return source.charAt(position++);
        }

        /**
         * Depth 0 is the top level, and nesting deeper than 8 fails.
         */
        Object value(int depth) {
            require(depth <= 8, "unexpected schema nesting");
            whitespace();
            char current = take();
            if (current == '"') return string();
            if (current == '{') {
                // A sorted map, so canonical() writes keys in code-point order.
                TreeMap<String, Object> result = new TreeMap<>(CODE_POINTS);
                whitespace();
                if (position < source.length() && source.charAt(position) == '}') {
                    position++;
                    return result;
                }
                while (true) {
                    whitespace();
                    require(take() == '"', "object key required");
                    String key = string();
                    whitespace();
                    require(take() == ':', "missing JSON colon");
                    // A duplicate key fails instead of one value silently replacing another.
                    require(!result.containsKey(key), "duplicate JSON key");
                    result.put(key, value(depth + 1));
                    whitespace();
                    current = take();
                    if (current == '}') return result;
                    require(current == ',', "missing JSON comma");
                }
            }
            if (current == '[') {
                ArrayList<Object> result = new ArrayList<>();
                whitespace();
                if (position < source.length() && source.charAt(position) == ']') {
                    position++;
                    return result;
                }
                while (true) {
                    result.add(value(depth + 1));
                    whitespace();
                    current = take();
                    if (current == ']') return result;
                    require(current == ',', "missing JSON comma");
                }
            }
            // Steps back so the number text starts at the sign or the first digit. Anything that
            // is not an integer, including true, false and null, fails the digit test.
            int start = --position;
            if (current == '-') position++;
            // isDigit together with the <= '9' bound admits only ASCII digits, since all other
            // Unicode digits lie above '9'.
            require(position < source.length() && Character.isDigit(source.charAt(position))
                && source.charAt(position) <= '9', "unsupported JSON value");
            // A leading 0 ends the number. In "01" or "1.5" the rest is left for the caller, which
            // then fails on a missing comma or trailing input.
            if (source.charAt(position) == '0') {
                position++;
            } else {
                while (position < source.length() && source.charAt(position) >= '0'
                        && source.charAt(position) <= '9') {
                    position++;
                }
            }
            // "-0" parses to zero and is written back as "0", so the canonical check rejects it.
            return new BigInteger(source.substring(start, position));
        }

        /**
         * Called after the opening quote, and reads up to the closing quote.
         */
        String string() {
            StringBuilder output = new StringBuilder();
            while (true) {
                char current = take();
                if (current == '"') {
                    String result = output.toString();
                    for (int index = 0; index < result.length(); index++) {
                        char unit = result.charAt(index);
                        if (Character.isHighSurrogate(unit)) {
                            require(++index < result.length()
                                && Character.isLowSurrogate(result.charAt(index)),
                                "unpaired Unicode surrogate");
                        } else {
                            require(!Character.isLowSurrogate(unit), "unpaired Unicode surrogate");
                        }
                    }
                    return result;
                }
                // Raw control characters are rejected, while escaped ones such as \n are allowed.
                require(current >= 0x20, "JSON control character");
                if (current == '\\') {
                    current = switch (take()) {
                        // The escaped character itself, just consumed.
                        case '"', '\\', '/' -> source.charAt(position - 1);
                        case 'b' -> '\b';
                        case 'f' -> '\f';
                        case 'n' -> '\n';
                        case 'r' -> '\r';
                        case 't' -> '\t';
                        case 'u' -> {
                            require(position + 4 <= source.length(), "truncated Unicode escape");
                            String hex = source.substring(position, position + 4);
                            require(hex.matches("[0-9A-Fa-f]{4}"), "invalid Unicode escape");
                            position += 4;
                            yield (char) Integer.parseInt(hex, 16);
                        }
                        default -> throw new IllegalStateException("ACCEPTED_CONTENT: invalid JSON escape");
                    };
                }
                output.append(current);
            }
        }
    }

    /**
     * Writes a parsed value in the one form the contract file must have. Integers are in decimal,
     * strings escape only quote, backslash and control characters, and arrays and objects have no
     * spaces. Object entries follow the map's order, which for maps from Json is code-point order.
     */
    private static String canonical(Object value) {
        if (value instanceof BigInteger number) return number.toString();
        if (value instanceof String text) {
            StringBuilder output = new StringBuilder("\"");
            for (int index = 0; index < text.length(); index++) {
                char character = text.charAt(index);
                switch (character) {
                    case '"' -> output.append("\\\"");
                    case '\\' -> output.append("\\\\");
                    case '\b' -> output.append("\\b");
                    case '\f' -> output.append("\\f");
                    case '\n' -> output.append("\\n");
                    case '\r' -> output.append("\\r");
                    case '\t' -> output.append("\\t");
                    default -> {
                        if (character < 0x20) {
                            // Control characters without a short escape use lowercase four-digit
                            // hex.
                            output.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                        } else {
                            // Slash and non-ASCII characters are written raw, so an escaped form
                            // such as \/ in the contract fails the canonical check.
                            output.append(character);
                        }
                    }
                }
            }
            return output.append('"').toString();
        }
        if (value instanceof List<?> array) {
            return "[" + String.join(",", array.stream().map(KnoxAcceptedContent::canonical).toList()) + "]";
        }
        if (value instanceof Map<?, ?> object) {
            return "{" + String.join(",", object.entrySet().stream()
                .map(entry -> canonical(entry.getKey()) + ":" + canonical(entry.getValue())).toList()) + "}";
        }
        // Json produces no other value types.
        throw new IllegalStateException("ACCEPTED_CONTENT: unsupported JSON value");
    }
}
