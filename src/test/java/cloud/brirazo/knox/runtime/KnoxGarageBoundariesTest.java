/*
 * Checks the home-stash rules of KnoxGarageBoundaries on containers built by stash(), and the
 * BaseVehicle class that composeVehicle produces. In the vehicle test, the sound guard alone
 * refuses the engine's BaseVehicle bytes and reports FAILED, while the composed bytes are defined
 * in an isolated class loader and driven through reflection.
 */
package cloud.brirazo.knox.runtime;

import static cloud.brirazo.knox.Pins.engineClass;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.stream.Stream;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import cloud.brirazo.knox.client.KnoxVehicleSoundGuard;
import se.krka.kahlua.vm.KahluaTable;
import zombie.inventory.InventoryItem;
import zombie.inventory.ItemContainer;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoDeadBody;
import zombie.vehicles.BaseVehicle;

class KnoxGarageBoundariesTest {
    private static final String VEHICLE = "zombie/vehicles/BaseVehicle";

    /** A home stash container on a placed object, with its ledger fields in the object's mod data. */
    private static ItemContainer stash(IsoObject owner, double partition, double capacity, String... flags) {
        var container = new ItemContainer();
        container.type = "nox_home_stash";
        container.parent = owner;
        // The container and its object point at each other, and the object is added to a fresh
        // square's object list. The "lifted" case breaks that list membership.
        owner.container = container;
        owner.square = new IsoGridSquare();
        owner.square.getObjects().add(owner);
        KahluaTable data = owner.getModData();
        data.rawset("PC_HideoutLayoutId", "PC_JASONS_HOUSE_EPHEMERAL_V2");
        data.rawset("PC_PhysicalStashContainer", true);
        data.rawset("PC_ServerLedgerOnly", false);
        data.rawset("PC_OwnerAccountKey", "account-1");
        data.rawset("PC_HideoutSlot", 1.0);
        data.rawset("PC_StashPartitionId", partition);
        data.rawset("PC_StashPartitionCapacity", capacity);
        // Each flag becomes a PC_HideoutStash<flag> key set to true, such as
        // PC_HideoutStashFacade.
        for (String flag : flags) data.rawset("PC_HideoutStash" + flag, true);
        return container;
    }

    @Test
    void homeStashRulesFollowThePartitionCapacityAndPlacement() {
        // Accepted combinations carry exactly one flag matching both the partition and the
        // capacity: 3/200 Facade, 5/500 Relocated and 7/150 Expansion.
        assertTrue(KnoxGarageBoundaries.managedHomeStash(stash(new IsoObject(), 3, 200, "Facade")));
        assertTrue(KnoxGarageBoundaries.managedHomeStash(stash(new IsoObject(), 5, 500, "Relocated")));
        assertTrue(KnoxGarageBoundaries.managedHomeStash(stash(new IsoObject(), 7, 150, "Expansion")));
        // Two flags at once are refused even when the partition and capacity are right.
        assertFalse(KnoxGarageBoundaries.managedHomeStash(stash(new IsoObject(), 3, 200, "Facade", "Relocated")));
        assertFalse(KnoxGarageBoundaries.managedHomeStash(stash(new IsoObject(), 3, 200, "Facade", "Expansion")));
        // Refused cases include a flag paired with another flag's partition (7 with Facade), an
        // unknown partition (11), a fractional partition (2.5) and capacities that do not match
        // the partition (175 and 550).
        assertFalse(KnoxGarageBoundaries.managedHomeStash(stash(new IsoObject(), 7, 200, "Facade")));
        assertFalse(KnoxGarageBoundaries.managedHomeStash(stash(new IsoObject(), 11, 200, "Expansion")));
        assertFalse(KnoxGarageBoundaries.managedHomeStash(stash(new IsoObject(), 2.5, 200, "Facade")));
        assertFalse(KnoxGarageBoundaries.managedHomeStash(stash(new IsoObject(), 3, 175, "Facade")));
        assertFalse(KnoxGarageBoundaries.managedHomeStash(stash(new IsoObject(), 3, 550, "Facade")));
        // Valid mod data on a dead body is still refused.
        assertFalse(KnoxGarageBoundaries.managedHomeStash(stash(new IsoDeadBody(), 3, 200, "Facade")));
        var lifted = stash(new IsoObject(), 3, 200, "Facade");
        lifted.getParent().getSquare().getObjects().clear();
        assertFalse(KnoxGarageBoundaries.managedHomeStash(lifted));
        var carried = stash(new IsoObject(), 3, 200, "Facade");
        // A container that sits inside an item is refused.
        carried.containingItem = new InventoryItem();
        assertFalse(KnoxGarageBoundaries.managedHomeStash(carried));

        var stash = stash(new IsoObject(), 8, 300, "Expansion");
        assertFalse(KnoxGarageBoundaries.expandedHomeStash(stash));
        // Partition 8 is given capacity 300, so a request for 250 is refused, the capacity stays
        // at 50, and the stash does not count as expanded.
        assertFalse(KnoxGarageBoundaries.setHomeStashCapacity(stash, 250));
        assertEquals(50, stash.capacity);
        // Setting the matching 300 succeeds and makes the stash count as expanded. A plain
        // container without ledger data is refused.
        assertTrue(KnoxGarageBoundaries.setHomeStashCapacity(stash, 300));
        assertTrue(KnoxGarageBoundaries.expandedHomeStash(stash));
        assertFalse(KnoxGarageBoundaries.setHomeStashCapacity(new ItemContainer(), 300));
    }

    @Test
    void composedVehicleBlocksTheDriverSeatOfAWorkshopVehicle() throws Exception {
        byte[] original = engineClass(VEHICLE);
        // The sound guard returns a one-byte array rather than null for the unreviewed bytes, and
        // its status reads FAILED.
        assertEquals(1, new KnoxVehicleSoundGuard().transform(null, ClassLoader.getSystemClassLoader(), VEHICLE,
                null, null, original).length, "the sound guard refuses the unreviewed vehicle");
        assertEquals("FAILED", KnoxVehicleSoundGuard.status());

        byte[] composed = KnoxGarageBoundaries.composeVehicle(original, ClassLoader.getSystemClassLoader());
        // The class path is built from the code-source locations of the three classes, with the
        // platform loader as parent so that the zombie classes are not found through the
        // application loader.
        URL[] classpath = Stream.of(KnoxGarageBoundaries.class, BaseVehicle.class, Vector3f.class)
                .map(type -> type.getProtectionDomain().getCodeSource().getLocation()).toArray(URL[]::new);
        try (var loader = new URLClassLoader(classpath, ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                // findClass runs only after the parent fails, so BaseVehicle is defined from the
                // composed bytes while every other class comes from the URLs.
                return name.equals("zombie.vehicles.BaseVehicle")
                        ? defineClass(name, composed, 0, composed.length) : super.findClass(name);
            }
        }) {
            Class<?> vehicleType = loader.loadClass("zombie.vehicles.BaseVehicle");
            Class<?> characterType = loader.loadClass("zombie.characters.IsoGameCharacter");
            // Every parameter type comes from the same loader, so the reflective signatures match
            // the composed class.
            var setPassenger = vehicleType.getMethod("setPassenger", int.class, characterType,
                    loader.loadClass("org.joml.Vector3f"));
            Object driver = loader.loadClass("zombie.characters.IsoPlayer").getConstructor().newInstance();

            Object workshop = vehicleType.getConstructor().newInstance();
            Object data = vehicleType.getMethod("getModData").invoke(workshop);
            var rawset = data.getClass().getMethod("rawset", Object.class, Object.class);
            // These mod-data keys mark the vehicle as a registered home-workshop garage vehicle.
            rawset.invoke(data, "pcGarageVehicleId", "garage-1");
            rawset.invoke(data, "pcGarageHomeWorkshop", true);
            // Seat 0 is refused for the driver while seat 1 is accepted, and both enter checks
            // report seat 0 as blocked.
            assertEquals(false, setPassenger.invoke(workshop, 0, driver, null));
            assertEquals(true, setPassenger.invoke(workshop, 1, driver, null));
            assertEquals(true, vehicleType.getMethod("isEnterBlocked", characterType, int.class)
                    .invoke(workshop, driver, 0));
            assertEquals(true, vehicleType.getMethod("isEnterBlocked2", characterType, int.class)
                    .invoke(workshop, driver, 0));
            // Switching from seat 1 to seat 0 is refused, and switchSeat leaves seat 0 empty.
            assertEquals(false, vehicleType.getMethod("canSwitchSeat", int.class, int.class).invoke(workshop, 1, 0));
            vehicleType.getMethod("switchSeat", characterType, int.class).invoke(workshop, driver, 0);
            Object[] seats = (Object[]) vehicleType.getField("passengers").get(workshop);
            assertNull(seats[0]);
            // Asking to activate physics leaves physicsActive false for the workshop vehicle.
            vehicleType.getMethod("setPhysicsActive", boolean.class, boolean.class).invoke(workshop, true, false);
            assertEquals(false, vehicleType.getField("physicsActive").get(workshop));

            Object unregistered = vehicleType.getConstructor().newInstance();
            // A vehicle without the garage keys still accepts a driver in seat 0.
            assertEquals(true, setPassenger.invoke(unregistered, 0, driver, null));
        }
    }
}
