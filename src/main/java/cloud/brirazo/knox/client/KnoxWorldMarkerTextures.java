/*
 * Patches the world-marker renderer class on first load, so that its render(int, List) method
 * calls the static configure hook just before the first ArrayList.add, passing local slots 10 and
 * 6. install registers the transformer, forces the load through the system class loader, removes
 * the transformer, and then checks the loader, the jar hash and a synthetic marker field; only
 * then is installed set. At render time, configure uses reflective fields of the renderer's nested
 * Marker type. It sets textures and alpha for garage outline and highlight markers, fills null
 * texture slots with an empty texture, and sizes outline rectangles around their grid square.
 */
package cloud.brirazo.knox.client;

import cloud.brirazo.knox.engine.KnoxPzEngineIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.Opcode;
import java.lang.classfile.instruction.InvokeInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.AccessFlag;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import zombie.core.textures.Texture;
import zombie.iso.WorldMarkers;

/** Sets garage outline and highlight textures on world markers as the renderer builds them, and fills empty texture slots. */
public final class KnoxWorldMarkerTextures implements ClassFileTransformer {
    private static final String TARGET = "zombie/iso/fboRenderChunk/FBORenderWorldMarkers";
    /**
     * Lowercase hex SHA-256 of the exact unpatched renderer bytes; transformReviewed refuses
     * anything else.
     */
    private static final String SHA256 = "890d47bf9eaff4743e03811ec3d4dc63f5f5485e4ef7119d7096001620436e24";
    /**
     * Name of the synthetic int field whose presence install checks by reflection.
     */
    private static final String MARKER = "KNOX_WORLD_MARKER_TEXTURES_B42_21";
    /**
     * Owner of the configure hook that the patched render calls.
     */
    private static final ClassDesc HOOK = ClassDesc.of("cloud.brirazo.knox.client.KnoxWorldMarkerTextures");
    private static final ClassDesc GRID_MARKER = ClassDesc.of(
            "zombie.iso.WorldMarkers$GridSquareMarker");
    /**
     * Texture used for the unused second slot of outline and center markers, and for any slot left
     * null.
     */
    private static final String EMPTY = "media/textures/worldMap/nox_marker_empty.png";
    /**
     * Set only as the last step of a successful install; volatile so that isInstalled sees it from
     * any thread.
     */
    private static volatile boolean installed;

    /**
     * Holds the first Throwable caught in transform; later failures are dropped.
     */
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    private Path engineSource;
    /**
     * Hex SHA-256 of the patched bytes; it stays null if transform never handled the target, which
     * install treats as failure.
     */
    private String transformed;

    private KnoxWorldMarkerTextures() {
    }

    public static void install(Instrumentation instrumentation) {
        if (installed) {
            throw new IllegalStateException("World marker textures already installed");
        }
        // A renderer class already defined would never pass through this transformer, so install
        // refuses to continue.
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (loaded.getName().equals(TARGET.replace('/', '.'))) {
                throw new IllegalStateException("FBORenderWorldMarkers loaded before key snapshot registration");
            }
        }
        KnoxWorldMarkerTextures transformer = new KnoxWorldMarkerTextures();
        // Not retransform-capable, so only first definitions reach transform.
        instrumentation.addTransformer(transformer, false);
        Class<?> loaded;
        try {
            // Defines the class without running its static initializer; the definition is what
            // triggers transform.
            loaded = Class.forName(TARGET.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
        } catch (Throwable e) {
            throw new IllegalStateException("World marker textures target could not be loaded", e);
        } finally {
            // Removed in finally, so only this one load is seen.
            instrumentation.removeTransformer(transformer);
        }
        if (transformer.failure.get() != null || transformer.transformed == null) {
            throw new IllegalStateException("World marker textures transform failed closed",
                    transformer.failure.get());
        }
        try {
            if (loaded.getClassLoader() != ClassLoader.getSystemClassLoader()) {
                throw new SecurityException("Unexpected loaded FBORenderWorldMarkers class loader");
            }
            // engineSource is already set from transform, so this only compares real paths.
            transformer.verifyCodeSource(loaded.getProtectionDomain());
            var stamp = loaded.getDeclaredField(MARKER);
            if (stamp.getType() != int.class || !stamp.isSynthetic()
                    || !Modifier.isPublic(stamp.getModifiers()) || !Modifier.isStatic(stamp.getModifiers())
                    || !Modifier.isFinal(stamp.getModifiers())) {
                throw new SecurityException("Loaded world marker textures was not installed");
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Loaded world marker textures attestation failed", e);
        }
        installed = true;
        System.out.println("[KnoxWorldMarkerTextures] READY class=" + transformer.transformed);
    }

    public static boolean isInstalled() {
        return installed;
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> redefined,
            ProtectionDomain domain, byte[] bytes) {
        // Returning null leaves other classes unchanged.
        if (!TARGET.equals(className)) return null;
        try {
            if (loader != ClassLoader.getSystemClassLoader() || redefined != null) {
                throw new SecurityException("Unexpected world marker loader or redefinition");
            }
            verifyCodeSource(domain);
            byte[] out = transformReviewed(bytes, loader);
            transformed = sha256(out);
            return out;
        } catch (Throwable e) {
            failure.compareAndSet(null, e);
            return null;
        }
    }

    /**
     * Requires a local regular file with the expected jar name whose whole-file SHA-256 matches
     * KnoxPzEngineIdentity.pzJarSha256(), then caches its real path so later calls only compare
     * paths.
     */
    private void verifyCodeSource(ProtectionDomain domain) throws IOException {
        if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null) {
            throw new SecurityException("FBORenderWorldMarkers has no trusted code source");
        }
        Path path;
        try {
            URI uri = domain.getCodeSource().getLocation().toURI();
            if (!"file".equalsIgnoreCase(uri.getScheme())) {
                throw new SecurityException("FBORenderWorldMarkers code source is not a local file");
            }
            path = Path.of(uri).toRealPath();
        } catch (URISyntaxException e) {
            throw new SecurityException("FBORenderWorldMarkers code source is invalid", e);
        }
        if (!Files.isRegularFile(path) || !"projectzomboid.jar".equalsIgnoreCase(path.getFileName().toString())) {
            throw new SecurityException("FBORenderWorldMarkers code source is not projectzomboid.jar");
        }
        if (engineSource != null) {
            if (!engineSource.equals(path)) {
                throw new SecurityException("FBORenderWorldMarkers engine source changed");
            }
            return;
        }
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            // Streams in 64 KiB chunks instead of reading the jar whole.
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
            if (!HexFormat.of().formatHex(digest.digest()).equals(KnoxPzEngineIdentity.pzJarSha256())) {
                throw new SecurityException("FBORenderWorldMarkers engine SHA-256 changed");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
        // Cached only after a match, so a failed check hashes again next time.
        engineSource = path;
    }

    static byte[] transformReviewed(byte[] bytes, ClassLoader loader) {
        if (!SHA256.equals(sha256(bytes))) throw new SecurityException("Pinned FBORenderWorldMarkers class changed");
        ClassFile file = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
                ClassHierarchyResolver.ofResourceParsing(loader)));
        // Counts every matching ArrayList.add in render, while only the first one gets the hook.
        int[] hits = {0};
        byte[] out = file.transformClass(file.parse(bytes),
                ClassTransform.transformingMethodBodies(method -> method.methodName().equalsString("render")
                        && method.methodType().equalsString("(ILjava/util/List;)V"), (builder, element) -> {
                            // Because the && chain ends with the post-increment, the counter moves
                            // only for matching add calls. The first match compares the old value
                            // 0 and gets the hook: with two matches, hits goes 0 to 1 with the
                            // hook, then 1 to 2 without it.
                            if (element instanceof InvokeInstruction invoke
                                    && invoke.opcode() == Opcode.INVOKEVIRTUAL
                                    && invoke.owner().asSymbol().equals(ClassDesc.of("java.util.ArrayList"))
                                    && invoke.name().equalsString("add") && hits[0]++ == 0) {
                                // Inserted before the add, so the two pushed locals are consumed
                                // by configure's (Object, GridSquareMarker)V descriptor, leaving
                                // add's own operands untouched.
                                builder.aload(10).aload(6).invokestatic(HOOK, "configure",
                                        MethodTypeDesc.of(ClassDesc.ofDescriptor("V"),
                                                ClassDesc.of("java.lang.Object"), GRID_MARKER));
                            }
                            builder.with(element);
                        }));
        // The appended static final int has no ConstantValue, so its value is 0; install only
        // checks its type and flags.
        out = file.transformClass(file.parse(out), ClassTransform.endHandler(builder -> builder.withField(
                MARKER, ClassDesc.ofDescriptor("I"), AccessFlag.PUBLIC.mask()
                        | AccessFlag.STATIC.mask() | AccessFlag.FINAL.mask() | AccessFlag.SYNTHETIC.mask())));
        // Exactly two ArrayList.add calls must exist in render, and the verifier must accept the
        // locals passed to the hook; otherwise transform records the failure.
        if (hits[0] != 2 || !file.verify(out).isEmpty()) {
            throw new SecurityException("Unexpected FBORenderWorldMarkers transform shape");
        }
        return out;
    }

    /**
     * Holder class: ALL is built the first time configure touches Fields, by which point the
     * render class has called the hook. If a lookup fails, ExceptionInInitializerError is thrown
     * and later uses of Fields fail with NoClassDefFoundError.
     */
    private static final class Fields {
        static final Map<String, Field> ALL = fields();

        static Map<String, Field> fields() {
            try {
                Class<?> marker = Class.forName(
                        "zombie.iso.fboRenderChunk.FBORenderWorldMarkers$Marker");
                Map<String, Field> fields = new HashMap<>();
                for (String fieldName : new String[] { "texture1", "texture2",
                        "x1", "y1", "x2", "y2", "a" }) {
                    Field field = marker.getDeclaredField(fieldName);
                    // setAccessible lets configure read and write the nested Marker's declared
                    // fields regardless of their access modifiers.
                    field.setAccessible(true);
                    fields.put(fieldName, field);
                }
                // Map.copyOf returns an unmodifiable map.
                return Map.copyOf(fields);
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
    }

    /**
     * Target of the invokestatic that transformReviewed inserts; it resolves textures through
     * Texture.getSharedTexture.
     */
    public static void configure(Object marker, WorldMarkers.GridSquareMarker source) {
        configure(marker, source, Texture::getSharedTexture);
    }

    /**
     * The texture lookup is a parameter, so callers in this package can pass their own function.
     */
    static void configure(Object marker, WorldMarkers.GridSquareMarker source,
            Function<String, Texture> textures) {
        try {
            var fields = Fields.ALL;
            String name = source.getTextureName();
            // A null or other name matches neither group, so such markers only get the null-slot
            // filling below.
            boolean outline = "nox_garage_outline".equals(name)
                    || "nox_garage_outline_ew".equals(name);
            boolean center = "circle_only_highlight".equals(name)
                    || "circle_only_highlight_2".equals(name);
            if (outline || center) {
                // Outline names map to a file of the same name, while both center names share one
                // file; for example, nox_garage_outline_ew draws
                // media/textures/worldMap/nox_garage_outline_ew.png.
                String drawn = outline
                        ? "media/textures/worldMap/" + name + ".png"
                        : "media/textures/worldMap/circle_only_highlight.png";
                fields.get("texture1").set(marker, textures.apply(drawn));
                fields.get("texture2").set(marker, textures.apply(EMPTY));
                // Alpha comes from getAlpha when isDoAlpha is true, otherwise from getA.
                fields.get("a").setFloat(marker, source.isDoAlpha() ? source.getAlpha() : source.getA());
            }
            // Each null slot is filled with EMPTY. If the lookup still leaves it null, alpha
            // becomes 0 so the marker draws nothing.
            for (String slot : new String[] { "texture1", "texture2" }) {
                if (fields.get(slot).get(marker) == null) {
                    fields.get(slot).set(marker, textures.apply(EMPTY));
                }
                if (fields.get(slot).get(marker) == null) {
                    fields.get("a").setFloat(marker, 0f);
                }
            }
            // The rectangle is centred on the middle of the original square: 6.5 by 2.5 for _ew
            // names, 2.5 by 6.5 otherwise. For example, a non-ew marker at (10, 20) gives centre
            // (10.5, 20.5), x from 9.25 to 11.75 and y from 17.25 to 23.75.
            if (outline) {
                boolean ew = name.endsWith("_ew");
                float halfW = ew ? 3.25f : 1.25f;
                float halfH = ew ? 1.25f : 3.25f;
                float cx = source.getOriginalX() + 0.5f;
                float cy = source.getOriginalY() + 0.5f;
                fields.get("x1").setFloat(marker, cx - halfW);
                fields.get("x2").setFloat(marker, cx + halfW);
                fields.get("y1").setFloat(marker, cy - halfH);
                fields.get("y2").setFloat(marker, cy + halfH);
            }
        } catch (ReflectiveOperationException e) {
            // Reflective access failures surface as unchecked exceptions inside the patched render
            // call.
            throw new IllegalStateException("Pinned world marker layout changed", e);
        }
    }

    /**
     * Lowercase hex, matching SHA256 and the value kept in transformed.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
