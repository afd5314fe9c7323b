/*
 * Tests the BluetoothPrinter plugin through the bridge with shadow Bluetooth devices and sockets.
 * Bonded devices are set on the shadow adapter, and the private `socket` field is read by
 * reflection to see the bytes the printer received. The tests cover listing, connecting, base64
 * printing, the order of queued calls against disconnect, a failed write, and the permission
 * request that a call waits on.
 */
package hr.privenix.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class BluetoothPrinterPluginTest extends BridgeTest {

    private static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

    /** The paired printer, a device of the host's, and a second paired device with no name. */
    private void pairPrinter() {
        // The LinkedHashSet keeps insertion order, so the named printer is device 0 in the list
        // and the unnamed device is device 1, which listPaired reports as "Unknown".
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("POS-58");
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(printer);
        bonded.add(ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"));
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** What the printer received: the output of the socket the plugin opened. */
    private InputStream printerInput() throws Exception {
        // The field is private, so reflection reads the socket off the plugin instance the bridge
        // holds; its shadow's output sink returns, as an InputStream, what the plugin wrote.
        Field socket = BluetoothPrinterPlugin.class.getDeclaredField("socket");
        socket.setAccessible(true);
        return shadowOf((BluetoothSocket) socket.get(activity.getBridge().getPlugin("BluetoothPrinter").getInstance()))
            .getOutputStreamSink();
    }

    /**
     * Asserts that the answer is a rejection and returns its message.
     */
    private String error(JSObject answer) {
        assertFalse(answer.getBool("success"));
        return answer.getJSObject("error").getString("message");
    }

    @Test
    public void listsConnectsPrintsAndDisconnects() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        pairPrinter();
        JSObject listed = call("BluetoothPrinter", "listPaired", "{}").getJSObject("data");
        assertEquals("POS-58", listed.getJSONArray("devices").getJSONObject(0).getString("name"));
        assertEquals("00:11:22:33:44:55", listed.getJSONArray("devices").getJSONObject(0).getString("address"));
        assertEquals("Unknown", listed.getJSONArray("devices").getJSONObject(1).getString("name"));

        assertTrue(call("BluetoothPrinter", "connect", "{address:'00:11:22:33:44:55'}").getBool("success"));
        assertTrue(call("BluetoothPrinter", "print", "{data:'G0BIZWxsbwo='}").getBool("success"));
        InputStream printer = printerInput();
        assertArrayEquals(new byte[] {0x1b, '@', 'H', 'e', 'l', 'l', 'o', '\n'}, printer.readNBytes(8));
        // A padding character after a complete four-character group is rejected as malformed
        // base64.
        assertEquals("Neispravan base64 format podataka.", error(call("BluetoothPrinter", "print", "{data:'QUJD='}")));

        // A long print holds the worker until the printer reads it; a print queued behind the
        // disconnect then finds the printer gone.
        String longPrint = web.post("BluetoothPrinter", "print", "{data:'" + Base64.getEncoder().encodeToString(new byte[4096]) + "'}");
        String disconnect = web.post("BluetoothPrinter", "disconnect", "{}");
        String queued = web.post("BluetoothPrinter", "print", "{data:'AAAA'}");
        // A print without data answers at once while the worker is still blocked, so this check
        // happens before the queue.
        assertEquals("Nema podataka za ispis.", error(call("BluetoothPrinter", "print", "{}")));
        // Draining 4096 bytes from the sink unblocks the long print, and the disconnect then runs.
        assertEquals(4096, printer.readNBytes(4096).length);
        assertTrue(web.answer(longPrint).getBool("success"));
        assertTrue(web.answer(disconnect).getBool("success"));
        // The print queued behind the disconnect finds no connection and gets the not-connected
        // rejection.
        assertEquals("Pisač nije spojen.", error(web.answer(queued)));
        assertEquals("Pisač nije spojen.", error(call("BluetoothPrinter", "print", "{data:'AAAA'}")));

        // An empty address and one that is not a Bluetooth address give different rejections; the
        // second names the address it was given.
        assertEquals("Adresa uređaja je obavezna.", error(call("BluetoothPrinter", "connect", "{address:''}")));
        assertEquals("Neispravna adresa uređaja: printer", error(call("BluetoothPrinter", "connect", "{address:'printer'}")));
    }

    @Test
    public void aFailedWriteDropsTheConnection() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        // The printer is not paired in this test, yet connecting by address still succeeds on the
        // shadow adapter.
        assertTrue(call("BluetoothPrinter", "connect", "{address:'00:11:22:33:44:55'}").getBool("success"));
        // Closing the sink makes the plugin's next write fail; after that failure, the following
        // print finds no connection.
        printerInput().close();
        assertTrue(error(call("BluetoothPrinter", "print", "{data:'AAAA'}")).startsWith("Ispis nije uspio"));
        assertEquals("Pisač nije spojen.", error(call("BluetoothPrinter", "print", "{data:'AAAA'}")));
    }

    @Test
    public void asksForThePermissionAndRunsTheCallAgainOnceGranted() throws Exception {
        pairPrinter();
        // No permission has been granted, so the call stays pending until the permission request
        // is answered.
        String id = web.post("BluetoothPrinter", "listPaired", "{}");
        ShadowActivity.PermissionsRequest asked = awaitPermissionRequest();
        assertEquals(Set.of(BLUETOOTH), Set.of(asked.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        // The result is delivered to the activity, which the bridge routes back to the plugin; the
        // call then runs again and lists both bonded devices.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(2, web.answer(id).getJSObject("data").getJSONArray("devices").length());
    }

    @Test
    public void rejectsWhenThePermissionIsRefused() {
        String id = web.post("BluetoothPrinter", "connect", "{address:'00:11:22:33:44:55'}");
        ShadowActivity.PermissionsRequest asked = awaitPermissionRequest();
        // Both permissions denied, so the pending call rejects with the permission message.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Bluetooth dozvola je potrebna za korištenje pisača.", error(web.answer(id)));
    }

    /**
     * Idles the main looper until a permission request appears or 5 s pass, and returns null on
     * timeout.
     */
    private ShadowActivity.PermissionsRequest awaitPermissionRequest() {
        long deadline = System.currentTimeMillis() + 5_000;
        while (shadowOf(activity).getLastRequestedPermission() == null && System.currentTimeMillis() < deadline) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return shadowOf(activity).getLastRequestedPermission();
    }
}
