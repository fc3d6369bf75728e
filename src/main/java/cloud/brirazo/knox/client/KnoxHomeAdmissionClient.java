/*
 * Installs a transformer that rewrites four pinned engine classes. The IsoPlayer preupdate, update
 * and postupdate methods and IsoCell.ProcessItems return immediately while held() is true.
 * GameLoadingState.enter first calls armLoading, which takes an intent from KnoxLoadingGateAgent
 * and so starts the hold. The boolean result of ClientPlayerDB.isAliveMainNetworkPlayer is passed
 * through canLoadHomeDeathSource. release ends the hold only once all four classes are transformed
 * and the caller presents the armed intent. Separately, inputState builds a one-line diagnostic
 * from UI focus, key bindings, hold flags, the player and the keyboard event queues.
 */
package cloud.brirazo.knox.client;

import cloud.brirazo.knox.runtime.KnoxSourceHandoffFreeze;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.MethodModel;
import java.lang.classfile.MethodTransform;
import java.lang.classfile.Opcode;
import java.lang.classfile.instruction.ReturnInstruction;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.lwjglx.input.KeyEventQueue;
import org.lwjglx.opengl.Display;

import zombie.Lua.LuaManager;
import zombie.ai.State;
import zombie.characters.BodyDamage.BodyDamage;
import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.input.GameKeyboard;
import zombie.input.KeybindId;
import zombie.input.KeyboardState;
import zombie.input.KeyboardStateCache;
import zombie.savefile.ClientPlayerDB;
import zombie.ui.UIElement;
import zombie.ui.UIElementInterface;
import zombie.ui.UIManager;
import zombie.ui.UITextEntryInterface;

/** Rewrites pinned engine classes so player and cell updates are held while home admission is pending. */
public final class KnoxHomeAdmissionClient implements ClassFileTransformer {
    /**
     * Owner of the static held, armLoading and canLoadHomeDeathSource calls injected into engine
     * bytecode.
     */
    private static final ClassDesc SELF = ClassDesc.of("cloud.brirazo.knox.client.KnoxHomeAdmissionClient");
    /**
     * Each key selects a class to rewrite. Each value is the lowercase hex SHA-256 that
     * transformReviewed requires of the incoming bytes.
     */
    private static final Map<String, String> DIGESTS = Map.of(
            "zombie/characters/IsoPlayer", "643585044a88ad1b29e8d5173774f66085c685c363ed10a89c0b79018de2874e",
            "zombie/savefile/ClientPlayerDB", "fbf2aea83f6147c239f961fe93df70797ca375c246263704f4b1a4889042a3d7",
            "zombie/iso/IsoCell", "6c261778f1fac0c660ba8b6167b9bf5d318e8bd126378e3c1b3667c9469910ab",
            "zombie/gameStates/GameLoadingState", "cd148fbad663f060c33915d8994c66d00dd1c9b220c551e5c9c5dc936a81cfa2");
    /**
     * An empty string means "none". The fields are volatile so that a hold armed on one thread is
     * seen by the injected checks running on others.
     */
    private static volatile String heldIntent = "", releasedIntent = "";
    /**
     * Names of successfully rewritten classes. A repeat add does not grow the set, so ready()
     * counts distinct classes.
     */
    private static final Set<String> transformed = ConcurrentHashMap.newKeySet();

    /**
     * canRetransform is false, so this transformer is not consulted when classes are
     * retransformed.
     */
    public static void install(Instrumentation instrumentation) { instrumentation.addTransformer(new KnoxHomeAdmissionClient(), false); }

    /**
     * If the gate agent returns an empty intent, nothing is held. Clearing releasedIntent means an
     * older release no longer takes the idempotent path in release.
     */
    public static void armLoading() { heldIntent = KnoxLoadingGateAgent.homeLoadingIntent(); releasedIntent = ""; }

    /**
     * The source handoff freeze holds updates on its own, even when no intent is armed.
     */
    public static boolean held() { return !heldIntent.isEmpty() || KnoxSourceHandoffFreeze.heldLocal(); }

    public static String intent() { return heldIntent; }

    public static boolean ready() {
        return transformed.size() == DIGESTS.size();
    }

    /** Client-local diagnostic of input focus, key bindings, hold state, actor and keyboard dispatch. */
    public static String inputState() {
        // The focus is classified as NONE, NON_UI (not a UIElement), VISIBLE, HIDDEN or
        // DEPTH_LIMIT.
        UITextEntryInterface focus = Core.currentTextEntryBox;
        String focusState = "NONE";
        if (focus != null) {
            focusState = "NON_UI";
            if (focus instanceof UIElement element) {
                focusState = "VISIBLE";
                int visited = 0;
                // The loop walks the parent chain and stops at the first invisible ancestor.
                // Boolean.TRUE.equals also treats a null isVisible as hidden. A chain longer than
                // 32 elements, for example 33, reports DEPTH_LIMIT.
                for (UIElement component = element; component != null; component = component.getParent()) {
                    if (++visited > 32) { focusState = "DEPTH_LIMIT"; break; }
                    if (!Boolean.TRUE.equals(component.isVisible())) { focusState = "HIDDEN"; break; }
                }
            }
        }
        Core core = Core.getInstance();
        return "loading=" + GameKeyboard.noEventsWhileLoading + " luaKeys=" + GameKeyboard.doLuaKeyPressed
                + " textEntry=" + (focus != null && focus.isDoingTextEntry()) + " focusVisibility=" + focusState
                + " inventoryKey=" + core.getKey(KeybindId.TOGGLE_INVENTORY)
                + " menuKey=" + core.getKey(KeybindId.MAIN_MENU)
                + " homeAdmissionHeld=" + !heldIntent.isEmpty()
                + " sourceFreezeHeld=" + KnoxSourceHandoffFreeze.heldLocal()
                + actorState(IsoPlayer.getInstance())
                + dispatchState()
                + keyboardEventState();
    }

    private static String dispatchState() {
        try {
            int keyConsumers = 0;
            boolean handoffConsumer = false;
            ArrayList<UIElementInterface> elements = UIManager.getUI();
            // With more than 256 UI elements, the scan is skipped so that the probe stays bounded.
            if (elements.size() > 256) return " dispatchProbe=LIMIT";
            for (UIElementInterface candidate : elements) {
                // Only visible elements that want key events count as consumers; the handoff flag
                // marks whether one of them is the named transfer panel.
                if (candidate == null || !Boolean.TRUE.equals(candidate.isVisible()) || !candidate.isWantKeyEvents()) continue;
                ++keyConsumers;
                if (candidate instanceof UIElement element && "NOX_HANDOFF_TRANSFER_PANEL_V1".equals(element.getUIName()))
                    handoffConsumer = true;
            }
            return " windowActive=" + Display.isActive()
                    + " keyDispatchThreadMatches=" + (LuaManager.thread == UIManager.defaultthread)
                    + " uiKeyConsumers=" + keyConsumers
                    + " handoffKeyConsumer=" + handoffConsumer;
        } catch (RuntimeException | LinkageError exception) { return " dispatchProbe=UNAVAILABLE"; }
    }

    /** Counts occupied and key-mapped event-queue slots, read by reflection. */
    private static String keyboardEventState() {
        try {
            // The cache field, the states field and the queue arrays are private, so each is read
            // by reflection after setAccessible.
            Field cacheField = GameKeyboard.class.getDeclaredField("s_keyboardStateCache");
            cacheField.setAccessible(true);
            Object cache = cacheField.get(null);
            Field statesField = KeyboardStateCache.class.getDeclaredField("states");
            statesField.setAccessible(true);
            KeyboardState[] states = (KeyboardState[]) statesField.get(cache);
            // Any layout other than exactly two states, each with 32-slot arrays, is reported as
            // UNAVAILABLE rather than guessed at.
            if (states == null || states.length != 2) return " eventProbe=UNAVAILABLE";
            Field nanosField = KeyEventQueue.class.getDeclaredField("nanoTimeEvents");
            Field keysField = KeyEventQueue.class.getDeclaredField("keyEvents");
            nanosField.setAccessible(true);
            keysField.setAccessible(true);
            int occupied = 0, mapped = 0;
            long newest = 0, mappedNewest = 0;
            for (KeyboardState state : states) {
                KeyEventQueue queue = state.getEventQueue();
                long[] nanos = (long[]) nanosField.get(queue);
                int[] keys = (int[]) keysField.get(queue);
                if (nanos == null || keys == null || nanos.length != 32 || keys.length != 32) return " eventProbe=UNAVAILABLE";
                for (int i = 0; i < nanos.length; ++i) {
                    // A slot counts as occupied when its timestamp is positive, and as mapped when
                    // its key code is also non-zero. For example, stamps {5, 9, 0} with keys {0,
                    // 30, 12} give occupied=2, mapped=1, newest=9 and mappedNewest=9.
                    if (nanos[i] <= 0L) continue;
                    ++occupied;
                    newest = Math.max(newest, nanos[i]);
                    if (keys[i] != 0) {
                        ++mapped;
                        mappedNewest = Math.max(mappedNewest, nanos[i]);
                    }
                }
            }
            return " eventProbe=READY eventSlots=" + occupied + " mappedKeySlots=" + mapped
                    + " eventNewestNs=" + newest + " mappedKeyNewestNs=" + mappedNewest;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            return " eventProbe=UNAVAILABLE";
        }
    }

    /**
     * The fields are appended in a fixed order; any RuntimeException from a getter collapses the
     * whole actor part to actorProbe=UNAVAILABLE.
     */
    private static String actorState(IsoPlayer player) {
        if (player == null) return " actorPresent=false";
        try {
            BodyDamage body = player.getBodyDamage();
            return " actorPresent=true"
                    + " actorDead=" + player.isDead()
                    + " actorHealth=" + player.getHealth()
                    + " actorBodyHealth=" + (body == null ? "NONE" : Float.toString(body.getOverallBodyHealth()))
                    + " actorDeathDone=" + player.isOnDeathDone()
                    + " actorBlocked=" + player.isBlockMovement()
                    + " actorAttackBlocked=" + player.isBannedAttacking()
                    + " actorGhost=" + player.isGhostMode()
                    + " actorInvisible=" + player.isInvisible()
                    + " actorSquare=" + (player.getCurrentSquare() != null)
                    + " actorState=" + nativeState(player);
        } catch (RuntimeException exception) { return " actorPresent=true actorProbe=UNAVAILABLE"; }
    }

    private static String nativeState(IsoPlayer player) {
        try {
            State state = player.getCurrentState();
            if (state == null) return "NONE";
            String name = state.getClass().getSimpleName();
            // Only simple names of 1 to 64 listed characters are printed. An anonymous class has
            // an empty simple name, so it reports UNKNOWN.
            return name.matches("[A-Za-z0-9_$]{1,64}") ? name : "UNKNOWN";
        } catch (RuntimeException exception) { return "UNAVAILABLE"; }
    }

    /**
     * direct is the value isAliveMainNetworkPlayer was about to return. true passes through
     * unchanged. false becomes true only while a death-recovery intent exists and the database
     * returns non-null player data for slot 1.
     */
    public static boolean canLoadHomeDeathSource(boolean direct, ClientPlayerDB database) {
        if (direct) return true;
        return !KnoxLoadingGateAgent.homeDeathRecoveryIntent().isEmpty()
                && database.getClientLoadNetworkPlayerData(1) != null;
    }

    /**
     * Example: with "A" armed and ready, release("A") returns true and clears the hold, a repeat
     * release("A") also returns true, and release("B") returns false. Before all four classes are
     * rewritten, every call returns false.
     */
    public static boolean release(String intent) {
        if (intent == null || intent.isEmpty() || !ready()) return false;
        if (intent.equals(releasedIntent) && heldIntent.isEmpty()) return true;
        if (!intent.equals(heldIntent)) return false;
        releasedIntent = intent;
        heldIntent = "";
        return true;
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String name, Class<?> redefinedClass,
            ProtectionDomain domain, byte[] classfileBuffer) {
        // Returning null leaves every class other than the four pinned ones untouched.
        if (!DIGESTS.containsKey(name)) return null;
        try {
            if (loader != ClassLoader.getSystemClassLoader() || redefinedClass != null)
                throw new SecurityException("HOME_ADMISSION_CLIENT_CLASS_LOADER_CHANGED");
            byte[] output = transformReviewed(name, classfileBuffer);
            // A name is recorded only after its rewrite succeeds, so ready() never counts a failed
            // class.
            transformed.add(name);
            if (ready()) System.out.println("[KnoxHomeAdmissionClient] READY capability=HOME_ADMISSION_V1");
            return output;
        } catch (Throwable failure) {
            System.err.println("[KnoxHomeAdmissionClient] FAILED class=" + name + " reason=" + failure);
            // One byte is not a valid class file, so the failing class is neither defined as
            // rewritten nor as original.
            return new byte[] { 0 };
        }
    }

    /**
     * The transform emits the preamble once at the start of the method body and copies every
     * original instruction after it.
     */
    private static CodeTransform before(Consumer<CodeBuilder> preamble) {
        return new CodeTransform() {
            @Override public void atStart(CodeBuilder code) { preamble.accept(code); }
            @Override public void accept(CodeBuilder code, CodeElement element) { code.with(element); }
        };
    }

    static byte[] transformReviewed(String name, byte[] bytes) throws Exception {
        String expected = DIGESTS.get(name);
        String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        if (!actual.equals(expected)) throw new SecurityException("HOME_ADMISSION_CLIENT_ABI_CHANGED");
        ClassFile classFile = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
                ClassHierarchyResolver.ofResourceParsing(ClassLoader.getSystemClassLoader())));
        // A one-element array, because the lambda below cannot assign a local counter.
        int[] count = { 0 };
        byte[] output = classFile.transformClass(classFile.parse(bytes), (builder, element) -> {
            if (!(element instanceof MethodModel method)) { builder.with(element); return; }
            String methodName = method.methodName().stringValue(), descriptor = method.methodType().stringValue();
            CodeTransform transform = null;
            // Each player update method gets an early void return whenever held() is true, so the
            // rest of its body is skipped.
            if (name.endsWith("/IsoPlayer") && Set.of("preupdate", "update", "postupdate").contains(methodName)
                    && descriptor.equals("()V")) {
                transform = before(code -> code.invokestatic(SELF, "held", MethodTypeDesc.ofDescriptor("()Z"))
                        .ifThen(then -> then.return_()));
            } else if (name.endsWith("/IsoCell") && methodName.equals("ProcessItems")
                    && descriptor.equals("(Ljava/util/Iterator;)V")) {
                transform = before(code -> code.invokestatic(SELF, "held", MethodTypeDesc.ofDescriptor("()Z"))
                        .ifThen(then -> then.return_()));
            } else if (name.endsWith("/GameLoadingState") && methodName.equals("enter") && descriptor.equals("()V")) {
                // armLoading runs before the original enter body, so the hold is armed before
                // loading proceeds.
                transform = before(code -> code.invokestatic(SELF, "armLoading", MethodTypeDesc.ofDescriptor("()V")));
            } else if (name.endsWith("/ClientPlayerDB") && methodName.equals("isAliveMainNetworkPlayer")
                    && descriptor.equals("()Z")) {
                // At each IRETURN, the int result is on the stack. aload(0) pushes this, and the
                // call consumes both and pushes the replacement boolean that the original IRETURN
                // then returns.
                transform = (code, codeElement) -> {
                    if (codeElement instanceof ReturnInstruction value && value.opcode() == Opcode.IRETURN)
                        code.aload(0).invokestatic(SELF, "canLoadHomeDeathSource",
                                MethodTypeDesc.ofDescriptor("(ZLzombie/savefile/ClientPlayerDB;)Z"));
                    code.with(codeElement);
                };
            }
            if (transform == null) builder.with(element);
            else {
                ++count[0];
                builder.transformMethod(method, MethodTransform.transformingCode(transform));
            }
        });
        // IsoPlayer must have all three update methods rewritten; each other class exactly one. An
        // overload with another descriptor is copied unchanged and not counted.
        if (count[0] != (name.endsWith("/IsoPlayer") ? 3 : 1) || !classFile.verify(output).isEmpty())
            throw new IllegalStateException("HOME_ADMISSION_CLIENT_TRANSFORM_SHAPE_CHANGED " + name);
        return output;
    }
}
