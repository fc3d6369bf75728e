/*
 * A class file transformer that inserts guard calls at the start of selected container methods
 * and, when enabled, selected vehicle methods. The same class supplies the static guards those
 * calls invoke. The guards read Lua mod-data tables. A vehicle with a non-blank garage id and a
 * workshop flag has seat 0 blocked and its setPhysicsActive arguments overwritten. A container
 * that passes managedHomeStash has its capacity read and written through the mod-data capacity.
 * transform checks each class against a pinned SHA-256, and transformBody requires an exact count
 * of patched methods and a clean verify.
 */
package cloud.brirazo.knox.runtime;

import java.lang.classfile.ClassFile;
import java.lang.classfile.ClassHierarchyResolver;
import java.lang.classfile.CodeBuilder;
import java.lang.classfile.CodeElement;
import java.lang.classfile.CodeTransform;
import java.lang.classfile.MethodModel;
import java.lang.classfile.MethodTransform;
import java.lang.classfile.Opcode;
import java.lang.constant.ClassDesc;
import java.lang.constant.MethodTypeDesc;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.HexFormat;
import java.util.function.Consumer;

import se.krka.kahlua.vm.KahluaTable;

import zombie.characters.IsoGameCharacter;
import zombie.inventory.ItemContainer;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoDeadBody;
import zombie.vehicles.BaseVehicle;

public final class KnoxGarageBoundaries implements ClassFileTransformer {
    private static final String VEHICLE = "zombie/vehicles/BaseVehicle";
    private static final String CONTAINER = "zombie/inventory/ItemContainer";
    private static final String VEHICLE_SHA =
            "354b166db919f8de692a5327b7afd01fefdbfb8021f0c99e2b2b44a3fe606de3";
    private static final String CONTAINER_SHA =
            "19ffefbabfc16ce3b40feb557189c4fbecdb752aa2c96e3daa8b8ec0542185d3";
    private static final ClassDesc GUARD = ClassDesc.of(KnoxGarageBoundaries.class.getName());
    private static final MethodTypeDesc WORKSHOP = MethodTypeDesc.ofDescriptor(
            "(Lzombie/vehicles/BaseVehicle;)Z");
    private static final MethodTypeDesc DRIVER = MethodTypeDesc.ofDescriptor(
            "(Lzombie/vehicles/BaseVehicle;I)Z");
    /**
     * When false, only the container class is patched by transform; composeVehicle can still
     * rewrite vehicle bytes directly.
     */
    private final boolean vehicleTransform;

    private KnoxGarageBoundaries(boolean vehicleTransform) {
        this.vehicleTransform = vehicleTransform;
    }

    public static void install(Instrumentation instrumentation, boolean vehicleTransform) {
        instrumentation.addTransformer(new KnoxGarageBoundaries(vehicleTransform), false);
    }

    public static boolean registered(BaseVehicle vehicle) {
        // A vehicle without mod data is never registered. The id must be a String, so a numeric id
        // also fails.
        if (vehicle == null || !vehicle.hasModData()) {
            return false;
        }
        Object id = vehicle.getModData().rawget("pcGarageVehicleId");
        return id instanceof String string && !string.isBlank();
    }

    public static boolean workshop(BaseVehicle vehicle) {
        return registered(vehicle)
                && Boolean.TRUE.equals(vehicle.getModData().rawget("pcGarageHomeWorkshop"));
    }

    public static boolean driverBlocked(BaseVehicle vehicle, int seat) {
        // Only seat 0 is ever blocked, and only on a workshop vehicle.
        return seat == 0 && workshop(vehicle);
    }

    /**
     * Returns true only for a world-placed container of type nox_home_stash whose parent object
     * owns it, still lies on its square, and carries a consistent set of mod-data keys. Every
     * capacity guard below depends on this check.
     */
    public static boolean managedHomeStash(ItemContainer container) {
        if (container == null || !"nox_home_stash".equals(container.getType())
                || container.getContainingItem() != null || container.getVehiclePart() != null) {
            return false;
        }
        IsoObject owner = container.getParent();
        // Excludes containers held by characters, corpses or vehicles, and parents whose own
        // container is a different object.
        if (owner == null || owner instanceof IsoGameCharacter || owner instanceof IsoDeadBody
                || owner instanceof BaseVehicle || owner.getContainer() != container
                || !owner.hasModData()) {
            return false;
        }
        IsoGridSquare square = owner.getSquare();
        if (square == null || !square.getObjects().contains(owner)) {
            return false;
        }
        KahluaTable properties = owner.getModData();
        if (!"PC_JASONS_HOUSE_EPHEMERAL_V2".equals(properties.rawget("PC_HideoutLayoutId"))
                || !Boolean.TRUE.equals(properties.rawget("PC_PhysicalStashContainer"))
                || !Boolean.FALSE.equals(properties.rawget("PC_ServerLedgerOnly"))) {
            return false;
        }
        Object accountKey = properties.rawget("PC_OwnerAccountKey");
        Object slot = properties.rawget("PC_HideoutSlot");
        Object partition = properties.rawget("PC_StashPartitionId");
        Object capacity = properties.rawget("PC_StashPartitionCapacity");
        // Slot must be a finite whole number of at least 1, partition a whole number from 1 to 10,
        // and capacity a finite multiple of 50 from 150 to 500. For example, capacity 250 passes
        // while 275 and 550 fail. A NaN partition fails because NaN never equals its rint.
        // Non-numeric values fail the instanceof tests.
        if (!(accountKey instanceof String account) || account.isBlank()
                || !(slot instanceof Number value) || !Double.isFinite(value.doubleValue())
                || value.doubleValue() < 1.0D || value.doubleValue() != Math.rint(value.doubleValue())
                || !(partition instanceof Number ledgerPartition)
                || ledgerPartition.doubleValue() < 1.0D
                || ledgerPartition.doubleValue() > 10.0D
                || ledgerPartition.doubleValue() != Math.rint(ledgerPartition.doubleValue())
                || !(capacity instanceof Number tierCapacity)
                || !Double.isFinite(tierCapacity.doubleValue())
                || tierCapacity.doubleValue() < 150.0D
                || tierCapacity.doubleValue() > 500.0D
                || tierCapacity.doubleValue() % 50.0D != 0.0D) {
            return false;
        }
        boolean facade = Boolean.TRUE.equals(properties.rawget("PC_HideoutStashFacade"));
        boolean expansion = Boolean.TRUE.equals(properties.rawget("PC_HideoutStashExpansion"));
        boolean relocated = Boolean.TRUE.equals(properties.rawget("PC_HideoutStashRelocated"));
        // Partitions 1 to 5 need the expansion flag clear and exactly one of facade or relocated
        // set. Partitions 6 to 10 need expansion set and the other two clear. For example,
        // partition 3 with facade true and relocated false passes, and partition 7 with facade
        // true fails.
        return ledgerPartition.intValue() <= 5 ? !expansion && facade != relocated
                : expansion && !facade && !relocated;
    }

    /**
     * The cast is guarded by managedHomeStash, which already proved the value is a Number. This
     * returns true only when the field already equals the partition capacity, so getCapacity then
     * returns the field directly.
     */
    public static boolean expandedHomeStash(ItemContainer container) {
        if (!managedHomeStash(container)) {
            return false;
        }
        Object capacity = container.getParent().getModData().rawget("PC_StashPartitionCapacity");
        return container.capacity == ((Number) capacity).intValue();
    }

    /**
     * A managed stash accepts only its mod-data capacity. Any other value returns false, and the
     * original setCapacity body then runs.
     */
    public static boolean setHomeStashCapacity(ItemContainer container, int capacity) {
        if (!managedHomeStash(container)) {
            return false;
        }
        Object expected = container.getParent().getModData().rawget("PC_StashPartitionCapacity");
        if (capacity != ((Number) expected).intValue()) {
            return false;
        }
        container.capacity = capacity;
        return true;
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String name,
                            Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // Returns null, leaving the bytes unchanged, for every other class, and for the vehicle
        // class when vehicleTransform is false.
        if (!CONTAINER.equals(name) && (!vehicleTransform || !VEHICLE.equals(name))) {
            return null;
        }
        try {
            // Only a first load through the system loader is accepted; retransformation or another
            // loader goes to the failure path.
            if (loader != ClassLoader.getSystemClassLoader() || redefined != null) {
                throw new IllegalStateException("unexpected garage class load");
            }
            String expected = VEHICLE.equals(name) ? VEHICLE_SHA : CONTAINER_SHA;
            String actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            if (!actual.equals(expected)) {
                throw new IllegalStateException("unreviewed garage bytecode");
            }
            byte[] out = transformBody(name, bytes, loader);
            System.out.println("[KnoxGarageBoundaries] READY " + name);
            return out;
        } catch (Throwable throwable) {
            System.err.println("[KnoxGarageBoundaries] FAILED " + name + " " + throwable);
            // Malformed bytes make the class load fail instead of loading unguarded.
            return new byte[] { 0 };
        }
    }

    /**
     * The action's code is emitted once at the start of the body, followed by every original
     * instruction unchanged.
     */
    private static CodeTransform before(Consumer<CodeBuilder> action) {
        return new CodeTransform() {
            @Override
            public void atStart(CodeBuilder builder) {
                action.accept(builder);
            }

            @Override
            public void accept(CodeBuilder builder, CodeElement element) {
                builder.with(element);
            }
        };
    }

    /**
     * Applies the vehicle patches without the digest and loader checks done in transform.
     */
    public static byte[] composeVehicle(byte[] bytes, ClassLoader loader) {
        return transformBody(VEHICLE, bytes, loader);
    }

    private static byte[] transformBody(
            String className, byte[] bytes, ClassLoader loader) {
        ClassFile classFile = ClassFile.of(
                ClassFile.ClassHierarchyResolverOption.of(
                        ClassHierarchyResolver.ofResourceParsing(loader)));
        // Counts patched methods; it is a single-element array so the lambda can update it.
        int[] patches = new int[1];
        byte[] out = classFile.transformClass(classFile.parse(bytes), (builder, element) -> {
            if (!(element instanceof MethodModel method)) {
                builder.with(element);
                return;
            }
            String methodName = method.methodName().stringValue();
            String methodType = method.methodType().stringValue();
            CodeTransform transform = null;
            // In getCapacity, an expanded stash returns the capacity field directly; otherwise the
            // original body runs.
            if (CONTAINER.equals(className) && methodName.equals("getCapacity")
                    && methodType.equals("()I")) {
                transform = before(code -> code.aload(0).invokestatic(GUARD,
                        "expandedHomeStash", MethodTypeDesc.ofDescriptor(
                                "(Lzombie/inventory/ItemContainer;)Z"))
                        .ifThen(then -> then.aload(0).getfield(
                                ClassDesc.of("zombie.inventory.ItemContainer"), "capacity",
                                ClassDesc.ofDescriptor("I")).ireturn()));
            } else if (CONTAINER.equals(className) && methodName.equals("setCapacity")
                    && methodType.equals("(I)V")) {
                // In setCapacity, the method returns early once the guard has stored the value; a
                // rejected value falls through to the original body.
                transform = before(code -> code.aload(0).iload(1).invokestatic(GUARD,
                        "setHomeStashCapacity",
                        MethodTypeDesc.ofDescriptor("(Lzombie/inventory/ItemContainer;I)Z"))
                        .ifThen(CodeBuilder::return_));
            } else if (VEHICLE.equals(className) && methodName.equals("setPhysicsActive")
                    && methodType.equals("(ZZ)V")) {
                // On a workshop vehicle, overwrites the two boolean parameters in place (slot 1 to
                // false, slot 2 to true) before the original body reads them.
                transform = before(code -> code.aload(0).invokestatic(GUARD,
                        "workshop", WORKSHOP).ifThen(then -> then.iconst_0().istore(1)
                        .iconst_1().istore(2)));
            } else if (VEHICLE.equals(className) && methodName.equals("setPassenger")
                    && methodType.equals("(ILzombie/characters/IsoGameCharacter;Lorg/joml/Vector3f;)Z")) {
                // Only when the character argument is non-null: refuses seat 0 of a workshop
                // vehicle by returning false.
                transform = before(code -> code.aload(2).ifThen(Opcode.IFNONNULL,
                        then -> then.aload(0).iload(1).invokestatic(GUARD, "driverBlocked", DRIVER)
                        .ifThen(inner -> inner.iconst_0().ireturn())));
            } else if (VEHICLE.equals(className) && (methodName.equals("isEnterBlocked")
                    || methodName.equals("isEnterBlocked2"))
                    && methodType.equals("(Lzombie/characters/IsoGameCharacter;I)Z")) {
                // Reports entry as blocked for seat 0 of a workshop vehicle; this applies to both
                // isEnterBlocked variants.
                transform = before(code -> code.aload(0).iload(2).invokestatic(GUARD,
                        "driverBlocked", DRIVER)
                        .ifThen(then -> then.iconst_1().ireturn()));
            } else if (VEHICLE.equals(className) && methodName.equals("canSwitchSeat")
                    && methodType.equals("(II)Z")) {
                // Refuses a switch when the second int argument is seat 0 on a workshop vehicle.
                transform = before(code -> code.aload(0).iload(2).invokestatic(GUARD,
                        "driverBlocked", DRIVER)
                        .ifThen(then -> then.iconst_0().ireturn()));
            } else if (VEHICLE.equals(className) && methodName.equals("switchSeat")
                    && methodType.equals("(Lzombie/characters/IsoGameCharacter;I)V")) {
                // switchSeat returns without doing anything when the target is seat 0 on a
                // workshop vehicle.
                transform = before(code -> code.aload(0).iload(2).invokestatic(GUARD,
                        "driverBlocked", DRIVER).ifThen(CodeBuilder::return_));
            }
            if (transform != null) {
                patches[0]++;
                builder.transformMethod(method, MethodTransform.transformingCode(transform));
            } else {
                builder.with(method);
            }
        });
        // The expected counts match the branches above: six vehicle methods and two container
        // methods. A renamed, overloaded or removed method changes the count and aborts.
        int expected = VEHICLE.equals(className) ? 6 : 2;
        if (patches[0] != expected || !classFile.verify(out).isEmpty()) {
            throw new IllegalStateException("garage boundary method shape changed: "
                    + className + " " + patches[0]);
        }
        return out;
    }
}
