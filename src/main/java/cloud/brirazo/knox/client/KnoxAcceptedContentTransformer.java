/*
 * Rewrites two pinned engine classes as they load, so that a fixed set of Steam Workshop methods
 * and the file system's mod-folder listing hand their work to static methods of
 * KnoxAcceptedContent. transform checks each load first: the hook is active, the class name is
 * known, the loader is the system loader, it is a first definition, and it comes from the accepted
 * engine JAR. It then delegates to transformBytes, which checks the class digest, replaces the
 * body of each matched method through emit, and requires full coverage and a clean verify. Any
 * throwable becomes the first recorded failure, and successful names collect in a set that
 * transformedTargets snapshots.
 */
package cloud.brirazo.knox.client;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeModel;
import java.lang.classfile.MethodModel;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/** Rewrites pinned Steam Workshop and file-system methods so accepted-content lookups go through KnoxAcceptedContent. */
public final class KnoxAcceptedContentTransformer implements ClassFileTransformer {
    static final String WORKSHOP = "zombie/core/znet/SteamWorkshop";
    static final String FILESYSTEM = "zombie/ZomboidFileSystem";
    /**
     * The keys decide which classes transform intercepts at all. Each value is compared against
     * KnoxAcceptedContent.digest of the incoming bytes before anything is rewritten.
     */
    private static final Map<String, String> HASHES = Map.of(
            WORKSHOP, "591f10e66261219fdb76867c00588ee8d30f147b93c1182ff47dba2d9b23133b",
            FILESYSTEM, "9f902cc912c7802a08f80614f5f8d3b74f249fc5f2c0204eb759f2e74dda175e");
    /**
     * Applies only to WORKSHOP and maps each rewritten method name to its one accepted descriptor.
     * transformBytes requires every one of the nine entries to be matched exactly once.
     */
    private static final Map<String, String> METHODS = Map.ofEntries(
            Map.entry("GetInstalledItemFolders", "()[Ljava/lang/String;"), Map.entry("GetItemState", "(J)J"),
            Map.entry("GetItemInstallFolder", "(J)Ljava/lang/String;"), Map.entry("GetItemInstallTimeStamp", "(J)J"),
            Map.entry("SubscribeItem", "(JLzombie/core/znet/ISteamWorkshopCallback;)Z"),
            Map.entry("DownloadItem", "(JZLzombie/core/znet/ISteamWorkshopCallback;)Z"),
            Map.entry("GetQueryUGCResult", "(JI)Lzombie/core/znet/SteamUGCDetails;"),
            Map.entry("GetQueryUGCChildren", "(JI)[J"),
            Map.entry("getIDFromItemInstallFolder", "(Ljava/lang/String;)Ljava/lang/String;"));
    private static final ClassDesc HOOK = ClassDesc.of("cloud.brirazo.knox.client.KnoxAcceptedContent");
    /**
     * Owner used by emit for the invokevirtual calls to the n_ methods whose results are passed to
     * the hook.
     */
    private static final ClassDesc STEAM = ClassDesc.of("zombie.core.znet.SteamWorkshop");
    /**
     * Holds only the earliest throwable, because transform sets it with compareAndSet.
     */
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    /**
     * Synchronized because transform may run on whichever threads load classes; transformedTargets
     * locks it while copying.
     */
    private final Set<String> transformed = Collections.synchronizedSet(new HashSet<>());

    /** First failure recorded by transform, or null. */
    public Throwable failure() { return failure.get(); }

    /**
     * Returns a snapshot, so later loads do not change a set already handed out. The copy
     * iterates the set, so it holds the set's lock.
     */
    public Set<String> transformedTargets() { synchronized (transformed) { return Set.copyOf(transformed); } }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String name, Class<?> redefinedClass,
            ProtectionDomain domain, byte[] bytes) {
        // Returning null tells the instrumentation layer to keep the class bytes unchanged.
        if (!KnoxAcceptedContent.isActive() || !HASHES.containsKey(name)) return null;
        try {
            // A non-null redefinedClass means a redefinition or retransformation, so only a first
            // definition by the system loader is accepted.
            if (loader != ClassLoader.getSystemClassLoader() || redefinedClass != null)
                throw new SecurityException("Accepted-content target has an unexpected loader/redefinition");
            if (domain == null || domain.getCodeSource() == null) throw new SecurityException("Accepted-content target lacks an engine source");
            // toRealPath throws if the path does not exist, and the catch below records that as
            // the failure. Comparing the real path with the location rejects paths that resolve
            // somewhere else.
            Path location = Path.of(domain.getCodeSource().getLocation().toURI());
            if (!location.equals(KnoxAcceptedContent.engineJar()) || !location.toRealPath().equals(location))
                throw new SecurityException("Accepted-content target is outside the accepted engine JAR");
            byte[] output = transformBytes(name, bytes, loader);
            // The rewrite is computed before this check, but a second load of the same name still
            // fails here and its output is discarded.
            if (!transformed.add(name)) throw new SecurityException("Accepted-content target loaded twice");
            return output;
        } catch (Throwable failure) {
            this.failure.compareAndSet(null, failure);
            // One byte is not a valid class file, so the load does not receive either the original
            // or the rewritten class.
            return new byte[] { 0 };
        }
    }

    static byte[] transformBytes(String name, byte[] bytes, ClassLoader loader) {
        String expected = HASHES.get(name);
        // A null expected value can only arise when this static method is called directly with an
        // unlisted name.
        if (expected == null || !expected.equals(KnoxAcceptedContent.digest(bytes)))
            throw new SecurityException("Pinned accepted-content engine class changed");
        // The resolver parses class resources through the loader so that stack maps can be
        // generated for the new method bodies.
        ClassFile classFile = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(ClassHierarchyResolver.ofResourceParsing(loader)));
        Set<String> matched = new HashSet<>();
        byte[] output = classFile.transformClass(classFile.parse(bytes), (builder, element) -> {
            if (element instanceof MethodModel method) {
                String methodName = method.methodName().stringValue(), methodType = method.methodType().stringValue();
                boolean steam = name.equals(WORKSHOP);
                // For WORKSHOP, unlisted methods are copied unchanged. For FILESYSTEM, only
                // getAllModFolders is rewritten.
                if (steam ? !METHODS.containsKey(methodName) : !methodName.equals("getAllModFolders")) {
                    builder.with(element);
                    return;
                }
                // An overload reusing a matched name fails matched.add. A method with no code
                // (abstract or native) also fails, so every rewrite replaces an existing body.
                if (!methodType.equals(steam ? METHODS.get(methodName) : "(Ljava/util/List;)V")
                        || !matched.add(methodName) || method.code().isEmpty())
                    throw new SecurityException("Accepted-content native method shape changed");
                // Only the CodeModel is replaced; the flags, attributes and signature of the
                // method are kept.
                builder.transformMethod(method, (methodBuilder, methodElement) -> {
                    if (methodElement instanceof CodeModel) methodBuilder.withCode(code -> emit(code, methodName));
                    else methodBuilder.with(methodElement);
                });
            } else builder.with(element);
        });
        // WORKSHOP needs 9 matches and FILESYSTEM needs 1, and verify must report no errors for
        // the rewritten class.
        if (matched.size() != (name.equals(WORKSHOP) ? METHODS.size() : 1) || !classFile.verify(output).isEmpty())
            throw new SecurityException("Accepted-content transform did not cover its exact hooks");
        return output;
    }

    private static MethodTypeDesc type(String descriptor) { return MethodTypeDesc.ofDescriptor(descriptor); }

    /**
     * Each target is an instance method, so slot 0 is this and a long id fills slots 1–2. In
     * GetQueryUGCResult(JI), for example, the int argument is therefore loaded from slot 3.
     */
    private static void emit(CodeBuilder code, String method) {
        switch (method) {
            case "GetInstalledItemFolders" -> code.invokestatic(HOOK, "installedFolders", type("()[Ljava/lang/String;")).areturn();
            case "GetItemState" -> code.lload(1).invokestatic(HOOK, "itemState", type("(J)J")).lreturn();
            case "GetItemInstallFolder" -> code.lload(1).invokestatic(HOOK, "itemFolder", type("(J)Ljava/lang/String;")).areturn();
            case "GetItemInstallTimeStamp" -> code.lload(1).invokestatic(HOOK, "itemTimestamp", type("(J)J")).lreturn();
            // Both mutations pass only the item id. The callback and the boolean argument of
            // DownloadItem are ignored.
            case "SubscribeItem", "DownloadItem" -> code.lload(1).invokestatic(HOOK, "refuseMutation", type("(J)Z")).ireturn();
            case "getIDFromItemInstallFolder" -> code.aload(1).invokestatic(HOOK, "idFromFolder",
                    type("(Ljava/lang/String;)Ljava/lang/String;")).areturn();
            case "GetQueryUGCResult" -> code.aload(0).lload(1).iload(3)
                    .invokevirtual(STEAM, "n_GetQueryUGCResult", type("(JI)Lzombie/core/znet/SteamUGCDetails;"))
                    .invokestatic(HOOK, "projectResult", type("(Lzombie/core/znet/SteamUGCDetails;)Lzombie/core/znet/SteamUGCDetails;"))
                    .areturn();
            // The hook receives the raw n_GetQueryUGCChildren array together with this and the
            // same id and index.
            case "GetQueryUGCChildren" -> code.aload(0).lload(1).iload(3)
                    .invokevirtual(STEAM, "n_GetQueryUGCChildren", type("(JI)[J"))
                    .aload(0).lload(1).iload(3)
                    .invokestatic(HOOK, "projectChildren", type("([JLzombie/core/znet/SteamWorkshop;JI)[J")).areturn();
            case "getAllModFolders" -> code.aload(1).invokestatic(HOOK, "modFolders", type("(Ljava/util/List;)V")).return_();
            // Reached only by a name outside the cases above, which the METHODS and
            // getAllModFolders checks already exclude.
            default -> throw new SecurityException("Unexpected accepted-content hook");
        }
    }
}
