/*
 * Java agent transformer that rewrites the game's CarController class when it first loads through
 * the system loader. The rewrite applies only after the bytes match a pinned SHA-256 and the
 * result passes verification. The outcome is recorded in status as READY or FAILED. A failed
 * rewrite returns null, so the unmodified class still loads and ready reports false.
 */
package cloud.brirazo.knox.runtime;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.Label;
import java.lang.classfile.Opcode;
import java.lang.classfile.instruction.InvokeInstruction;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.HexFormat;

/** Guards the nested CarController.park call inside park() against a null receiver. */
public final class KnoxVehicleTowGuard implements ClassFileTransformer {
    private static final String TARGET = "zombie/core/physics/CarController";
    private static final String SHA256 = "c32ecbf047a2fc6e6b321d6b15ea1a51a3dd549d06b29296878d47894d3f2a60";
    /**
     * WAITING until CarController is seen, then READY or FAILED; volatile so readers on other
     * threads see the change.
     */
    private static volatile String status = "WAITING";

    public static void install(Instrumentation instrumentation) {
        instrumentation.addTransformer(new KnoxVehicleTowGuard(), false);
    }

    public static String status() {
        return status;
    }

    /**
     * Loading the class without initializing it makes the transformer run first if it has not, so
     * the status read afterwards reflects that load. Any lookup error counts as not ready.
     */
    public static boolean ready() {
        try {
            Class.forName(TARGET.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
            return "READY".equals(status);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override public byte[] transform(Module module, ClassLoader loader, String className,
                                      Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (!TARGET.equals(className)) return null;
        try {
            // Only the first definition through the system loader is rewritten; anything else is
            // treated as a failure.
            if (loader != ClassLoader.getSystemClassLoader() || redefined != null) {
                throw new IllegalStateException("unexpected CarController load");
            }
            byte[] result = transformReviewed(bytes, loader);
            status = "READY";
            System.out.println("[KnoxVehicleTowGuard] READY");
            return result;
        } catch (Throwable throwable) {
            status = "FAILED";
            System.err.println("[KnoxVehicleTowGuard] VEHICLE_TOW_GUARD_FAILED");
            // null keeps the original bytes, so the game goes on without the guard.
            return null;
        }
    }

    static byte[] transformReviewed(byte[] bytes, ClassLoader loader) throws Exception {
        String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        // Any bytes other than the pinned build are refused.
        if (!SHA256.equals(actual)) throw new IllegalStateException("unreviewed CarController bytecode");
        ClassFile classFile = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
                ClassHierarchyResolver.ofResourceParsing(loader)));
        int[] rewrites = new int[] {0};
        // Only the bodies of park with no arguments and a void return are visited; other methods
        // pass through as they are.
        byte[] out = classFile.transformClass(classFile.parse(bytes), ClassTransform.transformingMethodBodies(
                model -> model.methodName().equalsString("park") && model.methodType().equalsString("()V"),
                (code, element) -> {
                    if (element instanceof InvokeInstruction call && call.opcode() == Opcode.INVOKEVIRTUAL
                            && call.owner().asInternalName().equals(TARGET)
                            && call.name().equalsString("park") && call.type().equalsString("()V")) {
                        // Skip the call and drop the receiver when it is null.
                        Label receiverPresent = code.newLabel();
                        Label end = code.newLabel();
                        // Because this park takes no arguments, its receiver r is on top of the
                        // stack. dup gives r r, and ifnonnull consumes one copy and jumps with r
                        // left for the original call. Otherwise pop drops the null and goto skips
                        // the call, which returns void, so the stack ends the same on both paths.
                        code.dup().ifnonnull(receiverPresent).pop().goto_(end)
                                .labelBinding(receiverPresent).with(element).labelBinding(end);
                        rewrites[0]++;
                    } else code.with(element);
                }));
        // Exactly one matching call must be rewritten and the output must verify.
        if (rewrites[0] != 1 || !classFile.verify(out).isEmpty()) throw new IllegalStateException("CarController park shape changed");
        return out;
    }
}
