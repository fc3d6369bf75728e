/*
 * Rewrites the class named by TARGET at its first load so that a fixed set of its methods return
 * early whenever KnoxSourceHandoffFreeze.held returns true for the character, and so that one
 * addHole overload returns false for IsoAnimal instances. register adds the transformer before
 * that class is loaded. The JVM then calls transform, which checks the jar and the class bytes
 * against pinned SHA-256 digests, rewrites the class and verifies the result. finishInstallation
 * forces the load, removes the transformer and checks a marker field before setting the installed
 * flag. A failure inside transform is stored in failure and reported by finishInstallation, not
 * thrown into the class loader.
 */
package cloud.brirazo.knox.world;

import cloud.brirazo.knox.engine.KnoxPzEngineIdentity;

import java.io.InputStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.Instruction;
import java.lang.classfile.Label;
import java.lang.classfile.MethodModel;
import java.lang.classfile.MethodTransform;
import java.lang.classfile.Opcode;
import java.lang.classfile.attribute.CodeAttribute;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.AccessFlag;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class KnoxAnimalHoleGuardTransformer implements ClassFileTransformer {
    static final String TARGET = "zombie.characters.IsoGameCharacter";
    static final String INTERNAL = "zombie/characters/IsoGameCharacter";
    /**
     * Pinned digest of the unmodified class bytes. transformReviewed refuses any other input, so
     * the fixed byte offsets used below only ever apply to this exact class.
     */
    static final String PIN = "1ccabc492ba130f51486bf38a8400334545852253bbac9c46fff71242ab672f6";
    /**
     * Expected digest of the whole jar that holds the target. verifySource compares against it
     * during both transform and finishInstallation.
     */
    static final String ENGINE = KnoxPzEngineIdentity.pzJarSha256();
    /**
     * Name of the synthetic int field added in the second pass. Finding it on the loaded class
     * shows that the rewritten bytes are the ones that were defined.
     */
    static final String MARKER = "KNOX_ANIMAL_HOLE_GUARD_B42_20";
    /**
     * Descriptor that selects the single addHole overload which gets the animal check.
     */
    private static final String METHOD = "(Lzombie/characterTextures/BloodBodyPartType;Z)Z";
    /**
     * Matching is by name alone, so every overload with one of these names gets the guard
     * prologue, and verifyRetained checks each of them.
     */
    private static final Set<String> SOURCE_METHODS = Set.of("Hit", "Kill", "die", "dieNetwork", "setHealth",
            "applyDamageFromVehicleHit", "addBlood", "addDirt");
    private static final ClassDesc ANIMAL = ClassDesc.of("zombie.characters.animals.IsoAnimal");
    /**
     * The resolver parses class files through the system loader, so the library can compute stack
     * maps for rewritten code that refers to game classes.
     */
    private static final ClassFile CLASS_FILE = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
            ClassHierarchyResolver.ofResourceParsing(ClassLoader.getSystemClassLoader())));
    /**
     * Read and written only inside the synchronized register, which allows one registration per
     * JVM.
     */
    private static boolean registered;
    private static volatile boolean installed;
    /**
     * Keeps only the first error thrown inside transform, because compareAndSet ignores later
     * errors.
     */
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    /**
     * Set once transform has produced bytes. It also stops a second transformation, and
     * finishInstallation treats null as the class having loaded unmodified.
     */
    private volatile String transformedSha256;

    private KnoxAnimalHoleGuardTransformer() {
    }

    /**
     * A transformer added without retransformation support only sees classes defined after it is
     * added, so registration is refused if the target is already loaded or if this method is
     * called a second time.
     */
    public static synchronized KnoxAnimalHoleGuardTransformer register(Instrumentation instrumentation) {
        if (registered) throw new IllegalStateException("Animal hole guard already registered");
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (TARGET.equals(loaded.getName())) {
                throw new IllegalStateException("IsoGameCharacter loaded before animal hole guard registration");
            }
        }
        KnoxAnimalHoleGuardTransformer transformer = new KnoxAnimalHoleGuardTransformer();
        instrumentation.addTransformer(transformer, false);
        registered = true;
        return transformer;
    }

    public void finishInstallation(Instrumentation instrumentation) {
        Class<?> loaded;
        try {
            // Loading without initializing is enough to trigger transform. The finally block
            // removes the transformer even when loading fails, so no later definition is ever
            // rewritten.
            loaded = Class.forName(TARGET, false, ClassLoader.getSystemClassLoader());
        } catch (Throwable error) {
            throw new IllegalStateException("Animal hole guard target could not load", error);
        } finally {
            instrumentation.removeTransformer(this);
        }
        // When transform failed it returned null, so the class loaded with its unmodified bytes
        // and installation must not go ahead.
        if (failure.get() != null || transformedSha256 == null) {
            throw new IllegalStateException("Animal hole guard transform failed closed", failure.get());
        }
        try {
            verifySource(loaded.getProtectionDomain());
            // The marker must be a synthetic int field that is public, final and static, and the
            // class must come from the system loader. Any other result means the loaded class is
            // not the one transform produced.
            Field marker = loaded.getDeclaredField(MARKER);
            int required = Modifier.PUBLIC | Modifier.FINAL | Modifier.STATIC;
            if (loaded.getClassLoader() != ClassLoader.getSystemClassLoader() || marker.getType() != int.class
                    || !marker.isSynthetic() || (marker.getModifiers() & required) != required) {
                throw new SecurityException("Animal hole guard loaded marker changed");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Animal hole guard loaded attestation failed", e);
        }
        installed = true;
        System.out.println("[KnoxAnimalHoleGuard] READY original=" + PIN + " transformed=" + transformedSha256);
    }

    public static boolean isInstalled() {
        return installed;
    }

    /**
     * Returning null leaves the bytes unchanged. This happens for every other class, and after any
     * failure here once the error has been recorded.
     */
    @Override
    public byte[] transform(Module module, ClassLoader loader, String name, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        if (!INTERNAL.equals(name)) return null;
        try {
            // Only a first definition by the system loader is accepted. redefined is non-null on a
            // redefinition, and a digest that is already set means this class was transformed once
            // before.
            if (loader != ClassLoader.getSystemClassLoader() || redefined != null || transformedSha256 != null) {
                throw new SecurityException("Animal hole guard requires native system first load");
            }
            verifySource(domain);
            byte[] transformed = transformReviewed(bytes);
            transformedSha256 = sha256(transformed);
            return transformed;
        } catch (Throwable error) {
            failure.compareAndSet(null, error);
            return null;
        }
    }

    /**
     * Requires a local file code source whose real path is a regular file with the expected jar
     * name, compared ignoring case. The whole file is then hashed in 64 KiB chunks and must match
     * ENGINE.
     */
    static void verifySource(ProtectionDomain domain) throws Exception {
        if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null) {
            throw new SecurityException("Animal hole guard target has no code source");
        }
        URI uri = domain.getCodeSource().getLocation().toURI();
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            throw new SecurityException("Animal hole guard source is not local");
        }
        // toRealPath resolves symbolic links, so the name check and the digest both apply to the
        // file that is actually read.
        Path source = Path.of(uri).toRealPath();
        if (!Files.isRegularFile(source) || !source.getFileName().toString().equalsIgnoreCase("projectzomboid.jar")) {
            throw new SecurityException("Animal hole guard code source is not projectzomboid.jar");
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(source)) {
            byte[] bytes = new byte[1 << 16];
            for (int read; (read = in.read(bytes)) != -1;) {
                if (read > 0) sha.update(bytes, 0, read);
            }
        }
        if (!HexFormat.of().formatHex(sha.digest()).equals(ENGINE)) {
            throw new SecurityException("Animal hole guard engine SHA-256 changed");
        }
    }

    /**
     * Works in two passes. The first rewrites the selected methods and the second appends the
     * marker field. Library verification and verifyRetained then check the output, and any
     * mismatch throws, so transform records the error and returns null.
     */
    static byte[] transformReviewed(byte[] bytes) throws Exception {
        if (!sha256(bytes).equals(PIN)) throw new SecurityException("Pinned IsoGameCharacter class changed");
        // A one-element array lets the lambda count insertions. Exactly one addHole insertion is
        // required further down.
        int[] added = {0};
        byte[] guarded = CLASS_FILE.transformClass(CLASS_FILE.parse(bytes), (builder, element) -> {
            if (!(element instanceof MethodModel method)) {
                builder.with(element);
                return;
            }
            // The chosen addHole overload gets both the guard prologue and the animal check. The
            // methods in SOURCE_METHODS get only the prologue.
            boolean addHole = method.methodName().equalsString("addHole") && method.methodType().equalsString(METHOD);
            if (!addHole && !SOURCE_METHODS.contains(method.methodName().stringValue())) {
                builder.with(element);
                return;
            }
            String descriptor = method.methodType().stringValue();
            builder.transformMethod(method, MethodTransform.transformingCode(new CodeTransform() {
                // Counts the bytes of original instructions only. Code emitted in atStart never
                // passes through accept, so offset 27 is a position in the original method.
                int offset;

                @Override
                public void atStart(CodeBuilder code) {
                    // Loads this and calls held. On true the method returns at once: nothing for
                    // void, 0 for float, false for boolean, and null for any other descriptor.
                    code.aload(0)
                            .invokestatic(ClassDesc.of("cloud.brirazo.knox.runtime.KnoxSourceHandoffFreeze"),
                                    "held", MethodTypeDesc.ofDescriptor("(Lzombie/characters/IsoGameCharacter;)Z"))
                            .ifThen(rejected -> {
                                if (descriptor.endsWith(")V")) {
                                    rejected.return_();
                                } else if (descriptor.endsWith(")F")) {
                                    rejected.fconst_0().freturn();
                                } else if (descriptor.endsWith(")Z")) {
                                    rejected.iconst_0().ireturn();
                                } else {
                                    rejected.aconst_null().areturn();
                                }
                            });
                    if (!addHole) {
                        // Pad the guard prologue to a fixed 12 bytes
                        int end = descriptor.endsWith(")V") ? 8 : 9;
                        for (int i = end; i < 12; i++) code.nop();
                    }
                }

                @Override
                public void accept(CodeBuilder code, CodeElement element) {
                    if (element instanceof Instruction instruction) {
                        // The original instruction at byte 27 must be aload_0, otherwise the
                        // transform aborts. The inserted code returns false for an IsoAnimal and
                        // falls through to the original instruction for anything else.
                        if (addHole && offset == 27) {
                            if (instruction.opcode() != Opcode.ALOAD_0) {
                                throw new AssertionError("Visual boundary changed");
                            }
                            Label skip = code.newLabel();
                            code.aload(0).instanceOf(ANIMAL).ifeq(skip).iconst_0().ireturn().labelBinding(skip);
                            added[0]++;
                        }
                        // Labels and other non-instruction elements take up no bytes, so they do
                        // not advance offset.
                        offset += instruction.sizeInBytes();
                    }
                    code.with(element);
                }
            }));
        });
        // Re-parses the output of the first pass and appends the marker field in its own pass at
        // the end of the class.
        byte[] transformed = CLASS_FILE.transformClass(CLASS_FILE.parse(guarded), ClassTransform.endHandler(classBuilder ->
                classBuilder.withField(MARKER, ConstantDescs.CD_int,
                        AccessFlag.PUBLIC.mask() | AccessFlag.FINAL.mask()
                                | AccessFlag.STATIC.mask() | AccessFlag.SYNTHETIC.mask())));
        if (added[0] != 1 || !CLASS_FILE.verify(transformed).isEmpty()) {
            throw new AssertionError("Animal hole guard verification failed");
        }
        verifyRetained(bytes, transformed);
        return transformed;
    }

    /**
     * Methods are compared in pairs by position, so the rewrite must keep their count, names,
     * descriptors and order. Methods without code are skipped.
     */
    static void verifyRetained(byte[] original, byte[] transformed) {
        List<MethodModel> originalMethods = CLASS_FILE.parse(original).methods();
        List<MethodModel> transformedMethods = CLASS_FILE.parse(transformed).methods();
        if (originalMethods.size() != transformedMethods.size()) throw new AssertionError("Native method count changed");
        for (int i = 0; i < originalMethods.size(); i++) {
            MethodModel before = originalMethods.get(i);
            MethodModel after = transformedMethods.get(i);
            if (!before.methodName().equalsString(after.methodName().stringValue())
                    || !before.methodType().equalsString(after.methodType().stringValue())) {
                throw new AssertionError("Native method order changed");
            }
            if (before.code().isEmpty()) continue;
            byte[] oldCode = ((CodeAttribute) before.code().orElseThrow()).codeArray();
            byte[] newCode = ((CodeAttribute) after.code().orElseThrow()).codeArray();
            boolean hole = before.methodName().equalsString("addHole") && before.methodType().equalsString(METHOD);
            if (hole) {
                // Expect the source guard prologue, the original head, the animal check, then the original tail
                if (oldCode.length != 93 || newCode.length != 111 || newCode[0] != 42
                        || (newCode[1] & 0xff) != 184 || (newCode[4] & 0xff) != 153
                        || newCode[5] != 0 || newCode[6] != 5 || newCode[7] != 3
                        || (newCode[8] & 0xff) != 172
                        || !Arrays.equals(oldCode, 0, 27, newCode, 9, 36)
                        || !Arrays.equals(oldCode, 27, oldCode.length, newCode, 45, newCode.length)
                        || newCode[36] != 42 || (newCode[37] & 0xff) != 193
                        || (newCode[40] & 0xff) != 153 || newCode[41] != 0
                        || newCode[42] != 5 || newCode[43] != 3
                        || (newCode[44] & 0xff) != 172) {
                    throw new AssertionError("Original addHole instructions were not retained");
                }
            } else if (SOURCE_METHODS.contains(before.methodName().stringValue())) {
                // The void refusal path is a bare return, one byte shorter than the others, so the
                // expected value at byte 6 is 4 instead of 5. The original code must follow
                // unchanged from byte 12.
                int refusal = before.methodType().stringValue().endsWith(")V") ? 4 : 5;
                if (newCode.length != oldCode.length + 12 || newCode[0] != 42
                        || (newCode[1] & 0xff) != 184 || (newCode[4] & 0xff) != 153
                        || newCode[5] != 0 || newCode[6] != refusal
                        || !Arrays.equals(oldCode, 0, oldCode.length, newCode, 12, newCode.length)) {
                    throw new AssertionError("Source guard did not retain native method: "
                            + before.methodName());
                }
            } else if (!Arrays.equals(oldCode, newCode)) {
                throw new AssertionError("Unrelated native method changed");
            }
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Produces lowercase hex, the same format as PIN and ENGINE, so the string comparisons
        // match.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
