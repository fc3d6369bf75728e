/*
 * Rewrites two engine script classes as they are first loaded, after checking that the engine jar,
 * each class's original bytes and five script text files match pinned sizes and SHA-256 digests.
 * install registers a one-shot transformer and forces both classes to load through the system
 * class loader. It then removes the transformer and checks that each class came from the same jar
 * and carries the marker field the rewrite appends. transform records failures instead of
 * throwing, so install can reject a partial or wrong result afterwards, and verifySource works
 * only once a code-source check has recorded the game directory.
 */
package cloud.brirazo.knox.world;

import cloud.brirazo.knox.engine.KnoxPzEngineIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.Opcode;
import java.lang.classfile.instruction.InvokeInstruction;
import java.lang.classfile.instruction.ReturnInstruction;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Load-time, pinned-byte corrections for two stock definition classes: the fluid
 * container load hook, and the craft recipe component's icon lookup and piano
 * definition registration. Each target class and stock script source is checked
 * against a pinned SHA-256 before anything is changed.
 */
public final class KnoxStockDefinitionTransformer implements ClassFileTransformer {
    /**
     * Internal slash-separated names, the form transform receives; replace('/', '.') turns them
     * into binary names for Class.forName and ClassDesc.of.
     */
    private static final String FLUID = "zombie/scripting/entity/components/fluids/FluidContainerScript";
    private static final String CRAFT = "zombie/scripting/entity/components/crafting/CraftRecipeComponentScript";
    /**
     * Load order used by install; its size, two, is also the number of rewritten classes install
     * requires.
     */
    private static final List<String> TARGETS = List.of(FLUID, CRAFT);
    /**
     * Name of the synthetic int field appended to each rewritten class, looked up reflectively by
     * install.
     */
    private static final String MARKER = "KNOX_STOCK_DEFINITION_INPUTS_B42_20";
    /**
     * Owner of the static hook methods that the inserted bytecode calls.
     */
    private static final ClassDesc HOOKS =
            ClassDesc.of("cloud.brirazo.knox.world.KnoxStockDefinitionInputs");
    private static final ClassDesc ENTITY = ClassDesc.of("zombie.scripting.entity.GameEntityScript");
    private static final ClassDesc COMPONENT = ClassDesc.of("zombie.scripting.entity.ComponentScript");
    private static final ClassDesc TYPE = ClassDesc.of("zombie.entity.ComponentType");
    private static final ClassDesc TEXTURE = ClassDesc.of("zombie.core.textures.Texture");
    /**
     * Pinned SHA-256 hex of each target's bytes as handed to the transformer, before any change;
     * bytes that hash differently are refused.
     */
    private static final Map<String, String> CLASSES = Map.of(
            FLUID, "d3a4191471515e9ec18f29e153559369d13dd448d02747370546f1af75ac5595",
            CRAFT, "aa63d944d55d20277de6d28b032367c4badf39161efc04bbae4a003306675258");
    /**
     * The size is compared first, so a file of the wrong length is rejected without being read.
     */
    private record Source(int size, String sha256) {}
    /**
     * Script files, relative to the game directory, that verifySource accepts; any other path is
     * refused even if it exists.
     */
    private static final Map<String, Source> SOURCES = Map.ofEntries(
            Map.entry("media/scripts/generated/items/normal.txt", new Source(402744,
                    "29f3bc3a17363f90dedae3b645893df6515e54ecd35383a008bee40fd652d590")),
            Map.entry("media/scripts/generated/entities/appliances/workstations/entity_fuelpump.txt", new Source(331,
                    "cea5875c3dc1572c1f1f75836d3d57935cdc4738b1f96128c6fb930b1a2c0a7b")),
            Map.entry("media/scripts/generated/entities/admin/entity_piano.txt", new Source(1225,
                    "2ec51fc794f27ccf2703277c3defb3fb29f6e3d074a9a3fcb3437cad220b201a")),
            Map.entry("media/scripts/entities/admin/entity_piano_xuiSkin.txt", new Source(170,
                    "55edfaa2454b06ab99a1b1752e5ce847572142d363bea5659591964ae81c9224")),
            Map.entry("media/scripts/xui/defaultskin/x_entity.txt", new Source(2269,
                    "f8de64f27ef35bef9b87c8cae6fabcd197e66de03e107e62b1504c84ac3adce1")));

    /**
     * First error caught in transform; compareAndSet drops later ones, and install reports this
     * one as the cause.
     */
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    /**
     * Internal class name mapped to the SHA-256 of the bytes actually returned; install needs one
     * entry per target and prints them.
     */
    private final Map<String, String> transformed = new HashMap<>();
    /**
     * Real path of the engine jar, set only after its full hash and every source check pass; later
     * code-source checks just compare against it.
     */
    private Path engineSource;
    /**
     * Game directory read by the static verifySource; null until verifyCodeSource has hashed the
     * jar.
     */
    private static volatile Path game;
    /**
     * Set only at the end of a fully successful install, so a second call fails and isInstalled
     * stays false after any failure.
     */
    private static volatile boolean installed;
    // Number of pinned source verifications performed; visible to tests.
    static long sourceVerifications;

    private KnoxStockDefinitionTransformer() {}

    public static void install(Instrumentation instrumentation) {
        if (installed) {
            throw new IllegalStateException("Stock definition inputs already installed");
        }
        // The transformer is added without retransform support, so it only sees classes defined
        // after registration; a target already loaded could never be rewritten.
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (CLASSES.containsKey(loaded.getName().replace('.', '/'))) {
                throw new IllegalStateException("Stock definition target loaded before registration: "
                        + loaded.getName());
            }
        }
        KnoxStockDefinitionTransformer instance = new KnoxStockDefinitionTransformer();
        instrumentation.addTransformer(instance, false);
        Class<?>[] classes = new Class<?>[TARGETS.size()];
        try {
            for (int i = 0; i < TARGETS.size(); i++) {
                // initialize is false, so defining the class runs the transformer without running
                // its static initializer.
                classes[i] = Class.forName(TARGETS.get(i).replace('/', '.'), false,
                        ClassLoader.getSystemClassLoader());
            }
        } catch (Throwable t) {
            throw new IllegalStateException("Stock definition targets could not be loaded", t);
        } finally {
            // Removed in finally so the transformer sees only these loads, even when loading
            // throws.
            instrumentation.removeTransformer(instance);
        }
        // transform swallows its errors and returns null, which defines the class unchanged, so
        // this check is what stops install; a target that never passed through the transformer
        // also leaves a missing entry here.
        if (instance.failure.get() != null || instance.transformed.size() != TARGETS.size()) {
            throw new IllegalStateException("Stock definition transform failed closed", instance.failure.get());
        }
        try {
            for (Class<?> loaded : classes) {
                // Rechecks the defined classes against the loader and jar that transform saw;
                // verifyCodeSource now only compares the jar path with the cached engineSource.
                if (loaded.getClassLoader() != ClassLoader.getSystemClassLoader()) {
                    throw new SecurityException("Unexpected loaded stock definition class loader");
                }
                instance.verifyCodeSource(loaded.getProtectionDomain());
                // The marker exists only in rewritten bytes, so finding it with exactly the flags
                // written by transformReviewed shows the loaded class is the corrected one.
                Field field = loaded.getDeclaredField(MARKER);
                // Requires exactly the flags written by the marker pass: public, static, final,
                // synthetic, int.
                if (field.getType() != int.class || !field.isSynthetic()
                        || !Modifier.isPublic(field.getModifiers()) || !Modifier.isStatic(field.getModifiers())
                        || !Modifier.isFinal(field.getModifiers())) {
                    throw new SecurityException("Loaded stock definition correction was not installed");
                }
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Loaded stock definition attestation failed", e);
        }
        installed = true;
        System.out.println("[KnoxStockDefinitionInputs] READY fluid="
                + instance.transformed.get(FLUID) + " craft=" + instance.transformed.get(CRAFT)
                + " stockSources=" + SOURCES.size());
    }

    public static boolean isInstalled() {
        return installed;
    }

    /**
     * Returns the real path of a pinned script file after checking that it lies under the game
     * directory, is a regular file and matches its pinned size and digest; I/O errors also become
     * SecurityException.
     */
    static Path verifySource(String relative) {
        Source expected = SOURCES.get(relative);
        if (game == null || expected == null) {
            throw new SecurityException("Unattested stock source: " + relative);
        }
        try {
            sourceVerifications++;
            // toRealPath resolves symbolic links and dot segments, so startsWith tests where the
            // file actually lives against game, which is derived from a real path.
            Path path = game.resolve(relative).toRealPath();
            if (!path.startsWith(game) || !Files.isRegularFile(path) || Files.size(path) != expected.size()) {
                throw new SecurityException("Pinned stock source changed: " + relative);
            }
            try (InputStream in = Files.newInputStream(path)) {
                // Reads one byte more than expected: entity_fuelpump.txt is pinned at 331 bytes,
                // so a file that grew after the size check yields 332 bytes and is rejected
                // instead of having only its prefix hashed.
                byte[] bytes = in.readNBytes(expected.size() + 1);
                if (bytes.length != expected.size() || !sha256(bytes).equals(expected.sha256())) {
                    throw new SecurityException("Pinned stock source changed: " + relative);
                }
            }
            return path;
        } catch (IOException e) {
            throw new SecurityException("Pinned stock source unavailable: " + relative, e);
        }
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String name, Class<?> redefined,
            ProtectionDomain domain, byte[] bytes) {
        // Returning null leaves every other class unchanged.
        if (!CLASSES.containsKey(name)) return null;
        try {
            // Only a first definition through the system class loader is accepted; a redefinition
            // passes a non-null class and is refused.
            if (loader != ClassLoader.getSystemClassLoader() || redefined != null) {
                throw new SecurityException("Unexpected stock definition loader or redefinition");
            }
            // Runs before the rewrite so the jar and all pinned sources are checked before any
            // class bytes are changed.
            verifyCodeSource(domain);
            byte[] result = transformReviewed(name, bytes);
            transformed.put(name, sha256(result));
            return result;
        } catch (Throwable t) {
            failure.compareAndSet(null, t);
            return null;
        }
    }

    /**
     * Requires a local regular file whose name matches projectzomboid.jar ignoring case. The first
     * call also hashes the whole jar against KnoxPzEngineIdentity, records the game directory and
     * checks every pinned source; later calls only require the same real path.
     */
    private void verifyCodeSource(ProtectionDomain domain) throws IOException {
        if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null) {
            throw new SecurityException("Stock definition has no trusted code source");
        }
        Path path;
        try {
            URI uri = domain.getCodeSource().getLocation().toURI();
            if (!"file".equalsIgnoreCase(uri.getScheme())) {
                throw new SecurityException("Stock definition code source is not a local file");
            }
            path = Path.of(uri).toRealPath();
        } catch (URISyntaxException e) {
            throw new SecurityException("Stock definition code source is invalid", e);
        }
        if (!Files.isRegularFile(path) || !"projectzomboid.jar".equalsIgnoreCase(path.getFileName().toString())) {
            throw new SecurityException("Stock definition code source is not projectzomboid.jar");
        }
        if (engineSource != null) {
            if (!engineSource.equals(path)) {
                throw new SecurityException("Stock definition engine source changed");
            }
            return;
        }
        // First sighting of the engine jar: hash it in full against the pinned identity.
        try (InputStream in = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            if (!HexFormat.of().formatHex(digest.digest()).equals(KnoxPzEngineIdentity.pzJarSha256())) {
                throw new SecurityException("Stock definition engine SHA-256 changed");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
        // The game directory is the jar's folder, or its parent when that folder is named java;
        // for /g/java/projectzomboid.jar, game becomes /g.
        Path raw = path.getParent();
        if ("java".equals(raw.getFileName().toString())) raw = raw.getParent();
        game = raw;
        // game must be set before this loop because verifySource resolves against it; engineSource
        // is assigned after it, so a failed source leaves engineSource null and the next call
        // repeats the full check.
        for (String relative : SOURCES.keySet()) verifySource(relative);
        engineSource = path;
    }

    /**
     * Checks the original bytes against the pinned digest, applies this class's edits in separate
     * parse-and-transform passes, then appends the marker field. landmarks counts how often each
     * anchor matched; a count other than expected, or any verifier error, throws SecurityException
     * instead of returning bytes.
     */
    static byte[] transformReviewed(String name, byte[] bytes) {
        if (!sha256(bytes).equals(CLASSES.get(name))) {
            throw new SecurityException("Pinned stock class changed: " + name);
        }
        ClassFile classFile = ClassFile.of();
        // Slot 0 counts icon returns for CRAFT or the load entry hook for FLUID, slot 1 replaced
        // getComponentScriptFor calls, slot 2 piano hooks.
        int[] landmarks = new int[3];
        ClassTransform craftCorrection = ClassTransform.transformingMethodBodies(
                model -> model.methodName().equalsString("getIconTexture")
                        && model.methodType().equalsString("()Lzombie/core/textures/Texture;"),
                (code, element) -> {
                    // Before each reference return in getIconTexture, the Texture already on the
                    // stack and this go to finalIcon, and the original ARETURN returns its result.
                    if (element instanceof ReturnInstruction instruction
                            && instruction.opcode() == Opcode.ARETURN) {
                        landmarks[0]++;
                        code.aload(0).invokestatic(HOOKS, "finalIcon",
                                MethodTypeDesc.of(TEXTURE, TEXTURE,
                                        ClassDesc.of(CRAFT.replace('/', '.'))));
                        code.with(element);
                    } else if (element instanceof InvokeInstruction invoke
                            && invoke.owner().asSymbol().equals(ENTITY)
                            && invoke.name().equalsString("getComponentScriptFor")
                            && invoke.type().equalsString(
                                    "(Lzombie/entity/ComponentType;)Lzombie/scripting/entity/ComponentScript;")) {
                        // The virtual call is dropped for a static call that takes the same
                        // receiver and argument already on the stack and returns a
                        // ComponentScript, so the stack after it is unchanged.
                        landmarks[1]++;
                        code.invokestatic(HOOKS, "iconComponent",
                                MethodTypeDesc.of(COMPONENT, ENTITY, TYPE));
                    } else {
                        code.with(element);
                    }
                });
        // FLUID gets only the load entry hook; CRAFT gets the icon edits here and the piano hook
        // in a second pass.
        ClassTransform transform = name.equals(FLUID)
                ? ClassTransform.transformingMethodBodies(
                model -> model.methodName().equalsString("load")
                        && model.methodType().equalsString(
                                "(Lzombie/scripting/ScriptParser$Block;)V"),
                new CodeTransform() {
                    @Override
                    public void atStart(CodeBuilder code) {
                        // atStart runs once per matching method body, so one
                        // load(ScriptParser$Block) yields a count of one; the hook gets this and
                        // the block before any original instruction runs.
                        landmarks[0]++;
                        code.aload(0).aload(1)
                                .invokestatic(HOOKS, "correctFluidInput",
                                        MethodTypeDesc.of(ClassDesc.ofDescriptor("V"),
                                                ClassDesc.of(FLUID.replace('/', '.')),
                                                ClassDesc.of("zombie.scripting.ScriptParser$Block")));
                    }

                    @Override
                    public void accept(CodeBuilder code, CodeElement element) {
                        // Original instructions pass through unchanged.
                        code.with(element);
                    }
                })
                : craftCorrection;
        byte[] transformedBytes = classFile.transformClass(classFile.parse(bytes), transform);
        if (name.equals(CRAFT)) {
            // Inserts registerPianoDefinition(this) before every plain return in load, after the
            // method's own work; the check below needs exactly one such return.
            ClassTransform pianoDefinition = ClassTransform.transformingMethodBodies(
                    model -> model.methodName().equalsString("load")
                            && model.methodType().equalsString(
                                    "(Lzombie/scripting/ScriptParser$Block;)V"),
                    (code, element) -> {
                        if (element instanceof ReturnInstruction instruction
                                && instruction.opcode() == Opcode.RETURN) {
                            landmarks[2]++;
                            code.aload(0).invokestatic(HOOKS, "registerPianoDefinition",
                                    MethodTypeDesc.of(ClassDesc.ofDescriptor("V"),
                                            ClassDesc.of(CRAFT.replace('/', '.'))));
                        }
                        code.with(element);
                    });
            transformedBytes = classFile.transformClass(classFile.parse(transformedBytes), pianoDefinition);
        }
        // Final pass appends the marker as a field with no constant value, carrying only the flags
        // install checks.
        transformedBytes = classFile.transformClass(classFile.parse(transformedBytes),
                ClassTransform.endHandler(builder -> builder.withField(MARKER,
                        ClassDesc.ofDescriptor("I"), AccessFlag.PUBLIC.mask() | AccessFlag.STATIC.mask()
                                | AccessFlag.FINAL.mask() | AccessFlag.SYNTHETIC.mask())));
        // FLUID expects no icon calls and no piano hook; CRAFT expects two replaced
        // getComponentScriptFor calls and one piano hook. Slot 0 must be one for both: the single
        // fluid entry hook or the single icon return.
        int expected = name.equals(FLUID) ? 0 : 2;
        int expectedInserts = name.equals(FLUID) ? 0 : 1;
        // Every anchor must have been hit the expected number of times and the result must verify.
        if (landmarks[0] != 1 || landmarks[1] != expected || landmarks[2] != expectedInserts
                || !classFile.verify(transformedBytes).isEmpty()) {
            throw new SecurityException("Unexpected stock definition transform shape: " + name);
        }
        return transformedBytes;
    }

    /**
     * Lowercase hex, the same form as the pinned strings, so equals compares them directly.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
