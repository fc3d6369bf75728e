/*
 * Java agent that patches the client at startup and later releases the game's loading screen when
 * external mailbox files say the player is ready. premain fixes the profile root first, registers
 * every transformer, then calls each finishInstallation step, ending with the one that loads
 * MainScreenState. The patched MainScreenState.main calls startLoadingGate with its own arguments,
 * which checks them against the bootstrap profile and starts one daemon worker. Every 50 ms the
 * worker exposes helper classes to Lua, writes a heartbeat each second, reads the plan and ready
 * mailboxes under the profile's Lua directory, and forces a finished GameLoadingState to continue.
 * Mailboxes are key=value text files with version=1, written through a temporary file and a move.
 */
package cloud.brirazo.knox.client;

import cloud.brirazo.knox.runtime.KnoxDialogueFontTransformer;
import cloud.brirazo.knox.runtime.KnoxGarageBoundaries;
import cloud.brirazo.knox.runtime.KnoxObjectChangeSendTransformer;
import cloud.brirazo.knox.runtime.KnoxObjectPacketOrdering;
import cloud.brirazo.knox.runtime.KnoxOptionalAnimationDirectories;
import cloud.brirazo.knox.runtime.KnoxOptionalScriptTransformer;
import cloud.brirazo.knox.runtime.KnoxSourceHandoffFreeze;
import cloud.brirazo.knox.runtime.KnoxSourceHandoffFreezeTransformer;
import cloud.brirazo.knox.runtime.KnoxVehicleTowGuard;
import cloud.brirazo.knox.world.KnoxAnimalHoleGuardTransformer;
import cloud.brirazo.knox.world.KnoxStockDefinitionTransformer;

import java.io.IOException;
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
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Java agent that installs the client transformers and releases the game's loading state once the
 * handoff mailboxes report the player ready.
 */
public final class KnoxLoadingGateAgent {
    /**
     * Every mailbox name here and below is resolved under the profile root's Lua directory.
     */
    private static final String PLAN_FILE = "KnoxExtractionHandoff.plan.txt";
    private static final String READY_FILE = "KnoxExtractionLoading.ready.txt";
    private static final String ACK_FILE = "KnoxExtractionLoading.continued.txt";
    private static final String JVM_PROCESS_FILE = "KnoxExtractionJvm.process.txt";
    /**
     * readMailbox rejects any mailbox that is empty or larger than this 16 KiB cap, before reading
     * a line.
     */
    private static final long MAX_MAILBOX_BYTES = 16_384L;
    /**
     * 15 × 60 × 1,000 = 900,000 ms, so a ready signal older than fifteen minutes is ignored.
     */
    private static final long MAX_READY_AGE_MS = 15L * 60L * 1_000L;
    /**
     * A readyAtMs up to one minute ahead of this clock is still accepted, which allows for clock
     * skew between writers.
     */
    private static final long MAX_FUTURE_SKEW_MS = 60_000L;
    private static final long PROCESS_HEARTBEAT_INTERVAL_MS = 1_000L;
    /**
     * A random id fixed once per JVM, so readers of the heartbeat can tell a restarted process
     * from the same one.
     */
    private static final String PROCESS_GENERATION = UUID.randomUUID().toString();
    private static final long PROCESS_STARTED_AT_MS = Instant.now().toEpochMilli();
    /**
     * Increases on every heartbeat build, so the first heartbeat carries 1; a failed write still
     * uses up its number.
     */
    private static final AtomicLong PROCESS_HEARTBEAT_SEQUENCE = new AtomicLong();
    private static final String JVM_PROCESS_PHASE = "JVM_PROCESS_ACTIVE";
    /**
     * Mailbox keys must look like identifiers: "readyAtMs" passes, while "1a" or " phase" make the
     * whole file invalid.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    /**
     * A transfer id is 1 to 80 characters and starts with a letter or digit, so an empty or "-x"
     * id never matches.
     */
    private static final Pattern TRANSFER_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._:-]{0,79}");
    private static final String CACHE_PROPERTY = "nox.client.cachedir";
    private static final String CACHE_ARGUMENT = "-cachedir=";
    /**
     * Set by the first startLoadingGate call that passes validation; later calls return without a
     * second worker.
     */
    private static final AtomicBoolean WORKER_STARTED = new AtomicBoolean();

    private KnoxLoadingGateAgent() {
    }

    /**
     * Agent entry point; it throws, and so stops the launch, if any profile or installation check
     * fails.
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) throws IOException {
        // Called first so the profile properties are captured and checked before any transformer
        // or game class runs.
        profileRoot();
        // Agent arguments name one accepted content generation: root, generationSha, releaseId,
        // jarSha, payloadBytes, metadataBytes, chunkBytes. It is verified before any engine class
        // loads, and its transformer then routes the Workshop and mod lookups through it.
        if (agentArgs != null && !agentArgs.isEmpty()) {
            // With limit 7 the last field keeps any extra commas, so an eighth field makes
            // content[6] unparseable; fewer than seven fields throw an index error.
            var content = agentArgs.split(",", 7);
            KnoxAcceptedContent.activate(Path.of(content[0]), content[1], content[2], content[3],
                    new KnoxAcceptedContent.Budget(Long.parseLong(content[4]), Long.parseLong(content[5]),
                            Integer.parseInt(content[6])));
            // false registers without retransform capability, so only classes loaded from now on
            // are seen.
            instrumentation.addTransformer(new KnoxAcceptedContentTransformer(), false);
        }
        // register fails if MainScreenState is already loaded, because this transformer could no
        // longer patch it.
        var profileTransformer = new ProfileEntryTransformer();
        profileTransformer.register(instrumentation);
        var optionalScriptTransformer = KnoxOptionalScriptTransformer.register(instrumentation);
        var dialogueFontTransformer = KnoxDialogueFontTransformer.register(instrumentation);
        KnoxSourceHandoffFreezeTransformer.install(instrumentation);
        var objectChangeSendTransformer = KnoxObjectChangeSendTransformer.register(instrumentation);
        var animalHoleGuardTransformer = KnoxAnimalHoleGuardTransformer.register(instrumentation);
        var objectPacketOrdering = KnoxObjectPacketOrdering.install(instrumentation);
        KnoxOptionalAnimationDirectories.install(instrumentation);
        KnoxHomeAdmissionClient.install(instrumentation);
        KnoxVehicleSoundGuard.install(instrumentation);
        KnoxGarageBoundaries.install(instrumentation, false);
        KnoxVehicleTowGuard.install(instrumentation);
        KnoxVehicleKeySnapshotTransformer.install(instrumentation);
        KnoxWorldMarkerTextures.install(instrumentation);
        KnoxStockDefinitionTransformer.install(instrumentation);
        // All transformers are registered before any finishInstallation runs, so class loads
        // triggered by these checks pass through every transformer.
        animalHoleGuardTransformer.finishInstallation(instrumentation);
        objectChangeSendTransformer.finishInstallation(instrumentation);
        objectPacketOrdering.finishInstallation(instrumentation);
        dialogueFontTransformer.finishInstallation(instrumentation);
        optionalScriptTransformer.finishInstallation(instrumentation);
        // Runs just before the profile entry check, whose class load is the last step of premain.
        KnoxSourceHandoffFreezeTransformer.verifyInstalled();
        profileTransformer.finishInstallation();
    }

    /** Starts the gate as if the client had been launched without arguments. */
    static void startLoadingGate() {
        // With no arguments there is no -cachedir token, so this succeeds only when the cachedir
        // property is also unset.
        startLoadingGate(new String[0]);
    }

    /** Validates the arguments passed to the patched main method and starts the worker once. */
    public static void startLoadingGate(String[] arguments) {
        // Validation runs before the once-only check, so even a repeated call throws on mismatched
        // arguments.
        var root = validateClientArguments(arguments);
        var luaPath = root.resolve("Lua");
        // compareAndSet lets exactly one caller go past this point for the lifetime of the JVM.
        if (!WORKER_STARTED.compareAndSet(false, true)) {
            return;
        }
        try {
            // Writes a heartbeat immediately, so one exists before the worker thread has been
            // scheduled.
            writeProcessHeartbeat(luaPath);
        } catch (IOException | RuntimeException ignored) {
            // The worker writes the heartbeat again on its own schedule.
        }
        var thread = new Thread(() -> run(luaPath), "KnoxLoadingGate");
        // A daemon thread, so the gate never keeps the JVM alive after the game exits.
        thread.setDaemon(true);
        thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
        thread.start();
    }

    /** Returns the profile root fixed at bootstrap; fails if the profile properties changed since. */
    static Path profileRoot() {
        // Compares the live properties with those captured when ClientProfile first initialised;
        // the first call triggers that capture, so it always matches itself.
        var cache = System.getProperty(CACHE_PROPERTY);
        var home = System.getProperty("user.home");
        if (!Objects.equals(ClientProfile.CACHE_VALUE, cache)
                || !Objects.equals(ClientProfile.HOME_VALUE, home)) {
            throw new IllegalStateException("CLIENT_PROFILE_CHANGED_AFTER_BOOTSTRAP");
        }
        // If resolveProfileRoot threw during class initialisation, the first access fails with
        // ExceptionInInitializerError and later ones with NoClassDefFoundError.
        return ClientProfile.ROOT;
    }

    /**
     * Profile values captured on first use. Accepted roots are the Zomboid directory or the
     * Zomboid-NOX-Test directory under the user home. All other values fail closed.
     */
    private static final class ClientProfile {
        /**
         * Static fields initialise in textual order on first access, so both raw values are
         * recorded before the root is resolved from them.
         */
        private static final String CACHE_VALUE = System.getProperty(CACHE_PROPERTY);
        private static final String HOME_VALUE = System.getProperty("user.home");
        private static final Path ROOT = resolveProfileRoot();
    }

    /**
     * Both the home and the configured paths go through canonicalProfilePath, so a relative,
     * aliased or malformed value fails here.
     */
    private static Path resolveProfileRoot() {
        var home = canonicalProfilePath(System.getProperty("user.home"));
        var configured = System.getProperty(CACHE_PROPERTY);
        // No cachedir property means the default home/Zomboid, which is still checked for
        // aliasing.
        if (configured == null) {
            return canonicalProfilePath(home.resolve("Zomboid").toString());
        }
        var cacheRoot = canonicalProfilePath(configured);
        // Exact path equality: with home /home/u, only /home/u/Zomboid or /home/u/Zomboid-NOX-Test
        // is accepted.
        if (cacheRoot.equals(home.resolve("Zomboid"))
                || cacheRoot.equals(home.resolve("Zomboid-NOX-Test"))) {
            return cacheRoot;
        }
        throw new IllegalStateException("CLIENT_PROFILE_OUTSIDE_INSTALLATION");
    }

    /**
     * Accepts one well-formed "-cachedir=PATH" token, ignores unrelated arguments, and rejects
     * "-cachedir PATH", empty, duplicate, or mismatched profile requests.
     */
    static Path validateClientArguments(String[] arguments) {
        // A null array is rejected outright, whereas an empty array is valid.
        if (arguments == null) {
            throw new IllegalStateException("CLIENT_PROFILE_ARGUMENTS_MISSING");
        }
        var root = profileRoot();
        String argumentProfile = null;
        for (var argument : arguments) {
            // Only tokens starting with "-cachedir" are examined, and all other arguments pass
            // through.
            if (argument == null || !argument.startsWith("-cachedir")) {
                continue;
            }
            // "-cachedir", "-cachedirX" or a second "-cachedir=" token each end validation here.
            if (!argument.startsWith(CACHE_ARGUMENT) || argumentProfile != null) {
                throw new IllegalStateException("CLIENT_PROFILE_ARGUMENT_AMBIGUOUS");
            }
            argumentProfile = argument.substring(CACHE_ARGUMENT.length());
        }

        // The property and the argument must both be present or both be absent. For example, a
        // property with no argument throws the mismatch error.
        boolean hasProperty = System.getProperty(CACHE_PROPERTY) != null;
        if (!hasProperty && argumentProfile == null) {
            return root;
        }
        if (!hasProperty || argumentProfile == null
                || !root.equals(canonicalProfilePath(argumentProfile))) {
            throw new IllegalStateException("CLIENT_PROFILE_ARGUMENT_MISMATCH");
        }
        return root;
    }

    private static Path canonicalProfilePath(String value) {
        try {
            // Rejects null, blank, padded, control-character or quote-containing values, and
            // values embedding another "-cachedir=".
            if (value == null || value.isBlank() || !value.equals(value.trim())
                    || value.chars().anyMatch(character -> character < 0x20 || character == '"')
                    || value.contains(CACHE_ARGUMENT)) {
                throw new IllegalStateException("CLIENT_PROFILE_PATH_INVALID");
            }
            var path = Path.of(value);
            // The path must be absolute, must not be a root, must be free of "." or ".." segments,
            // and must not start like a UNC or double-slash path.
            if (!path.isAbsolute() || path.getParent() == null || !path.equals(path.normalize())
                    || value.startsWith("\\\\") || value.startsWith("//")) {
                throw new IllegalStateException("CLIENT_PROFILE_PATH_INVALID");
            }
            // Only the nearest existing ancestor is checked for links or aliasing.
            for (var ancestor = path; ancestor != null; ancestor = ancestor.getParent()) {
                if (!Files.exists(ancestor, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                if (Files.isSymbolicLink(ancestor)
                        || !Files.isDirectory(ancestor, LinkOption.NOFOLLOW_LINKS)
                        || !ancestor.toRealPath().equals(ancestor)) {
                    throw new IllegalStateException("CLIENT_PROFILE_PATH_ALIASED");
                }
                break;
            }
            return path;
        } catch (IOException | InvalidPathException clientProfilePathInvalid) {
            throw new IllegalStateException("CLIENT_PROFILE_PATH_INVALID", clientProfilePathInvalid);
        }
    }

    /**
     * Rewrites MainScreenState.main so that startLoadingGate receives main's argument array before
     * any original instruction runs.
     */
    private static final class ProfileEntryTransformer implements ClassFileTransformer {
        private static final String TARGET = "zombie/gameStates/MainScreenState";
        /**
         * The hex SHA-256 of the only accepted MainScreenState class bytes; any other build is
         * refused.
         */
        private static final String PIN =
                "9f17e1516c62eca74e83d8a7cb838221f72d9e6514ad2fac1f200fb7834ee5c1";
        /**
         * Volatile because transform may set it on the loading thread while finishInstallation
         * reads it.
         */
        private volatile boolean ready;

        void register(Instrumentation instrumentation) {
            // Scans already-loaded classes because a non-retransforming transformer cannot change
            // a class defined earlier.
            for (var loaded : instrumentation.getAllLoadedClasses()) {
                if (loaded.getName().equals(TARGET.replace('/', '.'))) {
                    throw new IllegalStateException("CLIENT_PROFILE_MAIN_ALREADY_LOADED");
                }
            }
            instrumentation.addTransformer(this, false);
        }

        void finishInstallation() {
            try {
                // Loads the class without initialising it, which passes its bytes through
                // transform on this thread.
                Class.forName(TARGET.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
            } catch (ClassNotFoundException missing) {
                throw new IllegalStateException("CLIENT_PROFILE_MAIN_MISSING", missing);
            }
            // If the transform failed, ready stays false; the one-byte replacement class also
            // makes the load itself fail.
            if (!ready) {
                throw new IllegalStateException("CLIENT_PROFILE_MAIN_NOT_GUARDED");
            }
            System.out.println("[KnoxLoadingGateAgent] READY capability=CLIENT_PROFILE_ENTRY_V1");
        }

        @Override
        public byte[] transform(
                Module module,
                ClassLoader loader,
                String className,
                Class<?> classBeingRedefined,
                ProtectionDomain protectionDomain,
                byte[] classFileBuffer) {
            // Returning null leaves every other class unchanged.
            if (!TARGET.equals(className)) {
                return null;
            }
            try {
                // Accepts only the first definition by the system loader with exactly the pinned
                // bytes; anything else goes to the failure path below.
                if (loader != ClassLoader.getSystemClassLoader() || classBeingRedefined != null
                        || !PIN.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(classFileBuffer)))) {
                    throw new SecurityException("CLIENT_PROFILE_MAIN_ABI_CHANGED");
                }
                // The resolver reads class files from the system loader, which the stack map
                // regeneration needs for the modified method.
                var classFile = ClassFile.of(ClassFile.ClassHierarchyResolverOption.of(
                        ClassHierarchyResolver.ofResourceParsing(ClassLoader.getSystemClassLoader())));
                // A one-element array serves as a counter that the lambda can change.
                var sawMain = new int[]{0};
                var result = classFile.transformClass(classFile.parse(classFileBuffer), (builder, element) -> {
                    // Matches by name and the String[]-to-void descriptor, so any overload with
                    // another signature is copied unchanged.
                    if (element instanceof MethodModel method
                            && method.methodName().equalsString("main")
                            && method.methodType().equalsString("([Ljava/lang/String;)V")) {
                        sawMain[0]++;
                        builder.transformMethod(method, MethodTransform.transformingCode(new CodeTransform() {
                            @Override
                            public void atStart(CodeBuilder code) {
                                // Slot 0 holds main's String[] parameter in a static method, and
                                // it is passed to startLoadingGate.
                                code.aload(0)
                                        .invokestatic(
                                                ClassDesc.of("cloud.brirazo.knox.client.KnoxLoadingGateAgent"),
                                                "startLoadingGate",
                                                MethodTypeDesc.ofDescriptor("([Ljava/lang/String;)V"));
                            }

                            @Override
                            public void accept(CodeBuilder code, CodeElement element) {
                                // Every original instruction is copied unchanged after the
                                // injected call.
                                code.with(element);
                            }
                        }));
                    } else {
                        builder.with(element);
                    }
                });
                // Exactly one main must have been patched and the verifier must report no errors,
                // or the result is discarded.
                if (sawMain[0] != 1 || !classFile.verify(result).isEmpty()) {
                    throw new IllegalStateException("CLIENT_PROFILE_MAIN_SHAPE_CHANGED");
                }
                ready = true;
                return result;
            } catch (Throwable profileEntryTransformFailed) {
                System.err.println("[KnoxLoadingGateAgent] CLIENT_PROFILE_MAIN_FAILED reason="
                        + profileEntryTransformFailed);
                // A single byte is not a valid class file, so defining MainScreenState fails
                // rather than running unpatched.
                return new byte[]{0};
            }
        }
    }

    private static void run(Path luaPath) {
        // Holds the last candidate released, so the same readiness is not released twice; a
        // missing candidate clears it, and an identical one can later be released again.
        Candidate released = null;
        // The Lua environment that last received the helper classes, compared by identity.
        Object exposedEnvironment = null;
        // Zero makes the first pass write a heartbeat at once.
        long nextProcessHeartbeatMs = 0L;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    // Repeated on every pass; after success the same environment comes back, so no
                    // work is repeated.
                    exposedEnvironment = exposeAdmissionGuard(exposedEnvironment);
                } catch (ReflectiveOperationException ignored) {
                    // LuaManager is not available yet; retried on the next pass.
                }
                long heartbeatNowMs = Instant.now().toEpochMilli();
                if (heartbeatNowMs >= nextProcessHeartbeatMs) {
                    writeProcessHeartbeat(luaPath);
                    nextProcessHeartbeatMs = heartbeatNowMs + PROCESS_HEARTBEAT_INTERVAL_MS;
                }

                var candidate = candidate(luaPath);
                if (candidate == null) {
                    released = null;
                } else if (!candidate.equals(released) && releaseCurrentLoadingState()) {
                    // The acknowledgement is written only after forceDone has been confirmed set.
                    writeAcknowledgement(luaPath, candidate);
                    released = candidate;
                    System.out.println("[KnoxLoadingGateAgent] LOADING_GATE_RELEASED");
                }
            } catch (IOException | ReflectiveOperationException | RuntimeException ignored) {
                // Retried on the next pass.
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag, which the while condition checks to end the loop.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Returns the persisted HOME admission id, or an empty string when the plan targets elsewhere. */
    static String homeLoadingIntent() {
        // Calls profileRoot, so it throws if the profile properties changed after bootstrap.
        var luaPath = profileRoot().resolve("Lua");
        try {
            var plan = readMailbox(luaPath.resolve(PLAN_FILE));
            // A missing or malformed plan, or one aimed at a target other than HOME, yields "" and
            // no error.
            if (plan == null || !"HOME".equals(plan.get("targetKind"))) {
                return "";
            }
            var transferId = plan.getOrDefault("transferId", "");
            // A HOME plan that is not CONNECTING or lacks a valid transferId throws, unlike the
            // death-recovery check, which returns "".
            if (!"CONNECTING".equals(plan.get("phase"))
                    || !TRANSFER_ID.matcher(transferId).matches()) {
                throw new IllegalStateException("HOME_ADMISSION_PLAN_INVALID");
            }
            return transferId;
        } catch (IOException homePlanUnreadable) {
            // Read errors become IllegalStateException, so callers see one unchecked failure type.
            throw new IllegalStateException("HOME_ADMISSION_PLAN_UNREADABLE", homePlanUnreadable);
        }
    }

    /**
     * Detects the HOME death-recovery case from the handoff mailboxes. Any absent or ambiguous
     * signal returns an empty string.
     */
    static String homeDeathRecoveryIntent() {
        var luaPath = profileRoot().resolve("Lua");
        try {
            var plan = readMailbox(luaPath.resolve(PLAN_FILE));
            // A second ready mailbox, separate from the loading READY_FILE used by candidate.
            var ready = readMailbox(luaPath.resolve("KnoxExtractionHandoff.ready.txt"));
            if (plan == null || ready == null
                    || !"HOME".equals(plan.get("targetKind"))
                    || !"CONNECTING".equals(plan.get("phase"))
                    || !"HOME_DEATH_RECOVERY".equals(plan.get("characterCreationMode"))
                    || "1".equals(plan.get("deathReturn"))
                    || !"HOME".equals(ready.get("targetKind"))
                    || !"HOME_DEATH_RECOVERY".equals(ready.get("characterCreationMode"))) {
                return "";
            }
            var transferId = plan.getOrDefault("transferId", "");
            if (!TRANSFER_ID.matcher(transferId).matches()
                    || !transferId.equals(ready.get("handoffId"))
                    || ready.getOrDefault("username", "").isBlank()
                    || Long.parseLong(ready.getOrDefault("expiresAt", "0"))
                    < System.currentTimeMillis() / 1_000L) {
                return "";
            }
            return transferId;
        } catch (IOException | NumberFormatException optionalRecoveryMailboxUnavailable) {
            return "";
        }
    }

    /** Exposes the client helper classes to Lua once LuaManager's environment is ready. */
    private static Object exposeAdmissionGuard(Object exposedEnvironment) throws ReflectiveOperationException {
        // Before the game classes are loadable, this throws ClassNotFoundException, which run
        // catches and retries on the next pass.
        var luaManager = Class.forName("zombie.Lua.LuaManager");
        var environment = luaManager.getField("env").get(null);
        var exposer = luaManager.getField("exposer").get(null);
        // An unset environment or exposer waits, and an environment already handled is skipped; a
        // different environment object is exposed again.
        if (environment == null || exposer == null || environment == exposedEnvironment) {
            return exposedEnvironment;
        }
        // Wait until the vanilla globals have been registered in the environment.
        var kahluaTable = Class.forName("se.krka.kahlua.vm.KahluaTable");
        // Uses the vanilla global getGameTime as a sign that the standard globals are installed.
        var alreadyCallable = kahluaTable.getMethod("rawget", Object.class)
                .invoke(environment, "getGameTime");
        if (alreadyCallable == null) {
            return exposedEnvironment;
        }
        // Each class is first marked exposed, then bound into the environment; the three classes
        // follow the same pair of calls.
        exposer.getClass().getMethod("setExposed", Class.class)
                .invoke(exposer, KnoxHomeAdmissionClient.class);
        exposer.getClass().getMethod("exposeLikeJava", Class.class, kahluaTable)
                .invoke(exposer, KnoxHomeAdmissionClient.class, environment);
        exposer.getClass().getMethod("setExposed", Class.class)
                .invoke(exposer, KnoxNativeConsent.class);
        exposer.getClass().getMethod("exposeLikeJava", Class.class, kahluaTable)
                .invoke(exposer, KnoxNativeConsent.class, environment);
        exposer.getClass().getMethod("setExposed", Class.class)
                .invoke(exposer, KnoxSourceHandoffFreeze.class);
        exposer.getClass().getMethod("exposeLikeJava", Class.class, kahluaTable)
                .invoke(exposer, KnoxSourceHandoffFreeze.class, environment);
        // The returned environment becomes run's exposedEnvironment, so later passes skip it.
        return environment;
    }

    /**
     * Returns null unless the plan and ready mailboxes agree on one fresh transfer; each check
     * below ends the search.
     */
    private static Candidate candidate(Path luaPath) throws IOException {
        var plan = readMailbox(luaPath.resolve(PLAN_FILE));
        if (plan == null || !"CONNECTING".equals(plan.get("phase"))) {
            return null;
        }
        var ready = readMailbox(luaPath.resolve(READY_FILE));
        if (ready == null || !"PLAYER_READY".equals(ready.get("phase"))) {
            return null;
        }
        var transferId = ready.getOrDefault("transferId", "");
        // Both mailboxes must carry the same valid transfer id.
        if (!TRANSFER_ID.matcher(transferId).matches() || !transferId.equals(plan.get("transferId"))) {
            return null;
        }
        var targetKind = ready.getOrDefault("targetKind", "");
        // The target kinds must match each other and be LOGIN, HOME or RAID.
        if (!targetKind.equals(plan.get("targetKind")) || !List.of("LOGIN", "HOME", "RAID").contains(targetKind)) {
            return null;
        }

        long readyAtMs;
        try {
            // A missing readyAtMs defaults to 0, which the range check below rejects.
            readyAtMs = Long.parseLong(ready.getOrDefault("readyAtMs", "0"));
        } catch (NumberFormatException ignored) {
            return null;
        }
        // For example, with now = 1,000,000: readyAtMs 1,050,000 gives age −50,000 and passes,
        // while readyAtMs 90,000 gives age 910,000, which exceeds 900,000 and is rejected.
        long ageMs = Instant.now().toEpochMilli() - readyAtMs;
        if (readyAtMs <= 0L || ageMs < -MAX_FUTURE_SKEW_MS || ageMs > MAX_READY_AGE_MS) {
            return null;
        }
        // Record equality compares all three fields, so a rewritten ready file with a new
        // readyAtMs counts as a new candidate.
        return new Candidate(transferId, targetKind, readyAtMs);
    }

    private static Map<String, String> readMailbox(Path file) throws IOException {
        // A missing file returns null rather than throwing, which callers treat as "no signal".
        if (!file.toFile().isFile()) {
            return null;
        }
        // Reads the attributes without following links, so a symbolic link is detected here even
        // though isFile followed it.
        var attributes = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (attributes.isSymbolicLink() || !attributes.isRegularFile()
                || attributes.size() <= 0 || attributes.size() > MAX_MAILBOX_BYTES) {
            return null;
        }

        var values = new HashMap<String, String>();
        // Malformed UTF-8 makes readAllLines throw an IOException, which reaches the caller.
        for (var line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int separator = line.indexOf('=');
            // A line with no '=' (−1) or with an empty key (0) invalidates the whole file.
            if (separator < 1) {
                return null;
            }
            var key = line.substring(0, separator);
            if (!KEY.matcher(key).matches()
                    || values.putIfAbsent(key, line.substring(separator + 1).trim()) != null) {
                return null;
            }
        }
        // The file must declare version=1, or it is treated as absent.
        return "1".equals(values.get("version")) ? values : null;
    }

    private static boolean releaseCurrentLoadingState() throws ReflectiveOperationException {
        var gameWindowClass = Class.forName("zombie.GameWindow");
        var states = gameWindowClass.getField("states").get(null);
        if (states == null) {
            return false;
        }

        var current = states.getClass().getField("current").get(states);
        // Acts only while the game's current state is GameLoadingState, matched by class name.
        if (current == null || !"zombie.gameStates.GameLoadingState".equals(current.getClass().getName())) {
            return false;
        }

        var lookup = MethodHandles.privateLookupIn(current.getClass(), MethodHandles.lookup());
        // The loading state's static done flag must already be true; only then is forceDone set.
        if (!(boolean) lookup.findStaticVarHandle(current.getClass(), "done", boolean.class).getVolatile()) {
            return false;
        }
        var forceDone = lookup.findVarHandle(current.getClass(), "forceDone", boolean.class);
        forceDone.setVolatile(current, true);
        // Reads the field back, so true is returned only when the write is seen.
        return (boolean) forceDone.getVolatile(current);
    }

    private static void writeAcknowledgement(Path luaPath, Candidate candidate) throws IOException {
        // The trailing empty string gives a final newline; updatedAt is in epoch seconds, while
        // readyAtMs stays in milliseconds.
        writeAtomically(luaPath, ACK_FILE, String.join("\n", List.of(
                "version=1",
                "transferId=" + candidate.transferId(),
                "targetKind=" + candidate.targetKind(),
                "phase=GATE_RELEASED",
                "readyAtMs=" + candidate.readyAtMs(),
                "updatedAt=" + Instant.now().getEpochSecond(),
                "")));
    }

    /** Writes the live process heartbeat mailbox. */
    private static void writeProcessHeartbeat(Path luaPath) throws IOException {
        // The status fields copy the vehicle guards' and consent states at write time; complete=1
        // is the last key.
        writeAtomically(luaPath, JVM_PROCESS_FILE, String.join("\n", List.of(
                "version=1",
                "phase=" + JVM_PROCESS_PHASE,
                "generation=" + PROCESS_GENERATION,
                "gamePid=" + ProcessHandle.current().pid(),
                "startedAtMs=" + PROCESS_STARTED_AT_MS,
                "heartbeatAtMs=" + Instant.now().toEpochMilli(),
                "heartbeatSequence=" + PROCESS_HEARTBEAT_SEQUENCE.incrementAndGet(),
                "vehicleSoundGuard=" + KnoxVehicleSoundGuard.status(),
                "vehicleTowGuard=" + KnoxVehicleTowGuard.status(),
                "nativeConsent=" + KnoxNativeConsent.status(),
                "complete=1",
                "")));
    }

    private static void writeAtomically(Path directory, String filename, String content) throws IOException {
        // Creates the Lua directory on first use.
        if (!directory.toFile().isDirectory()) {
            Files.createDirectories(directory);
        }
        var target = directory.resolve(filename);
        // The temporary file sits in the target directory, so the move stays on one file system;
        // the random UUID keeps concurrent writers apart.
        var temporary = directory.resolve("." + filename + "." + UUID.randomUUID() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        boolean moved = false;
        try {
            // An atomic replace means readers see either the old file or the complete new one.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            moved = true;
        } catch (AtomicMoveNotSupportedException atomicMoveUnsupported) {
            // Falls back to a plain replace where atomic moves are unsupported.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            moved = true;
        } finally {
            // If the move failed, the temporary file is deleted and the move error still
            // propagates.
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * One released readiness signal; its fields are copied into the acknowledgement.
     */
    private record Candidate(String transferId, String targetKind, long readyAtMs) {
    }
}
