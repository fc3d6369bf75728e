/*
 * A one-shot agent transformer that rewrites the font class's parseFnt method. When a texture
 * lookup returns null, the rewritten method retries it with the path from
 * KnoxDialogueFontPages.resolve. register must run before that class is loaded. finishInstallation
 * then forces a load through the system loader, removes the transformer, and requires a completed
 * rewrite with no recorded failure before checking the marker field through
 * KnoxObjectChangeSendTransformer. transform stores errors in failure instead of throwing, so a
 * failed rewrite surfaces as an exception from finishInstallation. transformReviewed accepts only
 * bytes with a pinned digest and checks that the result verifies and leaves other methods' code
 * unchanged.
 */
package cloud.brirazo.knox.runtime;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.Label;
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
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class KnoxDialogueFontTransformer implements ClassFileTransformer {
    private static final String INTERNAL = "zombie/core/fonts/AngelCodeFont";
    private static final String PIN = "f8fc7fd358c97fb99280ff4987cddad17ad9b057b6bc13520bf7c104400875b1";
    private static final String MARKER = "KNOX_DIALOGUE_FONT_PAGE_B42_21";
    private static final ClassDesc FONT = ClassDesc.of("zombie.core.fonts.AngelCodeFont");
    private static final ClassDesc POLICY = ClassDesc.of(KnoxDialogueFontPages.class.getName());
    /**
     * Holds the first exception raised inside transform; compareAndSet drops any later ones.
     */
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    /**
     * Digest of the rewritten class, set at most once. Once it is non-null, any further load of
     * the target class is recorded as a failure.
     */
    private volatile String transformed;
    /**
     * Read and written only inside the synchronized register, so a second registration throws.
     */
    private static boolean registered;

    private KnoxDialogueFontTransformer() {
    }

    /**
     * Refuses to install if the target class is already loaded. The transformer is added without
     * retransform support, so it only sees later loads.
     */
    public static synchronized KnoxDialogueFontTransformer register(Instrumentation instrumentation) {
        if (registered) {
            throw new IllegalStateException("Dialogue font guard already registered");
        }
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (loaded.getName().equals(INTERNAL.replace('/', '.'))) {
                throw new IllegalStateException("Dialogue font loaded before guard registration");
            }
        }
        KnoxDialogueFontTransformer transformer = new KnoxDialogueFontTransformer();
        instrumentation.addTransformer(transformer, false);
        registered = true;
        return transformer;
    }

    public void finishInstallation(Instrumentation instrumentation) {
        Class<?> loaded;
        try {
            // Loading with initialize set to false runs the transformer without running static
            // initializers. Removing the transformer in finally detaches it whether or not loading
            // succeeded.
            loaded = Class.forName(INTERNAL.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
        } catch (Throwable throwable) {
            throw new IllegalStateException("Dialogue font target could not load", throwable);
        } finally {
            instrumentation.removeTransformer(this);
        }
        // A recorded failure or a missing digest aborts installation, with the failure, if any, as
        // the cause.
        if (failure.get() != null || transformed == null) {
            throw new IllegalStateException("Dialogue font transform failed closed", failure.get());
        }
        KnoxObjectChangeSendTransformer.attestLoaded(loaded, MARKER);
        System.out.println("[KnoxDialogueFontPages] READY transformed=" + transformed);
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String internalName, Class<?> classBeingRedefined,
            ProtectionDomain domain, byte[] bytes) {
        if (!INTERNAL.equals(internalName)) {
            return null;
        }
        try {
            // Only the first load through the system class loader is rewritten. A redefinition,
            // another loader or a second load records a failure and returns null.
            if (loader != ClassLoader.getSystemClassLoader() || classBeingRedefined != null || transformed != null) {
                throw new SecurityException("Dialogue font requires native system first load");
            }
            KnoxObjectChangeSendTransformer.verifySource(domain);
            byte[] output = transformReviewed(bytes, loader);
            transformed = digest(output);
            return output;
        } catch (Throwable throwable) {
            // Returning null keeps the original bytes; the recorded failure makes
            // finishInstallation throw.
            failure.compareAndSet(null, throwable);
            return null;
        }
    }

    static byte[] transformReviewed(byte[] bytes, ClassLoader loader) throws Exception {
        if (!PIN.equals(digest(bytes))) {
            throw new SecurityException("Pinned dialogue font class changed");
        }
        // The resource-parsing hierarchy resolver lets the library compute stack maps for the
        // edited method by reading supertypes through the same loader.
        ClassFile reader = ClassFile.of(
                ClassFile.ClassHierarchyResolverOption.of(ClassHierarchyResolver.ofResourceParsing(loader)));
        // Counts rewritten call sites. It is a single-element array so the lambda can update it.
        int[] sites = new int[1];
        byte[] bodies = reader.transformClass(reader.parse(bytes), ClassTransform.transformingMethodBodies(
                method -> method.methodName().equalsString("parseFnt")
                        && method.methodType().equalsString("(Ljava/io/InputStream;)V"),
                CodeTransform.ofStateful(() -> new CodeTransform() {
                    // ofStateful creates a new transform for each method body, so each body gets
                    // its own locals: one for the requested path and one for the int argument of
                    // the call.
                    private int path;
                    private int second;

                    @Override
                    public void atStart(CodeBuilder builder) {
                        path = builder.allocateLocal(TypeKind.REFERENCE);
                        second = builder.allocateLocal(TypeKind.INT);
                    }

                    @Override
                    public void accept(CodeBuilder builder, CodeElement element) {
                        if (element instanceof InvokeInstruction invoke
                                && invoke.opcode() == Opcode.INVOKESTATIC
                                && invoke.owner().asInternalName().equals("zombie/core/textures/Texture")
                                && invoke.name().equalsString("getSharedTexture")
                                && invoke.type().equalsString("(Ljava/lang/String;I)Lzombie/core/textures/Texture;")) {
                            sites[0]++;
                            // On a null texture, retry once with the resolved page path if it differs.
                            Label fallback = builder.newLabel();
                            Label replace = builder.newLabel();
                            // On entry the stack holds path then int. The int is stored in second
                            // and the path is copied into path before the original call runs. A
                            // non-null texture jumps to fallback and stays as the result.
                            // Otherwise null is popped and resolve(path, this.fntFile) is called.
                            // If that returns the same string object, it is popped and null is
                            // pushed again. If not, the call is repeated with the new path and
                            // second. Either way exactly one Texture reference is left, as with
                            // the original call.
                            builder.istore(second).dup().astore(path).iload(second).with(element)
                                    .dup().ifnonnull(fallback).pop().aload(path).aload(0)
                                    .getfield(FONT, "fntFile", ClassDesc.of("java.io.File"))
                                    .invokestatic(POLICY, "resolve", MethodTypeDesc.of(ConstantDescs.CD_String,
                                            ConstantDescs.CD_String, ClassDesc.of("java.io.File")))
                                    .dup().aload(path).if_acmpeq(replace).iload(second).with(element)
                                    .goto_(fallback).labelBinding(replace).pop().aconst_null()
                                    .labelBinding(fallback);
                        } else {
                            builder.with(element);
                        }
                    }
                })));
        // A second pass adds a public static final synthetic int field whose name is MARKER.
        // finishInstallation passes the same name to attestLoaded.
        byte[] output = reader.transformClass(reader.parse(bodies), ClassTransform.endHandler(builder -> builder.withField(
                MARKER, ConstantDescs.CD_int,
                ClassFile.ACC_PUBLIC | ClassFile.ACC_STATIC | ClassFile.ACC_FINAL | ClassFile.ACC_SYNTHETIC)));
        // Exactly one matching call site must be found and the verifier must report no errors;
        // otherwise the class shape is treated as changed.
        if (sites[0] != 1 || !reader.verify(output).isEmpty()) {
            throw new SecurityException("Dialogue font shape changed");
        }
        // Method code is compared by position, which relies on the transforms keeping method
        // order. Every method with code except parseFnt must keep an identical code array.
        List<MethodModel> before = reader.parse(bytes).methods();
        List<MethodModel> after = reader.parse(output).methods();
        if (before.size() != after.size()) {
            throw new SecurityException("Dialogue font methods changed");
        }
        for (int i = 0; i < before.size(); i++) {
            MethodModel oldMethod = before.get(i);
            if (oldMethod.code().isPresent() && !oldMethod.methodName().equalsString("parseFnt")
                    && !Arrays.equals(((CodeAttribute) oldMethod.code().orElseThrow()).codeArray(),
                    ((CodeAttribute) after.get(i).code().orElseThrow()).codeArray())) {
                throw new SecurityException("Unrelated font method changed");
            }
        }
        return output;
    }

    private static String digest(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
