/*
 * Rewrites ScriptManager on its first load so LoadFile can skip or adjust certain script files,
 * under a strict call order. register must run before ScriptManager is loaded and adds the
 * transformer; finishInstallation then forces the class to load through the system loader, removes
 * the transformer, and throws unless transform succeeded. transform accepts one system-loader
 * first definition, passes the protection domain to KnoxObjectChangeSendTransformer.verifySource,
 * and calls transformReviewed, which checks a pinned SHA-256, injects the
 * KnoxOptionalScriptOverrides.shouldLoad guard at LoadFile entry and a
 * KnoxScriptSelfImports.repair call before stripComments, adds a marker field, and confirms no
 * other method's code changed.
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

/**
 * Narrow, fail-closed script compatibility layer.
 * It transforms only the pinned ScriptManager, guarding LoadFile with the optional script checks
 * and the self-import repair.
 */
public final class KnoxOptionalScriptTransformer implements ClassFileTransformer {
  private static final String TARGET = "zombie/scripting/ScriptManager";
  private static final String PIN = "8aee81a03fb7c09a9e9844ba9388a943aef9b313ea00017b8f2a33f16f4f0f99";
  private static final String MARKER = "KNOX_OPTIONAL_SCRIPT_PHASE_B42_21";
  /**
   * Keeps only the first failure from transform so finishInstallation can report it as the cause.
   */
  private final AtomicReference<Throwable> failure = new AtomicReference<>();
  /**
   * Hex digest of the emitted class; non-null both signals success and rejects any second
   * definition.
   */
  private volatile String transformed;
  /**
   * Read and written only inside the synchronized register, so a second registration in the same
   * JVM fails.
   */
  private static boolean registered;

  private KnoxOptionalScriptTransformer() {}

  public static synchronized KnoxOptionalScriptTransformer register(Instrumentation instrumentation) {
    if (registered) {
      throw new IllegalStateException("Optional script guard already registered");
    }
    // If ScriptManager were already loaded, its first definition would have passed by and the
    // guard could never apply.
    for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
      if (loaded.getName().equals(TARGET.replace('/', '.'))) {
        throw new IllegalStateException("ScriptManager loaded before optional script guard");
      }
    }
    KnoxOptionalScriptTransformer transformer = new KnoxOptionalScriptTransformer();
    instrumentation.addTransformer(transformer, false);
    registered = true;
    return transformer;
  }

  /** Loads ScriptManager, removes this transformer and fails unless the reviewed transform was applied. */
  public void finishInstallation(Instrumentation instrumentation) {
    Class<?> target;
    try {
      // Loading without initializing still defines the class, which is what triggers transform.
      target = Class.forName(TARGET.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
    } catch (Throwable e) {
      throw new IllegalStateException("Optional script target could not load", e);
    } finally {
      // The finally removes the transformer whether or not the load succeeded, so later class
      // loads are never touched.
      instrumentation.removeTransformer(this);
    }
    // transformed stays null if transform never ran for this class, for example when it was
    // already defined or loaded elsewhere.
    if (failure.get() != null || transformed == null) {
      throw new IllegalStateException("Optional script transform failed closed", failure.get());
    }
    // The loaded class and the marker field name are handed to
    // KnoxObjectChangeSendTransformer.attestLoaded.
    KnoxObjectChangeSendTransformer.attestLoaded(target, MARKER);
    System.out.println("[KnoxOptionalScriptOverrides] READY reviewed=" + KnoxOptionalScriptOverrides.REVIEWED.size()
        + " selfImports=" + KnoxScriptSelfImports.REVIEWED.size() + " transformed=" + transformed);
  }

  @Override public byte[] transform(Module module, ClassLoader loader, String name,
      Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (!TARGET.equals(name)) return null;
    try {
      // A SecurityException here is caught below and recorded, so the class still loads but
      // finishInstallation fails.
      if (loader != ClassLoader.getSystemClassLoader() || redefined != null || transformed != null) {
        throw new SecurityException("Optional scripts require native system first load");
      }
      KnoxObjectChangeSendTransformer.verifySource(domain);
      byte[] out = transformReviewed(bytes, loader);
      // Set only after every check in transformReviewed has passed.
      transformed = digest(out);
      return out;
    } catch (Throwable e) {
      failure.compareAndSet(null, e);
      // Returning null keeps the unmodified bytes; the recorded failure surfaces in
      // finishInstallation.
      return null;
    }
  }

  static byte[] transformReviewed(byte[] bytes, ClassLoader loader) throws Exception {
    if (!PIN.equals(digest(bytes))) throw new SecurityException("Pinned ScriptManager changed");
    ClassFile classFile = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
        ClassHierarchyResolver.ofResourceParsing(loader)));
    // anchors[0]: shouldLoad guards at LoadFile entry, anchors[1]: repair calls before stripComments.
    int[] anchors = {0, 0};
    // The first pass rewrites only LoadFile(ScriptLoadMode, String, boolean); the marker field is
    // added in a second pass over its output.
    byte[] importFixed = classFile.transformClass(classFile.parse(bytes),
        ClassTransform.transformingMethodBodies(
            method -> method.methodName().equalsString("LoadFile")
                && method.methodType().equalsString(
                    "(Lzombie/scripting/ScriptLoadMode;Ljava/lang/String;Z)V"),
            CodeTransform.ofStateful(() -> new CodeTransform() {
              // Runs once before LoadFile's first instruction; local slot 2 must be the String
              // argument, as in an instance method with this in slot 0, or verification below
              // fails.
              @Override public void atStart(CodeBuilder code) {
                anchors[0]++;
                Label proceed = code.newLabel();
                // When shouldLoad returns false, return_ exits the void method before any of its
                // own code runs; true jumps to proceed and the method continues unchanged.
                code.aload(2)
                    .invokestatic(ClassDesc.of(KnoxOptionalScriptOverrides.class.getName()),
                        "shouldLoad", MethodTypeDesc.of(ConstantDescs.CD_boolean, ConstantDescs.CD_String))
                    .ifne(proceed)
                    .return_()
                    .labelBinding(proceed);
              }

              @Override public void accept(CodeBuilder code, CodeElement element) {
                // Matches only the static ScriptParser.stripComments(String) call, whose String
                // argument is the script text.
                if (element instanceof InvokeInstruction invoke
                    && invoke.opcode() == Opcode.INVOKESTATIC
                    && invoke.owner().asInternalName().equals("zombie/scripting/ScriptParser")
                    && invoke.name().equalsString("stripComments")
                    && invoke.type().equalsString("(Ljava/lang/String;)Ljava/lang/String;")) {
                  anchors[1]++;
                  // Stack trace: the text is on the stack; aload(2) adds the path; repair(text,
                  // path) consumes both and leaves one String, so stripComments receives the
                  // possibly repaired text.
                  code.aload(2).invokestatic(
                      ClassDesc.of(KnoxScriptSelfImports.class.getName()), "repair",
                      MethodTypeDesc.of(ConstantDescs.CD_String, ConstantDescs.CD_String, ConstantDescs.CD_String));
                }
                // Every existing instruction is kept; the injected code only precedes it.
                code.with(element);
              }
            })));

    // Marker field, public static final synthetic.
    byte[] out = classFile.transformClass(classFile.parse(importFixed),
        ClassTransform.endHandler(builder -> builder.withField(MARKER, ConstantDescs.CD_int,
            ClassFile.ACC_PUBLIC | ClassFile.ACC_STATIC | ClassFile.ACC_FINAL | ClassFile.ACC_SYNTHETIC)));
    // Exactly one LoadFile method and exactly one stripComments call inside it must have been
    // found, and the class must verify with no errors.
    if (anchors[0] != 1 || anchors[1] != 1 || !classFile.verify(out).isEmpty()) {
      throw new SecurityException("ScriptManager shape changed");
    }
    // Methods are compared by position; the second pass adds only a field, so counts and order
    // should match.
    List<MethodModel> before = classFile.parse(bytes).methods(), after = classFile.parse(out).methods();
    if (before.size() != after.size()) throw new SecurityException("ScriptManager methods changed");
    for (int i = 0; i < before.size(); i++) {
      MethodModel oldMethod = before.get(i), newMethod = after.get(i);
      // Methods without code are skipped; for all others except LoadFile the raw bytecode must be
      // byte-identical.
      if (oldMethod.code().isPresent() && !oldMethod.methodName().equalsString("LoadFile")
          && !Arrays.equals(((CodeAttribute) oldMethod.code().orElseThrow()).codeArray(),
              ((CodeAttribute) newMethod.code().orElseThrow()).codeArray())) {
        throw new SecurityException("Unrelated script method changed");
      }
    }
    return out;
  }

  private static String digest(byte[] bytes) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }
}
