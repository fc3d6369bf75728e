/*
 * Java agent transformer that rewrites the game's BodyDamage class so its damage and update
 * methods return early while the owning character is frozen by KnoxSourceHandoffFreeze. install
 * must run before that class loads. When it later loads through the system loader, transform
 * checks the bytes against a pinned SHA-256, puts a guard at the start of each listed method,
 * verifies the result and sets ready. verifyInstalled forces the class to be found and then
 * demands ready, so startup stops instead of running with unguarded damage.
 */
package cloud.brirazo.knox.runtime;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.MethodModel;
import java.lang.classfile.MethodTransform;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.HexFormat;
import java.util.Set;

public final class KnoxSourceHandoffFreezeTransformer implements ClassFileTransformer {
    private static final String TARGET = "zombie/characters/BodyDamage/BodyDamage";
    /**
     * SHA-256 of the exact class bytes the rewrite was written against; any other bytes are
     * refused.
     */
    private static final String PIN = "b8e5d774f9bed459dbf34590ab304a12ad5ecc56c26e2a37d6600a9817bfb8e6";
    private static final ClassDesc SELF = ClassDesc.of("cloud.brirazo.knox.runtime.KnoxSourceHandoffFreeze");
    private static final ClassDesc BODY = ClassDesc.of("zombie.characters.BodyDamage.BodyDamage");
    /**
     * Every overload with one of these names is rewritten.
     */
    private static final Set<String> METHODS = Set.of(
        "Update", "AddDamage", "ReduceGeneralHealth", "DamageFromWeapon", "AddRandomDamageFromZombie",
        "DamageFromAnimal", "applyDamageFromWeapon", "applyDamage", "onHitByVehicleApplyDamage",
        "applyDamageFromVehicleHit");
    /**
     * Set once a rewrite succeeds; volatile so threads calling ready or verifyInstalled see the
     * change.
     */
    private static volatile boolean ready;

    /**
     * Registration is refused when the class is already loaded, because with retransformation off
     * the transformer would never see it.
     */
    public static void install(Instrumentation instrumentation) {
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (loaded.getName().equals(TARGET.replace('/', '.'))) {
                throw new IllegalStateException("SOURCE_FREEZE_TARGET_ALREADY_LOADED");
            }
        }
        instrumentation.addTransformer(new KnoxSourceHandoffFreezeTransformer(), false);
    }

    public static void verifyInstalled() {
        try {
            // Loading without initializing is enough to make the transformer run if it has not run
            // yet.
            Class.forName(TARGET.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException("SOURCE_FREEZE_TARGET_MISSING", error);
        }
        if (!ready) throw new IllegalStateException("SOURCE_FREEZE_INSTALLATION_FAILED");
    }

    public static boolean ready() {
        return ready;
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> redefined,
                            ProtectionDomain domain, byte[] classBytes) {
        if (!TARGET.equals(className)) return null;
        try {
            // Only the first definition through the system loader is accepted; a redefinition or
            // another loader is refused.
            if (loader != ClassLoader.getSystemClassLoader() || redefined != null) {
                throw new SecurityException("SOURCE_FREEZE_CLASS_LOADER_CHANGED");
            }
            byte[] transformed = transformReviewed(classBytes);
            ready = true;
            System.out.println("[KnoxSourceHandoffFreeze] READY capability=SOURCE_FREEZE_V1");
            return transformed;
        } catch (Throwable error) {
            System.err.println("[KnoxSourceHandoffFreeze] FAILED reason=" + error);
            // A one-byte array is not a valid class, so any failure makes the JVM reject the load
            // instead of defining BodyDamage without guards; ready stays false.
            return new byte[] {0};
        }
    }

    static byte[] transformReviewed(byte[] classBytes) throws Exception {
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(classBytes));
        if (!hash.equals(PIN)) throw new SecurityException("SOURCE_FREEZE_ABI_CHANGED");
        ClassFile file = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
            ClassHierarchyResolver.ofResourceParsing(ClassLoader.getSystemClassLoader())));
        // Single-element array so the lambda can count rewritten methods.
        int[] changed = {0};
        byte[] transformed = file.transformClass(file.parse(classBytes), (builder, element) -> {
            if (!(element instanceof MethodModel method) || !METHODS.contains(method.methodName().stringValue())) {
                builder.with(element);
                return;
            }
            String descriptor = method.methodType().stringValue();
            CodeTransform guard = new CodeTransform() {
                @Override
                public void atStart(CodeBuilder code) {
                    // The code put in front of each method runs held(this.getParentChar()) and
                    // returns at once when it is true, with a default that matches the return
                    // type: void simply returns, boolean returns false and float returns 0.0.
                    code.aload(0)
                        .invokevirtual(BODY, "getParentChar", MethodTypeDesc.ofDescriptor("()Lzombie/characters/IsoGameCharacter;"))
                        .invokestatic(SELF, "held", MethodTypeDesc.ofDescriptor("(Lzombie/characters/IsoGameCharacter;)Z"))
                        .ifThen(guarded -> {
                            // Any return type other than void, boolean or float aborts the whole
                            // transform.
                            if (descriptor.endsWith(")V")) guarded.return_();
                            else if (descriptor.endsWith(")Z")) guarded.iconst_0().ireturn();
                            else if (descriptor.endsWith(")F")) guarded.fconst_0().freturn();
                            else throw new IllegalStateException("SOURCE_FREEZE_RETURN_SHAPE_CHANGED");
                        });
                }
                @Override
                public void accept(CodeBuilder code, CodeElement item) {
                    // The original instructions follow the guard unchanged.
                    code.with(item);
                }
            };
            changed[0]++;
            builder.transformMethod(method, MethodTransform.transformingCode(guard));
        });
        // Exactly 8 methods must be rewritten, each overload counting once, and the class must
        // pass verification; otherwise the rewrite is rejected.
        if (changed[0] != 8 || !file.verify(transformed).isEmpty()) {
            throw new IllegalStateException("SOURCE_FREEZE_TRANSFORM_SHAPE_CHANGED count=" + changed[0]);
        }
        return transformed;
    }
}
