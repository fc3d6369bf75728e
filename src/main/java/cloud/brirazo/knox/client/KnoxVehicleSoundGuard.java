/*
 * Rewrites a vehicle class on its first load through the system class loader. Inside
 * checkVehicleSoundsExists()V, the single GETSTATIC of the boolean GameClient.client becomes a
 * constant 0, and the verified result is then handed to KnoxGarageBoundaries.composeVehicle for a
 * second patch. The input must hash to the reviewed value, and the outcome is published through
 * status.
 */
package cloud.brirazo.knox.client;

import cloud.brirazo.knox.runtime.KnoxGarageBoundaries;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.Opcode;
import java.lang.classfile.instruction.FieldInstruction;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.HexFormat;

/** Makes BaseVehicle.checkVehicleSoundsExists read GameClient.client as false,
 * then composes the garage boundary patch onto the same class. */
public final class KnoxVehicleSoundGuard implements ClassFileTransformer {
    private static final String TARGET = "zombie/vehicles/BaseVehicle";
    /**
     * Lowercase hex SHA-256 of the exact unpatched class bytes this patch was built against.
     */
    private static final String ORIGINAL_SHA256 =
            "354b166db919f8de692a5327b7afd01fefdbfb8021f0c99e2b2b44a3fe606de3";
    /**
     * WAITING until the target is seen, then READY or FAILED; volatile so that readers on other
     * threads see the change.
     */
    private static volatile String status = "WAITING";

    public static void install(Instrumentation instrumentation) {
        // The transformer is never removed, so it stays active for later loads, but only the
        // target name is handled.
        instrumentation.addTransformer(new KnoxVehicleSoundGuard(), false);
    }

    public static String status() {
        return status;
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> redefined,
            ProtectionDomain domain, byte[] bytes) {
        if (!TARGET.equals(className)) return null;
        try {
            if (loader != ClassLoader.getSystemClassLoader() || redefined != null) {
                throw new IllegalStateException("unexpected vehicle class load");
            }
            // Any change to the class bytes fails here, before parsing.
            if (!ORIGINAL_SHA256.equals(HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes)))) {
                throw new IllegalStateException("unreviewed vehicle bytecode");
            }
            ClassFile file = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
                    ClassHierarchyResolver.ofResourceParsing(loader)));
            int[] hits = {0};
            bytes = file.transformClass(file.parse(bytes),
                    ClassTransform.transformingMethodBodies(
                            method -> method.methodName().equalsString("checkVehicleSoundsExists")
                                    && method.methodType().equalsString("()V"),
                            (builder, element) -> {
                                if (element instanceof FieldInstruction field
                                        && field.opcode() == Opcode.GETSTATIC
                                        && field.owner().asInternalName().equals("zombie/network/GameClient")
                                        && field.name().equalsString("client")
                                        && field.type().equalsString("Z")) {
                                    // GETSTATIC of a Z field pushes one int-sized value, and
                                    // iconst_0 pushes the same, so the stack shape is unchanged.
                                    builder.iconst_0();
                                    hits[0]++;
                                } else {
                                    builder.with(element);
                                }
                            }));
            // Requires exactly one matching read and no verifier errors before the garage patch is
            // composed.
            if (hits[0] != 1 || !file.verify(bytes).isEmpty()) {
                throw new IllegalStateException("vehicle sound guard shape changed");
            }
            // Exceptions from composeVehicle land in the same catch and set FAILED.
            bytes = KnoxGarageBoundaries.composeVehicle(bytes, loader);
            // READY is set only after both patches return.
            status = "READY";
            System.out.println("[KnoxVehicleSoundGuard] READY");
            return bytes;
        } catch (Throwable e) {
            status = "FAILED";
            System.err.println("[KnoxVehicleSoundGuard] VEHICLE_SOUND_GUARD_FAILED");
            // An invalid class file makes the target fail to load instead of running unpatched.
            return new byte[1];
        }
    }
}
