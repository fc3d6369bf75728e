/*
 * Makes the animator's optional mod animation scan tolerate missing folders by rewriting
 * AdvancedAnimator bytecode on its first load by the system class loader. transform gates on class
 * name and loader, transformReviewed checks the bytes against a pinned SHA-256, then wraps each
 * static searchFolders(URI, Path) call inside loadModMedia(String) so that a Path that does not
 * exist yields a new empty ArrayList instead of the call. status moves from WAITING to READY or
 * FAILED, and on any failure the class loads unmodified.
 */
package cloud.brirazo.knox.runtime;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.ClassTransform;
import java.lang.classfile.Label;
import java.lang.classfile.Opcode;
import java.lang.classfile.instruction.InvokeInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.ConstantDescs;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.HexFormat;

/** Presence-only view of the optional mod animation scan: missing directories yield an empty list. */
public final class KnoxOptionalAnimationDirectories implements ClassFileTransformer {
  private static final String TARGET = "zombie/core/skinnedmodel/advancedanimation/AdvancedAnimator";
  private static final String SHA256 = "59d3e9a1d52dd22ad7f8a51a318b11ed2d3aeccfee743826e7bd34ed4f286266";
  private static final ClassDesc POLICY = ClassDesc.of(KnoxOptionalAnimationDirectories.class.getName());
  /**
   * Volatile so a value written on the class-loading thread is visible to status() callers on
   * other threads.
   */
  private static volatile String status = "WAITING";

  public static void install(Instrumentation instrumentation) {
    // The false flag registers without retransformation support, so only initial class definitions
    // reach transform.
    instrumentation.addTransformer(new KnoxOptionalAnimationDirectories(), false);
  }

  public static String status() { return status; }

  /**
   * With NOFOLLOW_LINKS a symlink counts as present even if dangling, and notExists is also false
   * when existence cannot be determined; both cases keep the searchFolders call.
   */
  public static boolean missingOptionalDirectory(Path path) {
    return Files.notExists(path, LinkOption.NOFOLLOW_LINKS);
  }

  @Override public byte[] transform(
      Module module, ClassLoader loader, String className, Class<?> redefined,
      ProtectionDomain domain, byte[] bytes) {
    // Returning null tells the instrumentation to keep the class bytes as they are.
    if (!TARGET.equals(className)) return null;
    try {
      // Only a first definition by the system loader is accepted; anything else throws into the
      // catch and ends as FAILED.
      if (loader != ClassLoader.getSystemClassLoader() || redefined != null) {
        throw new IllegalStateException("unexpected AdvancedAnimator load");
      }
      byte[] transformed = transformReviewed(bytes, loader);
      status = "READY";
      System.out.println("[KnoxOptionalAnimationDirectories] READY");
      return transformed;
    } catch (Throwable e) {
      status = "FAILED";
      System.err.println("[KnoxOptionalAnimationDirectories] TRANSFORM_FAILED " + e);
      // Any error, including a hash or shape mismatch, leaves AdvancedAnimator unpatched rather
      // than stopping the load.
      return null;
    }
  }

  static byte[] transformReviewed(byte[] bytes, ClassLoader loader) throws Exception {
    // A single changed byte alters the digest and rejects the whole rewrite.
    if (!SHA256.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))) {
      throw new IllegalStateException("unreviewed AdvancedAnimator bytecode");
    }
    // The resolver parses class files through the target's loader so stack map frames can be
    // recomputed for the added branch.
    ClassFile classFile = ClassFile.of(
        ClassFile.ClassHierarchyResolverOption.of(ClassHierarchyResolver.ofResourceParsing(loader)));
    // A one-element array lets the lambda count matched calls.
    int[] scans = {0};
    byte[] transformed = classFile.transformClass(classFile.parse(bytes),
        ClassTransform.transformingMethodBodies(
            method -> method.methodName().equalsString("loadModMedia")
                && method.methodType().equalsString("(Ljava/lang/String;)Ljava/util/List;"),
            (code, element) -> {
              if (!(element instanceof InvokeInstruction invoke)
                  || invoke.opcode() != Opcode.INVOKESTATIC
                  || !invoke.owner().asInternalName().equals(TARGET)
                  || !invoke.name().equalsString("searchFolders")
                  || !invoke.type().equalsString(
                      "(Ljava/net/URI;Ljava/nio/file/Path;)Ljava/util/List;")) {
                code.with(element); return;
              }
              Label present = code.newLabel(), done = code.newLabel();
              // Stack trace: before the call it holds URI, Path; dup gives URI, Path, Path; the
              // check leaves URI, Path, boolean; ifeq jumps to present when false (folder exists).
              // Otherwise pop2 drops URI and Path, and new, dup, <init> leave one ArrayList, the
              // same List-typed slot searchFolders would leave.
              code.dup()
                  .invokestatic(POLICY, "missingOptionalDirectory",
                      MethodTypeDesc.of(ConstantDescs.CD_boolean, ClassDesc.of("java.nio.file.Path")))
                  .ifeq(present)
                  .pop2()
                  .new_(ClassDesc.of("java.util.ArrayList"))
                  .dup()
                  .invokespecial(ClassDesc.of("java.util.ArrayList"), "<init>",
                      MethodTypeDesc.of(ConstantDescs.CD_void))
                  .goto_(done)
                  .labelBinding(present)
                  .with(element)
                  .labelBinding(done);
              scans[0]++;
            }));
    // Exactly two searchFolders calls must have been wrapped and the result must verify with no
    // errors; otherwise the transform fails.
    if (scans[0] != 2 || !classFile.verify(transformed).isEmpty()) {
      throw new IllegalStateException("AdvancedAnimator optional mod scan shape changed");
    }
    return transformed;
  }
}
