/*
 * Installs a one-shot class-file transformer that rewrites
 * PacketTypes$PacketType.send(IConnection) so its reads of packetReliability and orderingChannel
 * go through the static reliability and channel hooks in this class. Registration, first-load
 * checks, digest pins, the marker field and finishInstallation follow the same pattern as
 * KnoxObjectChangeSendTransformer, whose verifySource, sha256 and attestLoaded are reused. At
 * runtime, send stores a per-thread SendScope holding the ObjectChange kind byte parsed from the
 * writer. The rewritten PacketType.send claims that scope once on entry through claimSend, and
 * channel reads it to choose the channel. status moves from WAITING to READY or FAILED.
 */
package cloud.brirazo.knox.runtime;

import java.io.InputStream;
import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.Opcode;
import java.lang.classfile.TypeKind;
import java.lang.classfile.instruction.FieldInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicReference;

import zombie.core.network.ByteBufferWriter;
import zombie.network.IConnection;
import zombie.network.PacketTypes;

/**
 * Rewrites {@code PacketTypes$PacketType.send(IConnection)} so its reliability and ordering
 * channel are chosen here: SyncIsoObject uses reliability 3 and channel 1, ObjectChange sends of
 * kind 0 or 3 routed through {@link #send} use channel 1, everything else keeps native values.
 */
public final class KnoxObjectPacketOrdering implements ClassFileTransformer {
    private static final String TARGET = "zombie/network/PacketTypes$PacketType";
    /**
     * Two accepted input digests. install selects the first and installAfterHomeAdmission selects
     * the second, and the choice is stored in expectedInput.
     */
    private static final String SHA256 =
            "fe3411ff586ab5cb1c051be844e99fd58b8411712115d44411b46625d70a4116";
    private static final String AFTER_HOME_ADMISSION_SHA256 =
            "06843b39c32a760d9e180cd1772e27628f244894b411221d967d60ea4d27c115";
    /**
     * Owner used by the rewritten bytecode to call the static hooks claimSend, reliability and
     * channel.
     */
    private static final ClassDesc POLICY = ClassDesc.of(KnoxObjectPacketOrdering.class.getName());
    private static final ClassDesc CONNECTION = ClassDesc.of("zombie.network.IConnection");
    private static final String MARKER = "KNOX_OBJECT_PACKET_ORDERING_B42_20";
    /**
     * A per-thread scope, so concurrent senders on different threads never see each other's kind.
     */
    private static final ThreadLocal<SendScope> PENDING_SEND = new ThreadLocal<>();
    /**
     * Volatile because status() may be read from threads other than the one that sets it.
     */
    private static volatile String status = "WAITING";
    /**
     * Guarded by the synchronized register; a second registration through either install entry
     * point throws.
     */
    private static boolean registered;

    private final String expectedInput;
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    private volatile String transformedSha256;

    private KnoxObjectPacketOrdering(String expectedInput) {
        this.expectedInput = expectedInput;
    }

    public static KnoxObjectPacketOrdering install(Instrumentation instrumentation) {
        return register(instrumentation, SHA256);
    }

    public static KnoxObjectPacketOrdering installAfterHomeAdmission(Instrumentation instrumentation) {
        return register(instrumentation, AFTER_HOME_ADMISSION_SHA256);
    }

    private static synchronized KnoxObjectPacketOrdering register(
            Instrumentation instrumentation,
            String expectedInput) {
        if (registered) {
            throw new IllegalStateException("Object packet ordering already registered");
        }
        // Converts the internal slash name to the binary name that getName returns.
        String target = TARGET.replace('/', '.');
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (loaded.getName().equals(target)) {
                throw new IllegalStateException("PacketType loaded before object ordering registration");
            }
        }
        KnoxObjectPacketOrdering transformer = new KnoxObjectPacketOrdering(expectedInput);
        instrumentation.addTransformer(transformer, false);
        registered = true;
        return transformer;
    }

    /**
     * Same flow as the change-send installer, but status is set to FAILED before throwing.
     */
    public void finishInstallation(Instrumentation instrumentation) {
        Class<?> loaded;
        try {
            loaded = Class.forName(
                    TARGET.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
        } catch (Throwable error) {
            throw new IllegalStateException("Object packet ordering target could not load", error);
        } finally {
            instrumentation.removeTransformer(this);
        }
        if (failure.get() != null || transformedSha256 == null) {
            status = "FAILED";
            throw new IllegalStateException("Object packet ordering transform failed closed",
                    failure.get());
        }
        KnoxObjectChangeSendTransformer.attestLoaded(loaded, MARKER);
        status = "READY";
        System.out.println("[KnoxObjectPacketOrdering] READY syncReliability=3 objectKinds0,3Channel=1 otherKinds=native transformed="
                + transformedSha256);
    }

    public static String status() {
        return status;
    }

    /**
     * Receives the PacketType as Object and the native field value; the cast relies on PacketType
     * being an enum. SyncIsoObject yields 3 and any other packet keeps its value, so a field value
     * of 2 returns 2.
     */
    public static int reliability(Object packet, int original) {
        return ((Enum<?>) packet).name().equals("SyncIsoObject") ? 3 : original;
    }

    /**
     * One pending ObjectChange send. claimed is set when a rewritten PacketType.send takes the
     * scope, so later matching sends in the same scope get null.
     */
    private static final class SendScope {
        final PacketTypes.PacketType packet;
        final IConnection connection;
        final int kind;
        boolean claimed;

        SendScope(PacketTypes.PacketType packet, IConnection connection, int kind) {
            this.packet = packet;
            this.connection = connection;
            this.kind = kind;
        }
    }

    /**
     * Called from the rewritten sendToConnection. Packets other than ObjectChange go straight to
     * PacketType.send with no scope.
     */
    public static void send(
            PacketTypes.PacketType packet,
            IConnection connection,
            ByteBufferWriter writer,
            int written) {
        if (packet != PacketTypes.PacketType.ObjectChange) {
            packet.send(connection);
            return;
        }
        // Header: byte 0 == 134, short packet id at 1, kind byte at 3.
        int kind = -1;
        // Uses absolute gets, so the buffer position is unchanged. written of at least 4
        // guarantees bytes 0 to 3 were written. Example: bytes 134, the packet id as a short, then
        // 3, with written 12, give kind 3. If any check fails, kind stays -1 and the channel keeps
        // its native value.
        if (writer != null && writer.bb != null && written >= 4
                && written <= writer.bb.limit()
                && (writer.bb.get(0) & 0xFF) == 134
                && writer.bb.getShort(1) == packet.getId()) {
            kind = writer.bb.get(3) & 0xFF;
        }
        // Saving and restoring the previous scope keeps an outer send intact across a reentrant
        // send on the same thread. remove clears the ThreadLocal when there was no outer scope.
        SendScope previous = PENDING_SEND.get();
        PENDING_SEND.set(new SendScope(packet, connection, kind));
        try {
            packet.send(connection);
        } finally {
            if (previous == null) PENDING_SEND.remove();
            else PENDING_SEND.set(previous);
        }
    }

    /**
     * Called once at the entry of every rewritten PacketType.send. It returns the scope only when
     * it is unclaimed and matches both this packet and this connection, and null otherwise. The
     * return type is Object so the rewritten bytecode never names the private SendScope type.
     */
    public static Object claimSend(Object self, IConnection connection) {
        SendScope scope = PENDING_SEND.get();
        if (scope == null || scope.claimed
                || scope.packet != self || scope.connection != connection) return null;
        scope.claimed = true;
        return scope;
    }

    /**
     * SyncIsoObject always gets channel 1. ObjectChange gets 1 only with its own claimed scope for
     * the same connection and a kind of 0 or 3. Any other case, including kind -1, returns the
     * native value.
     */
    public static byte channel(
            Object self,
            byte original,
            IConnection connection,
            Object reservedScope) {
        String name = ((Enum<?>) self).name();
        if (name.equals("SyncIsoObject")) return 1;
        if (name.equals("ObjectChange")
                && reservedScope instanceof SendScope scope
                && scope.packet == self
                && scope.connection == connection
                && (scope.kind == 0 || scope.kind == 3)) return 1;
        return original;
    }

    @Override
    public byte[] transform(
            Module module,
            ClassLoader loader,
            String className,
            Class<?> existing,
            ProtectionDomain domain,
            byte[] original) {
        // Returning null leaves every other class untouched.
        if (!TARGET.equals(className)) return null;
        try {
            // Same first-load rules as the change-send transformer: system loader only, no
            // redefinition, no second load.
            if (loader != ClassLoader.getSystemClassLoader()
                    || existing != null || transformedSha256 != null) {
                throw new IllegalStateException("unexpected PacketType load");
            }
            KnoxObjectChangeSendTransformer.verifySource(domain);
            byte[] transformed = transformReviewed(original, loader, expectedInput);
            transformedSha256 = KnoxObjectChangeSendTransformer.sha256(transformed);
            return transformed;
        } catch (Throwable error) {
            // Records the first error, marks FAILED and returns null, so PacketType loads
            // unmodified and finishInstallation throws.
            failure.compareAndSet(null, error);
            status = "FAILED";
            System.err.println("[KnoxObjectPacketOrdering] TRANSFORM_FAILED " + error);
            return null;
        }
    }

    private static void requireDigest(byte[] bytes, String expected) throws Exception {
        // Compares against lowercase hex, which is the default output of HexFormat.of().
        String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        if (!expected.equals(actual)) {
            throw new IllegalStateException("unreviewed object packet bytecode");
        }
    }

    private static void requirePacket(
            ClassLoader loader,
            String name,
            String expectedSha256) throws Exception {
        // Reads the dependency's .class bytes as a resource without loading the class; a missing
        // resource is rejected.
        try (InputStream input = loader.getResourceAsStream("zombie/network/packets/" + name + ".class")) {
            if (input == null) throw new IllegalStateException("missing object packet dependency");
            requireDigest(input.readAllBytes(), expectedSha256);
        }
    }

    static byte[] transformReviewed(byte[] original, ClassLoader loader) throws Exception {
        return transformReviewed(original, loader, SHA256);
    }

    /**
     * Pins the PacketType bytes and three packet classes before rewriting any send(IConnection)
     * body. The marker is added in a second pass.
     */
    private static byte[] transformReviewed(byte[] original, ClassLoader loader, String expectedInput)
            throws Exception {
        requireDigest(original, expectedInput);
        requirePacket(loader, "AddItemToMapPacket",
                "bd27fa5f01bb071122156d1b915cd8d75e9de62404b68175b83dd9614e58463d");
        requirePacket(loader, "ObjectChangePacket",
                "f012c726c639805c9a9d2925d789cf7338aec17548ce5cbea8ffaac23898c76f");
        requirePacket(loader, "ObjectModDataPacket",
                "298cdd8686751b5434f7938587887fdd0ecd09ac88da95896dd562fe5ca612d6");
        ClassFile classes = ClassFile.of(
                ClassFile.ClassHierarchyResolverOption.of(
                        ClassHierarchyResolver.ofResourceParsing(loader)));
        // Index 0 counts reliability reads and index 1 counts channel reads.
        int[] changes = new int[] {0, 0};
        ClassTransform transform = ClassTransform.transformingMethodBodies(
                m -> m.methodName().equalsString("send")
                        && m.methodType().equalsString("(Lzombie/network/IConnection;)V"),
                CodeTransform.ofStateful(() -> new CodeTransform() {
                    private int scopeSlot;

                    @Override
                    public void atStart(CodeBuilder builder) {
                        // Runs before the body: it stores claimSend(this, connection) in a fresh
                        // reference slot, so the scope is claimed once per call, before either
                        // field is read.
                        scopeSlot = builder.allocateLocal(TypeKind.REFERENCE);
                        builder.aload(0)
                                .aload(1)
                                .invokestatic(POLICY, "claimSend", MethodTypeDesc.of(
                                        ConstantDescs.CD_Object,
                                        ConstantDescs.CD_Object, CONNECTION))
                                .astore(scopeSlot);
                    }

                    @Override
                    public void accept(CodeBuilder builder, CodeElement element) {
                        if (element instanceof FieldInstruction field
                                && field.opcode() == Opcode.GETFIELD
                                && field.owner().asInternalName().equals(TARGET)
                                && field.name().equalsString("packetReliability")
                                && field.type().equalsString("I")) {
                            // dup keeps the PacketType reference, and getfield turns the other
                            // copy into the int. reliability(Object, int) then leaves a single
                            // int, exactly as the plain getfield would.
                            builder.dup()
                                    .with(element)
                                    .invokestatic(POLICY, "reliability", MethodTypeDesc.of(
                                            ConstantDescs.CD_int, ConstantDescs.CD_Object,
                                            ConstantDescs.CD_int));
                            changes[0]++;
                        } else if (element instanceof FieldInstruction field
                                && field.opcode() == Opcode.GETFIELD
                                && field.owner().asInternalName().equals(TARGET)
                                && field.name().equalsString("orderingChannel")
                                && field.type().equalsString("B")) {
                            // After dup and getfield the stack holds the reference and the byte.
                            // Pushing the connection (local 1) and the claimed scope matches
                            // channel(Object, byte, IConnection, Object), whose byte result
                            // replaces the field value.
                            builder.dup()
                                    .with(element)
                                    .aload(1)
                                    .aload(scopeSlot)
                                    .invokestatic(POLICY, "channel", MethodTypeDesc.of(
                                            ConstantDescs.CD_byte, ConstantDescs.CD_Object,
                                            ConstantDescs.CD_byte, CONNECTION,
                                            ConstantDescs.CD_Object));
                            changes[1]++;
                        } else {
                            builder.with(element);
                        }
                    }
                }));
        ClassTransform marker = ClassTransform.endHandler(builder ->
                builder.withField(MARKER, ConstantDescs.CD_int,
                        ClassFile.ACC_PUBLIC | ClassFile.ACC_STATIC | ClassFile.ACC_FINAL | ClassFile.ACC_SYNTHETIC));
        byte[] transformed = classes.transformClass(classes.parse(original), transform);
        transformed = classes.transformClass(classes.parse(transformed), marker);
        // Exactly one read of each field is required; for example, a send body that reads
        // orderingChannel twice is rejected.
        if (changes[0] != 1 || changes[1] != 1
                || !classes.verify(transformed).isEmpty()) {
            throw new IllegalStateException("PacketType sender shape changed");
        }
        return transformed;
    }
}
