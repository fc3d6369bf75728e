/*
 * Installs a one-shot class-file transformer that rewrites INetworkPacket so that sendToConnection
 * records the writer's buffer position right after write and passes the send to
 * KnoxObjectPacketOrdering.send instead of calling PacketType.send directly. register must run
 * before the target class loads. On the first load, transform checks the loader, the jar digest
 * and the class digest, rewrites the bytes, and stores either the new digest or the first error.
 * finishInstallation forces that load, detaches the transformer, and sets installed only when the
 * transform succeeded and the loaded class carries the synthetic marker field.
 * KnoxObjectPacketOrdering reuses verifySource, sha256 and attestLoaded.
 */
package cloud.brirazo.knox.runtime;

import cloud.brirazo.knox.engine.KnoxPzEngineIdentity;

import java.io.InputStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.MethodModel;
import java.lang.classfile.Opcode;
import java.lang.classfile.TypeKind;
import java.lang.classfile.attribute.CodeAttribute;
import java.lang.classfile.instruction.InvokeInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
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
import java.util.concurrent.atomic.AtomicReference;

/**
 * Rewrites {@code INetworkPacket.sendToConnection} so the writer position is recorded after
 * {@code write} and the {@code PacketType.send} call is routed through
 * {@link KnoxObjectPacketOrdering}. Only the pinned class bytes from the pinned engine jar are
 * accepted; any other shape fails closed.
 */
public final class KnoxObjectChangeSendTransformer implements ClassFileTransformer {
    /**
     * Binary (dotted) name, used with getName and Class.forName; INTERNAL is the slash form that
     * transform receives and that the constant pool uses.
     */
    static final String TARGET = "zombie.network.packets.INetworkPacket";
    private static final String INTERNAL = "zombie/network/packets/INetworkPacket";
    /**
     * Lowercase hex SHA-256 that the incoming class bytes must equal before any rewrite is
     * attempted.
     */
    private static final String PIN =
            "379d43baf329ab04ee27c390b72f19906007a0f296c6932028966e9f8cd00a71";
    /**
     * Computed once at class initialization; verifySource compares the jar's hex digest against
     * it.
     */
    private static final String ENGINE = KnoxPzEngineIdentity.pzJarSha256();
    /**
     * Name of the synthetic int field appended by the rewrite; attestLoaded looks for it to prove
     * that the loaded class is the rewritten one.
     */
    private static final String MARKER = "KNOX_OBJECT_CHANGE_SEND_B42_20";
    /**
     * Descriptor that selects the sendToConnection overload, both for the rewrite and for skipping
     * it in the after-check.
     */
    private static final String METHOD =
            "(Lzombie/network/PacketTypes$PacketType;Lzombie/network/IConnection;)V";
    private static final ClassDesc POLICY =
            ClassDesc.of("cloud.brirazo.knox.runtime.KnoxObjectPacketOrdering");

    /**
     * Read and written only inside the synchronized register. installed is volatile because
     * isInstalled may read it from other threads.
     */
    private static boolean registered;
    private static volatile boolean installed;

    /**
     * Keeps only the first error raised inside transform, so finishInstallation can report it
     * after the class has loaded unmodified.
     */
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    /**
     * Non-null once a transform has succeeded; transform also uses it to reject a second attempt.
     */
    private volatile String transformedSha256;

    private KnoxObjectChangeSendTransformer() {}

    /**
     * Allowed only once, and only while the target is still unloaded, because the transformer is
     * added with canRetransform false and would never see a class that is already loaded.
     */
    public static synchronized KnoxObjectChangeSendTransformer register(Instrumentation instrumentation) {
        if (registered) {
            throw new IllegalStateException("Object change send already registered");
        }
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (TARGET.equals(loaded.getName())) {
                throw new IllegalStateException("INetworkPacket loaded before object change send registration");
            }
        }
        KnoxObjectChangeSendTransformer transformer = new KnoxObjectChangeSendTransformer();
        instrumentation.addTransformer(transformer, false);
        registered = true;
        return transformer;
    }

    /**
     * Class.forName with initialize false triggers loading, and so transform, without running
     * static initializers. The finally block detaches the transformer even when loading throws.
     */
    public void finishInstallation(Instrumentation instrumentation) {
        Class<?> loaded;
        try {
            loaded = Class.forName(TARGET, false, ClassLoader.getSystemClassLoader());
        } catch (Throwable error) {
            throw new IllegalStateException("Object change send target could not load", error);
        } finally {
            instrumentation.removeTransformer(this);
        }
        // A null digest also covers the case where transform never matched, for example when
        // another loader defined the class.
        if (failure.get() != null || transformedSha256 == null) {
            throw new IllegalStateException("Object change send transform failed closed",
                    failure.get());
        }
        attestLoaded(loaded, MARKER);
        installed = true;
        System.out.println("[KnoxObjectChangeSend] READY original=" + PIN
                + " transformed=" + transformedSha256);
    }

    public static boolean isInstalled() {
        return installed;
    }

    @Override
    public byte[] transform(
            Module module,
            ClassLoader loader,
            String name,
            Class<?> existing,
            ProtectionDomain domain,
            byte[] original) {
        // Returning null leaves every other class untouched.
        if (!INTERNAL.equals(name)) return null;
        try {
            // Rejects other loaders, redefinition or retransformation (existing is non-null), and
            // any load after a digest has already been recorded.
            if (loader != ClassLoader.getSystemClassLoader()
                    || existing != null || transformedSha256 != null) {
                throw new SecurityException("Object change send requires native system first load");
            }
            verifySource(domain);
            byte[] transformed = transformReviewed(original, loader);
            transformedSha256 = sha256(transformed);
            return transformed;
        } catch (Throwable error) {
            // The catch returns null, so the class loads unmodified; finishInstallation then fails
            // because failure is set.
            failure.compareAndSet(null, error);
            return null;
        }
    }

    /**
     * Rechecks the loaded class's jar, and requires the marker to be a public static final
     * synthetic int on a class from the system loader. A missing field (NoSuchFieldException) and
     * a mismatch both surface as IllegalStateException.
     */
    static void attestLoaded(Class<?> loaded, String marker) {
        try {
            verifySource(loaded.getProtectionDomain());
            Field field = loaded.getDeclaredField(marker);
            int publicStaticFinal = Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;
            if (loaded.getClassLoader() != ClassLoader.getSystemClassLoader()
                    || field.getType() != int.class
                    || !field.isSynthetic()
                    || (field.getModifiers() & publicStaticFinal) != publicStaticFinal) {
                throw new SecurityException("Object ordering loaded marker changed");
            }
        } catch (Exception error) {
            throw new IllegalStateException("Object ordering loaded attestation failed", error);
        }
    }

    /**
     * Accepts only a file: code source whose real path, with symlinks resolved, is a regular file
     * with the expected jar name in any case. It then streams the file through SHA-256 in 64 KiB
     * chunks.
     */
    static void verifySource(ProtectionDomain domain) throws Exception {
        if (domain == null || domain.getCodeSource() == null
                || domain.getCodeSource().getLocation() == null) {
            throw new SecurityException("Object ordering target has no code source");
        }
        URI uri = domain.getCodeSource().getLocation().toURI();
        if (!"file".equalsIgnoreCase(uri.getScheme())) {
            throw new SecurityException("Object ordering source is not local");
        }
        Path path = Path.of(uri).toRealPath();
        if (!Files.isRegularFile(path)
                || !path.getFileName().toString().equalsIgnoreCase("projectzomboid.jar")) {
            throw new SecurityException("Object ordering code source is not projectzomboid.jar");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (InputStream input = Files.newInputStream(path)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (read > 0) digest.update(buffer, 0, read);
            }
        }
        // HexFormat.of() produces lowercase hex, so ENGINE must also be lowercase for equals to
        // succeed.
        String actual = HexFormat.of().formatHex(digest.digest());
        if (!actual.equals(ENGINE)) {
            throw new SecurityException("Object ordering engine SHA-256 changed");
        }
    }

    static String sha256(byte[] value) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * Pins the input digest and rewrites only the METHOD overload of sendToConnection. A second
     * pass adds the marker. The result is rejected unless exactly one write capture and one send
     * reroute occurred, the verifier reports no errors, and every other method's bytecode is
     * byte-identical.
     */
    static byte[] transformReviewed(byte[] original, ClassLoader loader) throws Exception {
        if (!sha256(original).equals(PIN)) {
            throw new SecurityException("Pinned INetworkPacket class changed");
        }
        // The resolver reads superclass data from the loader's .class resources, so stack maps can
        // be generated without loading game classes.
        ClassFile classes = ClassFile.of(
                ClassFile.ClassHierarchyResolverOption.of(
                        ClassHierarchyResolver.ofResourceParsing(loader)));
        // An array because lambda captures must be effectively final. Index 0 counts send reroutes
        // and index 1 counts write captures.
        int[] changes = new int[] {0, 0};
        ClassTransform transform = ClassTransform.transformingMethodBodies(
                m -> m.methodName().equalsString("sendToConnection")
                        && m.methodType().equalsString(METHOD),
                CodeTransform.ofStateful(() -> new CodeTransform() {
                    // ofStateful supplies a fresh transform per method body, so each rewritten
                    // body gets its own slot.
                    private int writtenEnd;

                    @Override public void atStart(CodeBuilder builder) {
                        // allocateLocal returns a slot above the method's existing locals, so no
                        // original local is overwritten.
                        writtenEnd = builder.allocateLocal(TypeKind.INT);
                    }

                    @Override public void accept(CodeBuilder builder, CodeElement element) {
                        if (element instanceof InvokeInstruction invoke
                                && invoke.opcode() == Opcode.INVOKEINTERFACE
                                && invoke.owner().asInternalName().equals(INTERNAL)
                                && invoke.name().equalsString("write")
                                && invoke.type().equalsString("(Lzombie/core/network/ByteBufferWriter;)V")) {
                            // Emits the write call first, then loads local 3, which must hold the
                            // ByteBufferWriter or the later verify fails. It stores bb.position()
                            // into writtenEnd; for example, a write that leaves position 12 stores
                            // 12.
                            builder.with(element)
                                    .aload(3)
                                    .getfield(ClassDesc.of("zombie.core.network.ByteBufferWriter"),
                                            "bb", ClassDesc.of("java.nio.ByteBuffer"))
                                    .invokevirtual(ClassDesc.of("java.nio.ByteBuffer"), "position",
                                            MethodTypeDesc.of(ConstantDescs.CD_int))
                                    .istore(writtenEnd);
                            changes[1]++;
                            // Returning here keeps the write call from being emitted a second
                            // time.
                            return;
                        }
                        if (!(element instanceof InvokeInstruction send)
                                || send.opcode() != Opcode.INVOKEVIRTUAL
                                || !send.owner().asInternalName()
                                .equals("zombie/network/PacketTypes$PacketType")
                                || !send.name().equalsString("send")
                                || !send.type().equalsString("(Lzombie/network/IConnection;)V")) {
                            builder.with(element);
                            return;
                        }
                        // This replaces the invokevirtual. The PacketType receiver and the
                        // IConnection are already on the stack, so pushing the writer and
                        // writtenEnd matches send(PacketType, IConnection, ByteBufferWriter, int).
                        // The native send instruction is dropped.
                        builder.aload(3)
                                .iload(writtenEnd)
                                .invokestatic(POLICY, "send", MethodTypeDesc.of(ConstantDescs.CD_void,
                                        ClassDesc.of("zombie.network.PacketTypes$PacketType"),
                                        ClassDesc.of("zombie.network.IConnection"),
                                        ClassDesc.of("zombie.core.network.ByteBufferWriter"),
                                        ConstantDescs.CD_int));
                        changes[0]++;
                    }
                }));
        // Only the presence, type and flags of this field are checked later.
        ClassTransform marker = ClassTransform.endHandler(builder ->
                builder.withField(MARKER, ConstantDescs.CD_int,
                        ClassFile.ACC_PUBLIC | ClassFile.ACC_STATIC | ClassFile.ACC_FINAL | ClassFile.ACC_SYNTHETIC));
        byte[] transformed = classes.transformClass(classes.parse(original), transform);
        transformed = classes.transformClass(classes.parse(transformed), marker);
        // Both counts must be exactly 1: a missing method or a second write or send call is
        // rejected, as is any verifier error.
        if (changes[0] != 1 || changes[1] != 1 || !classes.verify(transformed).isEmpty()) {
            throw new IllegalStateException("Native object send boundary changed");
        }
        // Methods are compared by index, which relies on the transforms keeping method order.
        List<MethodModel> before = classes.parse(original).methods();
        List<MethodModel> after = classes.parse(transformed).methods();
        if (before.size() != after.size()) {
            throw new AssertionError("Native packet method count changed");
        }
        for (int i = 0; i < before.size(); i++) {
            MethodModel left = before.get(i);
            // Abstract and native methods have no code and are skipped.
            if (left.code().isEmpty()) continue;
            boolean target = left.methodName().equalsString("sendToConnection")
                    && left.methodType().equalsString(METHOD);
            if (!target) {
                // Raw bytecode arrays are compared, so any re-emitted difference outside
                // sendToConnection is rejected.
                byte[] leftCode = ((CodeAttribute) left.code().orElseThrow()).codeArray();
                byte[] rightCode = ((CodeAttribute) after.get(i).code().orElseThrow()).codeArray();
                if (!Arrays.equals(leftCode, rightCode)) {
                    throw new AssertionError("Unrelated native packet method changed");
                }
            }
        }
        return transformed;
    }
}
