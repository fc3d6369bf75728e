/*
 * Patches one engine class as it is first loaded, so that a single container addItem call inside
 * its parse(ByteBufferReader, IConnection) method goes through the static replace hook instead.
 * Then it proves that the loaded class is the patched one. install registers this transformer,
 * forces the class to load through the system class loader, and removes the transformer again.
 * transform checks the loader and the code-source jar, rewrites the pinned bytes and records their
 * SHA-256. Any failure is kept in failure and becomes an exception from install, so installed is
 * set only after the patched definition is confirmed.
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
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicReference;

public final class KnoxVehicleKeySnapshotTransformer implements ClassFileTransformer {
    private static final String TARGET = "zombie/network/fields/vehicle/VehicleProperties";
    /**
     * Lowercase hex SHA-256 of the exact unpatched class bytes; transformReviewed refuses any
     * other input before parsing it.
     */
    private static final String SHA256 = "1088834a39695d4cf02ec43531fe51c0f3b9feeeecaf3bcd9c3516cc4bc08965";
    /**
     * Name of the synthetic int field appended to the patched class, which install looks up by
     * reflection.
     */
    private static final String MARKER = "KNOX_VEHICLE_KEY_SNAPSHOT_B42_20";
    private static final ClassDesc ITEM = ClassDesc.of("zombie.inventory.InventoryItem");
    private static final ClassDesc CONTAINER = ClassDesc.of("zombie.inventory.ItemContainer");
    private static final ClassDesc HOOK = ClassDesc.of(
            "cloud.brirazo.knox.client.KnoxVehicleKeySnapshot");
    /**
     * Set only as the last step of a fully successful install; volatile so that isInstalled sees
     * it from any thread.
     */
    private static volatile boolean installed;

    /**
     * Holds the first Throwable caught in transform; compareAndSet keeps the earliest one, and
     * later failures are dropped.
     */
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    /**
     * Real path of the jar whose hash already matched, so later code-source checks compare paths
     * instead of rehashing.
     */
    private Path engineSource;
    /**
     * Hex SHA-256 of the patched bytes. It stays null if transform never saw the target, and
     * install treats that as failure.
     */
    private String transformed;

    private KnoxVehicleKeySnapshotTransformer() {
    }

    public static void install(Instrumentation instrumentation) {
        if (installed) {
            throw new IllegalStateException("Vehicle key snapshot already installed");
        }
        // The transformer only sees classes defined after addTransformer, so an already loaded
        // target would stay unpatched; this scan rejects that case up front.
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (loaded.getName().equals(TARGET.replace('/', '.'))) {
                throw new IllegalStateException("VehicleProperties loaded before key snapshot registration");
            }
        }
        KnoxVehicleKeySnapshotTransformer transformer = new KnoxVehicleKeySnapshotTransformer();
        // Not retransform-capable, so only first definitions reach transform, which also rejects
        // any non-null redefined argument.
        instrumentation.addTransformer(transformer, false);
        Class<?> loaded;
        try {
            // initialize=false defines the class, which runs transform, without running its static
            // initializer.
            loaded = Class.forName(TARGET.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
        } catch (Throwable e) {
            throw new IllegalStateException("Vehicle key snapshot target could not be loaded", e);
        } finally {
            // Removed in finally, so the transformer sees only this one load, whether or not the
            // load succeeded.
            instrumentation.removeTransformer(transformer);
        }
        // A null transformed covers a load that never passed the target through transform.
        if (transformer.failure.get() != null || transformer.transformed == null) {
            throw new IllegalStateException("Vehicle key snapshot transform failed closed", transformer.failure.get());
        }
        try {
            // Rechecks on the resulting Class what transform checked on its arguments.
            if (loaded.getClassLoader() != ClassLoader.getSystemClassLoader()) {
                throw new SecurityException("Unexpected loaded VehicleProperties class loader");
            }
            // engineSource was already set during transform, so this call only compares the real
            // path and does not rehash the jar.
            transformer.verifyCodeSource(loaded.getProtectionDomain());
            // Only bytes from transformReviewed carry this field, so its exact type and flags show
            // the patched definition is the one loaded.
            var stamp = loaded.getDeclaredField(MARKER);
            if (stamp.getType() != int.class || !stamp.isSynthetic()
                    || !Modifier.isPublic(stamp.getModifiers()) || !Modifier.isStatic(stamp.getModifiers())
                    || !Modifier.isFinal(stamp.getModifiers())) {
                throw new SecurityException("Loaded vehicle key snapshot was not installed");
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Loaded vehicle key snapshot attestation failed", e);
        }
        installed = true;
        System.out.println("[KnoxVehicleKeySnapshot] READY class=" + transformer.transformed);
    }

    public static boolean isInstalled() {
        return installed;
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> redefined,
            ProtectionDomain domain, byte[] bytes) {
        // Returning null leaves every other class's bytes unchanged.
        if (!TARGET.equals(className)) return null;
        try {
            // redefined is non-null only for redefinition or retransformation, which this patch
            // does not handle.
            if (loader != ClassLoader.getSystemClassLoader() || redefined != null) {
                throw new SecurityException("Unexpected vehicle key loader or redefinition");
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
     * Requires a file-scheme code source that resolves to a regular file with the expected jar
     * name, and whose whole-file SHA-256 equals KnoxPzEngineIdentity.pzJarSha256(). The first
     * success caches the path.
     */
    private void verifyCodeSource(ProtectionDomain domain) throws IOException {
        if (domain == null || domain.getCodeSource() == null || domain.getCodeSource().getLocation() == null) {
            throw new SecurityException("VehicleProperties has no trusted code source");
        }
        Path path;
        try {
            URI uri = domain.getCodeSource().getLocation().toURI();
            if (!"file".equalsIgnoreCase(uri.getScheme())) {
                throw new SecurityException("VehicleProperties code source is not a local file");
            }
            // toRealPath resolves links and throws IOException for a missing file, so the cached
            // path names the actual file.
            path = Path.of(uri).toRealPath();
        } catch (URISyntaxException e) {
            throw new SecurityException("VehicleProperties code source is invalid", e);
        }
        if (!Files.isRegularFile(path) || !"projectzomboid.jar".equalsIgnoreCase(path.getFileName().toString())) {
            throw new SecurityException("VehicleProperties code source is not projectzomboid.jar");
        }
        if (engineSource != null) {
            if (!engineSource.equals(path)) {
                throw new SecurityException("VehicleProperties engine source changed");
            }
            return;
        }
        // Hashes the jar in 64 KiB chunks so that it is never held in memory whole.
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
            if (!HexFormat.of().formatHex(digest.digest()).equals(KnoxPzEngineIdentity.pzJarSha256())) {
                throw new SecurityException("VehicleProperties engine SHA-256 changed");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
        // Stored only after the hash matches, so a failed check makes the next call hash again.
        engineSource = path;
    }

    /**
     * Static and package-private; the result depends only on the input bytes and on the loader,
     * which is used to resolve the class hierarchy for stack maps. The first pass swaps the call
     * site, and the second appends the marker field.
     */
    static byte[] transformReviewed(byte[] bytes, ClassLoader loader) {
        if (!SHA256.equals(sha256(bytes))) throw new SecurityException("Pinned VehicleProperties class changed");
        ClassFile file = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
                ClassHierarchyResolver.ofResourceParsing(loader)));
        int[] hits = {0};
        byte[] out = file.transformClass(file.parse(bytes),
                ClassTransform.transformingMethodBodies(method -> method.methodName().equalsString("parse")
                        && method.methodType().equalsString(
                                "(Lzombie/core/network/ByteBufferReader;Lzombie/network/IConnection;)V"),
                        (builder, element) -> {
                            // The hook's descriptor (ItemContainer, InventoryItem)InventoryItem
                            // consumes the receiver and the argument and leaves one item, as the
                            // virtual addItem did, so swapping one instruction keeps the stack
                            // balanced.
                            if (element instanceof InvokeInstruction invoke
                                    && invoke.opcode() == Opcode.INVOKEVIRTUAL
                                    && invoke.owner().asSymbol().equals(CONTAINER)
                                    && invoke.name().equalsString("addItem")
                                    && invoke.type().equalsString("(Lzombie/inventory/InventoryItem;)"
                                            + "Lzombie/inventory/InventoryItem;")) {
                                // Counted so that a missing or repeated addItem call site fails
                                // the shape check below.
                                hits[0]++;
                                builder.invokestatic(HOOK, "replace", MethodTypeDesc.of(ITEM, CONTAINER, ITEM));
                            } else {
                                builder.with(element);
                            }
                        }));
        // The appended field has no ConstantValue, so this static final int is 0; only its
        // presence matters to install.
        out = file.transformClass(file.parse(out), ClassTransform.endHandler(builder -> builder.withField(
                MARKER, ClassDesc.ofDescriptor("I"), AccessFlag.PUBLIC.mask()
                        | AccessFlag.STATIC.mask() | AccessFlag.FINAL.mask() | AccessFlag.SYNTHETIC.mask())));
        // Exactly one replaced call and an empty verifier error list are required; otherwise the
        // exception reaches transform's catch.
        if (hits[0] != 1 || !file.verify(out).isEmpty()) {
            throw new SecurityException("Unexpected VehicleProperties transform shape");
        }
        return out;
    }

    /**
     * HexFormat.of() yields lowercase hex, matching the form of the pinned constants.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
