/*
 * Runs once through the library end to end, printing each step instead of asserting, so the test
 * fails only if some call throws. A scan picks up a reported device, and a bonded connection to it
 * writes a ModePacket and then a ConfigPacket. A PoicButtonReadyEvent carrying that device's
 * address is stored as JSON in the statistics database and read back. Two API calls then go to a
 * loopback server through ApiResponseHandler, using a client fitted with a RetryHandler.
 * Robolectric's shadows play the Bluetooth stack throughout.
 */
package io.selrera.poiclib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's example: run with mvn -B test -Dtest=Example. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void useTheLibraryOnce() throws IOException {
        // 1. Scan. Robolectric's Bluetooth shadows stand in for the phone's stack.
        Application context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BleConnectionManager manager = new BleConnectionManager(context);
        UUID service = UUID.fromString("b0000001-0000-4000-8000-000000000000");
        // A one-element array lets the anonymous listener hand the found device out, since a local
        // it captures cannot be reassigned.
        BleConnectionManager.BleDevice[] button = new BleConnectionManager.BleDevice[1];
        manager.startLeScan(new BleConnectionManager.ScanResultListener() {
            @Override
            public void onDeviceFound(BleConnectionManager.BleDevice device, int rssi, String name, ArrayList<Pair<UUID, byte[]>> serviceData, ArrayList<Pair<Short, byte[]>> manufacturerData) {
                System.out.println("1. found " + device.getAddress() + " rssi " + rssi + " name " + name);
                // Each reported device overwrites this slot, so the last one reported is kept.
                button[0] = device;
            }
            @Override
            public boolean canRetryScan() {
                return false;
            }
        }, new UUID[] {service});
        byte[] buttonRecord = {17, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x80,
                0x00, 0x40, 0x00, 0x00, 0x01, 0x00, 0x00, (byte) 0xb0, 4, 0x09, 'B', '0', '1'};
        byte[] otherRecord = {3, 0x09, 'T', 'V', 0, 0};
        // The records go straight to the callback the manager registered, so any report has
        // already happened when this call returns.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("02:00:00:00:00:01"), -60, buttonRecord);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("02:00:00:00:00:02"), -50, otherRecord);
        // button[0] must be set by now; if no record was reported it is still null, and the
        // getDevice call below throws NullPointerException.
        manager.stopLeScan();

        // 2. Connect and write two packets
        BleConnectionManager.BleDevice device = manager.getDevice(button[0].getAddress());
        // Bonding before requestConnect skips the scan an unbonded device goes through, so the
        // simulated connection below finds a GATT with no wait.
        shadowOf(device.device).setBondState(BluetoothDevice.BOND_BONDED);
        device.attachGattCallback(new BleConnectionManager.DeviceGattCallback() {
            @Override
            public void onConnected() {
                System.out.println("2. connected " + device.getAddress());
            }
            @Override
            public void onCharacteristicWriteDone(BluetoothGattCharacteristic characteristic, int status, Object extra) {
                System.out.println("2. write of " + extra + " done, status " + status);
            }
        });
        device.requestConnect();
        shadowOf(device.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // The characteristic is placed in a service because the stack refuses a write to one
        // outside any service.
        new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(characteristic);
        ConfigPacket config = new ConfigPacket();
        config.value = 261;
        // The shadow answers each write at once, so the latest written bytes are that packet's.
        // The class's simple name is the extra that onCharacteristicWriteDone prints.
        for (Packet packet : new Packet[] {new ModePacket(), config}) {
            device.writeCharacteristic(characteristic, packet.toBytes(), false, packet.getClass().getSimpleName());
            System.out.println("2. the button got " + Arrays.toString(shadowOf(device.getGatt()).getLatestWrittenBytes()));
        }

        // 3. Keep a statistics event
        PoicButtonReadyEvent event = new PoicButtonReadyEvent(new PoicEvent.EventSource("example", "1.0", "15", "Robolectric"),
                new StatisticsEvent.LibInfo("1.0"), new PoicButtonReadyEvent.ReadyPayload(device.getAddress(), 2));
        SQLiteDatabase db = new StatisticsDbHelper(context).getWritableDatabase();
        ContentValues row = new ContentValues();
        // The row holds only the event's JSON text; id is not set here.
        row.put("json", event.toJson().toString());
        db.insert("events", null, row);
        // Rows come back ordered by id, and try-with-resources closes the cursor.
        try (Cursor cursor = db.query("events", new String[] {"id", "json"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                System.out.println("3. events row " + cursor.getLong(0) + ": " + cursor.getString(1));
            }
        }

        // 4. Call the API: a loopback server stands in for it
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server was bound to port 0, so the system picked a free port, which is read back for
        // each URL; this one handler serves every path.
        server.createContext("/", exchange -> {
            // /denied answers 403 with an error object, and any other path answers 200 with a
            // plain object.
            boolean denied = exchange.getRequestURI().getPath().equals("/denied");
            byte[] body = (denied ? "{\"code\":7,\"error\":\"not allowed\"}" : "{\"button\":\"ready\"}").getBytes();
            // Sending the length up front gives a fixed-length body, and closing the exchange ends
            // the response.
            exchange.sendResponseHeaders(denied ? 403 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        DefaultHttpClient client = new DefaultHttpClient();
        // The first argument allows two retries, so a dropped request is sent at most three times
        // in all.
        client.setHttpRequestRetryHandler(new RetryHandler(2, 100));
        for (String path : new String[] {"/buttons", "/denied"}) {
            // onResponse gets the executed response directly, so an IOException from execute ends
            // the test instead of reaching the handler. With the routing HttpTest checks,
            // "/buttons" prints onSuccess and "/denied" prints onHttpError 403.
            new ApiResponseHandler(path) {
                @Override
                protected void onSuccess(JSONObject response) {
                    System.out.println("4. " + path + ": onSuccess " + response);
                }
                @Override
                protected void onFailure() {
                    System.out.println("4. " + path + ": onFailure");
                }
                @Override
                protected void onHttpError(int statusCode) {
                    System.out.println("4. " + path + ": onHttpError " + statusCode);
                }
                @Override
                protected void onNetworkError() {
                    System.out.println("4. " + path + ": onNetworkError");
                }
            }.onResponse(client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + path)));
        }
        // Stops at once, without waiting for exchanges still open.
        server.stop(0);
    }
}
