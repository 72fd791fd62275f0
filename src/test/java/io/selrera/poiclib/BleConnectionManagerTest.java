/*
 * Drives BleConnectionManager under Robolectric by playing the Bluetooth stack's part: the tests
 * inject scan results, connection changes, GATT answers and adapter broadcasts, then check what
 * the manager reports. Each test gets a fresh, enabled adapter and a new manager from setUp. A
 * Recorder attached to a device appends every reported event to the shared events list, and the
 * assertions compare that list in order. connectedBonded brings a device to the connected state in
 * one step. silentStack stops the shadow from answering, so a test can deliver each GATT answer
 * itself and watch the queue advance one call at a time.
 */
package io.selrera.poiclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Scanning, connecting, the GATT queue and the adapter's states on Robolectric's Bluetooth shadows,
 * which stand in for the phone's stack and the button and are driven here as the stack would.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionManagerTest {
    /**
     * Used both as the scan filter and as the UUID that advertisement() puts in a record, so a
     * record built with withService matches the filter.
     */
    private static final UUID SERVICE = UUID.fromString("b0000001-0000-4000-8000-000000000000");

    private Application context;
    private BluetoothAdapter adapter;
    private BleConnectionManager manager;
    /**
     * Synchronized so that appends made off the test thread, such as work the manager does on its
     * timer, are seen by the test's reads. Every Recorder in a test shares this list, so events
     * from several devices interleave in it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** Records what the manager reports, in order. */
    private class Recorder extends BleConnectionManager.DeviceGattCallback {
        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onDisconnected(int status) {
            // Status is the raw int from the stack, so a clean drop reads "disconnected 0".
            events.add("disconnected " + status);
        }

        @Override
        public void onCharacteristicReadDone(BluetoothGattCharacteristic characteristic, int status) {
            events.add("read " + status);
        }

        /**
         * Also records the extra tag passed to writeCharacteristic; for example, a successful
         * write tagged mode reads "write 0 mode".
         */
        @Override
        public void onCharacteristicWriteDone(BluetoothGattCharacteristic characteristic, int status, Object extra) {
            events.add("write " + status + " " + extra);
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled before the manager is built, so every test starts with Bluetooth
        // on; a test that turns it off turns it back on.
        shadowOf(adapter).setEnabled(true);
        manager = new BleConnectionManager(context);
    }

    /**
     * Polls every 10 ms until the condition holds or millis have passed. It returns quietly on
     * timeout, so the caller's next assertion is what fails if the condition never came true.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Idling the main looper runs the queued receivers before this returns, so the manager has
        // handled the intent by the time the next line checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void adapterState(int state) {
        // Carries only the new state in EXTRA_STATE, which is all the manager is handed here.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /** A bonded button, connected at once and brought up by the link. */
    private BleConnectionManager.BleDevice connectedBonded(String address) {
        // The bond is set before requestConnect, so the device is not scanned for first as an
        // unbonded one is. The caller gets a GATT and the "connected" event with no wait, and each
        // call attaches its own new Recorder.
        shadowOf(adapter.getRemoteDevice(address)).setBondState(BluetoothDevice.BOND_BONDED);
        BleConnectionManager.BleDevice device = manager.getDevice(address);
        device.attachGattCallback(new Recorder());
        device.requestConnect();
        shadowOf(device.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return device;
    }

    /**
     * Builds a raw advertising record as a series of AD structures, each a length byte (counting
     * the type byte and the data), a type and the data. 0x07 lists complete 128-bit service UUIDs,
     * 0x09 is the complete local name, and 0xFF is manufacturer data led by a two-byte company
     * identifier.
     */
    private static byte[] advertisement(boolean withService, String name, byte[] manufacturerData) {
        // The unused trailing bytes stay 0, and a zero length ends the record. For example, a
        // record with the service, name "B01" and data {7, 8} fills 18 + 5 + 7 = 30 bytes.
        ByteBuffer record = ByteBuffer.allocate(62);
        if (withService) {
            ByteBuffer uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits()).putLong(SERVICE.getLeastSignificantBits());
            // The length 17 is the type byte plus the 16 UUID bytes.
            record.put((byte) 17).put((byte) 0x07);
            // ByteBuffer writes big-endian, so copying from index 15 down puts the UUID in the
            // little-endian order that BLE uses for 128-bit UUIDs.
            for (int i = 15; i >= 0; i--) {
                record.put(uuid.get(i));
            }
        }
        // The names here are ASCII, so name.length() equals the byte count.
        record.put((byte) (1 + name.length())).put((byte) 0x09).put(name.getBytes());
        // The length counts the type byte, the two company bytes and the data, e.g. 3 + 2 = 5 for
        // {7, 8}. The bytes 0x34, 0x12 are company 0x1234 in little-endian order, which the scan
        // test expects back as "1234".
        record.put((byte) (3 + manufacturerData.length)).put((byte) 0xFF).put((byte) 0x34).put((byte) 0x12).put(manufacturerData);
        return record.array();
    }

    @Test
    public void scanReportsButtonsThatAdvertiseTheService() {
        List<String> found = new ArrayList<>();
        manager.startLeScan(new BleConnectionManager.ScanResultListener() {
            @Override
            public void onDeviceFound(BleConnectionManager.BleDevice device, int rssi, String name, ArrayList<Pair<UUID, byte[]>> serviceData, ArrayList<Pair<Short, byte[]>> manufacturerData) {
                // Every record in this test carries exactly one manufacturer entry, so get(0)
                // reads it.
                Pair<Short, byte[]> data = manufacturerData.get(0);
                found.add(device.getAddress() + " " + rssi + " " + name + " " + Integer.toHexString(data.first) + " " + Arrays.toString(data.second));
            }

            @Override
            public boolean canRetryScan() {
                return false;
            }
        }, new UUID[] {SERVICE});
        // The manager is expected to register its own LeScanCallback with the adapter; the test
        // keeps it and calls it directly, as the stack would.
        BluetoothAdapter.LeScanCallback stack = shadowOf(adapter).getSingleLeScanCallback();

        stack.onLeScan(adapter.getRemoteDevice("02:00:00:00:00:01"), -60, advertisement(true, "B01", new byte[] {7, 8}));
        // Same name-and-data layout but no service UUID, so the filter has to drop this record
        // even though its RSSI is stronger.
        stack.onLeScan(adapter.getRemoteDevice("02:00:00:00:00:02"), -50, advertisement(false, "TV", new byte[] {9}));
        assertEquals(Arrays.asList("02:00:00:00:00:01 -60 B01 1234 [7, 8]"), found);

        manager.stopLeScan();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Calling the kept callback after the stop stands in for a late result. found must stay at
        // one entry, so the manager has to ignore results once it has stopped, not just
        // unregister.
        stack.onLeScan(adapter.getRemoteDevice("02:00:00:00:00:01"), -60, advertisement(true, "B01", new byte[] {7, 8}));
        assertEquals(1, found.size());
    }

    @Test
    public void connectsAFoundButtonAndLetsItGo() throws InterruptedException {
        BleConnectionManager.BleDevice device = manager.getDevice("0a:00:00:00:00:03");
        // getDevice is expected to upper-case the address it is given.
        assertEquals("0A:00:00:00:00:03", device.getAddress());
        assertTrue(device.attachGattCallback(new Recorder()));
        device.requestConnect();

        // An unbonded button is looked for first; the connect then runs on the manager's timer
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Answers the first callback the manager registered with the LE scanner, passing the
        // sought device with RSSI -55, no scan record and timestamp 0, so the manager has to act
        // on the device alone.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device.device, null, -55, 0));
        // The connect happens asynchronously, so the test polls for up to 5 s for a GATT before
        // simulating the link coming up.
        await(() -> device.getGatt() != null, 5000);
        shadowOf(device.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(BluetoothProfile.STATE_CONNECTED, device.getState());

        device.disconnect();
        // The drop is reported with its GATT status as "disconnected 0", yet disconnecting stays
        // true until the system's ACL broadcast arrives.
        shadowOf(device.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList("connected", "disconnected 0"), events);
        assertTrue(device.disconnecting);

        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device.device));
        // The flag clears only after the ACL_DISCONNECTED broadcast for this device; the 1 s wait
        // allows for that work to finish off the test thread.
        await(() -> !device.disconnecting, 1000);
        assertFalse(device.disconnecting);
    }

    @Test
    public void connectionRulesForCallbacksTheAdapterAndBonds() {
        BleConnectionManager.BleDevice first = manager.getDevice("02:00:00:00:00:04");
        BleConnectionManager.BleDevice second = manager.getDevice("02:00:00:00:00:05");
        Recorder callback = new Recorder();
        assertTrue(first.attachGattCallback(callback));
        // A single callback object can be attached to only one device, so the second attach is
        // refused.
        assertFalse(second.attachGattCallback(callback));

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, requestConnect only records the wish: wantConnected turns true but
        // no GATT is opened.
        first.requestConnect();
        assertTrue(first.wantConnected);
        assertNull(first.getGatt());
        // Re-enabled so that connectedBonded below can open GATTs.
        shadowOf(adapter).setEnabled(true);

        // A dropped link is kept: the device waits to reconnect, unless its bond was removed
        BleConnectionManager.BleDevice kept = connectedBonded("02:00:00:00:00:06");
        shadowOf(kept.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The state is read at once, so the manager has to switch to CONNECTING within the
        // disconnect callback itself.
        assertEquals(BluetoothProfile.STATE_CONNECTING, kept.getState());

        BleConnectionManager.BleDevice unbonded = connectedBonded("02:00:00:00:00:07");
        // The bond is removed before the drop is simulated, so the manager sees no bond when the
        // link falls; it ends DISCONNECTED with wantConnected cleared.
        unbonded.removeBond();
        shadowOf(unbonded.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, unbonded.getState());
        assertFalse(unbonded.wantConnected);
    }

    private static BluetoothGattCharacteristic characteristic(boolean answered) {
        // Both readable and writable, with no permissions.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // answered puts the characteristic in a SERVICE service, which the shadow stack needs
        // before it accepts a call on it; false leaves it outside any service, so calls on it are
        // refused.
        if (answered) {
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(characteristic);
        }
        return characteristic;
    }

    /** The stack takes each call and answers only when the test does, as the device's callback. */
    private static BluetoothGatt silentStack(BleConnectionManager.BleDevice device) {
        // An empty BluetoothGattCallback replaces the shadow's link to the manager, so the
        // shadow's own answers are dropped. The test delivers each answer through
        // device.gattCallback instead, and the written bytes are still recorded.
        shadowOf(device.getGatt()).setGattCallback(new BluetoothGattCallback() {});
        return device.getGatt();
    }

    @Test
    public void queuedWritesAndReadsReachTheButtonInOrder() {
        BleConnectionManager.BleDevice device = connectedBonded("02:00:00:00:00:08");
        BluetoothGattCharacteristic characteristic = characteristic(true);
        ConfigPacket config = new ConfigPacket();
        config.value = 261;
        List<byte[]> written = new ArrayList<>();
        // With the shadow answering at once, each write completes before writeCharacteristic
        // returns, so the latest written bytes are taken after each call.
        device.writeCharacteristic(characteristic, new ModePacket().toBytes(), false, "mode");
        written.add(shadowOf(device.getGatt()).getLatestWrittenBytes());
        device.writeCharacteristic(characteristic, config.toBytes(), false, "config");
        written.add(shadowOf(device.getGatt()).getLatestWrittenBytes());
        device.readCharacteristic(characteristic);

        assertArrayEquals(new ModePacket().toBytes(), written.get(0));
        assertArrayEquals(config.toBytes(), written.get(1));
        // Each completion echoes its tag, and 0 is GATT_SUCCESS.
        assertEquals(Arrays.asList("connected", "write 0 mode", "write 0 config", "read 0"), events);
    }

    @Test
    public void queueWaitsForEachAnswerAndSendsA129WriteAgain() {
        BleConnectionManager.BleDevice idle = manager.getDevice("02:00:00:00:00:09");
        idle.attachGattCallback(new Recorder());
        // A device that was never connected takes the write without reporting anything.
        idle.writeCharacteristic(characteristic(true), new byte[] {1}, false, "early");
        assertTrue(events.isEmpty());

        BleConnectionManager.BleDevice device = connectedBonded("02:00:00:00:00:0A");
        // Silenced, so the three calls below stay queued behind the first until the test answers.
        BluetoothGatt gatt = silentStack(device);
        BluetoothGattCharacteristic characteristic = characteristic(true);
        device.writeCharacteristic(characteristic, new byte[] {1}, false, "a");
        device.writeCharacteristic(characteristic, new byte[] {2}, false, "b");
        device.readCharacteristic(characteristic);
        // Only the first write has gone out, since the value still holds {1} rather than {2}.
        assertArrayEquals(new byte[] {1}, characteristic.getValue());

        // A 129 answer is reported as "write 129 a", and the same write is sent again, so the
        // value stays {1}; only a success lets "b" go out.
        device.gattCallback.onCharacteristicWrite(gatt, characteristic, 129);
        assertArrayEquals(new byte[] {1}, characteristic.getValue());
        device.gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        assertArrayEquals(new byte[] {2}, characteristic.getValue());
        device.gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        // The second success releases the queued read, and its answer ends the queue with "read
        // 0".
        device.gattCallback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        assertEquals(Arrays.asList("connected", "write 129 a", "write 0 a", "write 0 b", "read 0"), events);
    }

    @Test
    public void queueMovesOnAfterAFailedOrRefusedCall() {
        BleConnectionManager.BleDevice device = connectedBonded("02:00:00:00:00:0C");
        BluetoothGatt gatt = silentStack(device);
        BluetoothGattCharacteristic characteristic = characteristic(true);
        BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(UUID.randomUUID(), BluetoothGattDescriptor.PERMISSION_WRITE);
        characteristic.addDescriptor(descriptor);
        // The stack refuses a characteristic outside any service and gives no answer
        device.writeCharacteristic(characteristic(false), new byte[] {1}, false, "refused");
        device.writeCharacteristic(characteristic, new byte[] {2}, false, "failed");
        device.readCharacteristic(characteristic);
        device.writeDescriptor(descriptor, new byte[] {3});
        device.writeCharacteristic(characteristic, new byte[] {4}, false, "last");
        // The refused call never reached the stack; it was reported at once with GATT_FAILURE, and
        // the {2} bytes show that the next write went out without waiting.
        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());

        // A failed answer still advances the queue. GATT_WRITE_NOT_PERMITTED is 3 and
        // GATT_READ_NOT_PERMITTED is 2, which appear as "write 3 failed" and "read 2".
        device.gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        device.gattCallback.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_READ_NOT_PERMITTED);
        assertArrayEquals(new byte[] {3}, shadowOf(gatt).getLatestWrittenBytes());
        // Recorder logs no descriptor events, but this failed answer still moves the queue on to
        // the last write, {4}.
        device.gattCallback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        assertArrayEquals(new byte[] {4}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(Arrays.asList("connected", "write " + BluetoothGatt.GATT_FAILURE + " refused", "write 3 failed", "read 2"), events);
    }

    @Test
    public void adapterRestartDropsAndRestoresTheButton() throws InterruptedException {
        List<Integer> states = new ArrayList<>();
        // Set directly as a field; every state broadcast is expected to reach it, in the order
        // sent.
        manager.stateListener = new BleConnectionManager.AdapterStateListener() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        };
        BleConnectionManager.BleDevice device = connectedBonded("02:00:00:00:00:0B");

        manager.disable();
        // disable() is followed by the broadcasts the system would send, and reaching STATE_OFF
        // reports the bonded link as "disconnected 0".
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        adapterState(BluetoothAdapter.STATE_OFF);
        assertEquals(Arrays.asList("connected", "disconnected 0"), events);
        assertTrue(adapter.isEnabled());

        adapterState(BluetoothAdapter.STATE_TURNING_ON);
        adapterState(BluetoothAdapter.STATE_ON);
        assertEquals(Arrays.asList(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF,
                BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON), states);
        // There is no GATT straight after STATE_ON; the reconnect comes asynchronously, within 3
        // s.
        assertNull(device.getGatt());
        await(() -> device.getGatt() != null, 3000);
        shadowOf(device.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The same Recorder sees the reconnection as a second "connected".
        assertEquals(Arrays.asList("connected", "disconnected 0", "connected"), events);
    }
}
