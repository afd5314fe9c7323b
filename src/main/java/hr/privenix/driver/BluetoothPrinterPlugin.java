/*
 * Lets the web layer list paired Bluetooth devices and drive one RFCOMM connection to a printer.
 * listPaired and connect first pass through ensurePermissions. If permission must be requested,
 * bluetoothPermissionCallback re-runs the same method with the same call once it is granted.
 * connect, print and disconnect do their socket work as tasks on one worker thread, so they run in
 * the order they were submitted. Their shared state is socket plus outputStream. connect has to
 * resolve before print is accepted, because print rejects while outputStream is null.
 */
package hr.privenix.driver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bluetooth SPP (Serial Port Profile) thermal-printer bridge for the driver app.
 *
 * Works only with devices already paired in system Bluetooth settings:
 *   - listPaired()  → devices already paired in system Bluetooth settings
 *   - connect(addr) → RFCOMM socket connect to a paired device
 *   - print(b64)    → write base64-encoded printer bytes to the open socket
 *   - disconnect()  → close socket
 *
 * Permissions: BLUETOOTH_CONNECT + BLUETOOTH_SCAN on Android 12+, runtime-requested
 * on demand. All socket I/O runs on a single worker thread, off the UI thread.
 */
@CapacitorPlugin(
    name = "BluetoothPrinter",
    permissions = {
        @Permission(
            alias = "bluetooth",
            strings = {
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN",
            }
        )
    }
)
public class BluetoothPrinterPlugin extends Plugin {

    // Log tag for the connect, print and disconnect messages below.
    private static final String TAG = "BluetoothPrinter";
    // Standard SPP UUID.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // One thread runs every queued task in submission order, so a disconnect or reconnect can
    // never close the stream while a print task is mid-write.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // socket and outputStream are set together by connect and cleared together by closeConnection;
    // a non-null outputStream is how print tells that a printer is connected.
    private BluetoothSocket socket;
    private OutputStream outputStream;

    // -------------------------------------------------------------------------
    // listPaired — { devices: [{ name, address }] }
    // -------------------------------------------------------------------------
    @PluginMethod
    public void listPaired(PluginCall call) {
        // When the permission is missing, a request is started and this method returns without
        // settling the call; the callback later calls listPaired again with the same call.
        if (!ensurePermissions(call, "listPaired")) return;
        // Null when the system has no Bluetooth service or the service has no adapter.
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            call.reject("Bluetooth nije dostupan na ovom uređaju.");
            return;
        }
        try {
            // Throws SecurityException without the connect permission (caught below); an empty set
            // resolves with an empty devices array.
            Set<BluetoothDevice> paired = adapter.getBondedDevices();
            JSArray devices = new JSArray();
            for (BluetoothDevice d : paired) {
                JSObject item = new JSObject();
                String name = d.getName();
                // getName can return null, so the entry falls back to "Unknown" and the web side
                // always gets a string.
                item.put("name", name != null ? name : "Unknown");
                item.put("address", d.getAddress());
                devices.put(item);
            }
            JSObject result = new JSObject();
            result.put("devices", devices);
            call.resolve(result);
        } catch (SecurityException e) {
            call.reject("Bluetooth dozvola nije odobrena.", e);
        }
    }

    // -------------------------------------------------------------------------
    // connect(address) — opens RFCOMM socket on a worker thread
    // -------------------------------------------------------------------------
    @PluginMethod
    public void connect(PluginCall call) {
        if (!ensurePermissions(call, "connect")) return;
        // Address is validated here, on the calling thread, so bad input is rejected before
        // anything is queued.
        String address = call.getString("address");
        if (address == null || address.isEmpty()) {
            call.reject("Adresa uređaja je obavezna.");
            return;
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            call.reject("Bluetooth nije dostupan.");
            return;
        }

        executor.execute(() -> {
            try {
                // Any earlier connection is dropped first, so connecting to a second printer
                // replaces the first rather than leaking its socket.
                closeConnection();
                // A malformed address throws IllegalArgumentException, handled by the last catch.
                BluetoothDevice device = adapter.getRemoteDevice(address);
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // cancelDiscovery() first — discovery in progress makes connect() block/fail.
                try { adapter.cancelDiscovery(); } catch (SecurityException ignored) {}
                // Blocks the worker thread until the link is up or fails with IOException; queued
                // prints wait behind it.
                socket.connect();
                // The stream is taken only after connect succeeds, so outputStream never points at
                // an unconnected socket.
                outputStream = socket.getOutputStream();
                Log.i(TAG, "Connected to " + address);
                call.resolve();
            } catch (SecurityException e) {
                // Each failure path closes whatever was created above, leaving both fields null so
                // later prints are rejected.
                closeConnection();
                call.reject("Bluetooth dozvola nije odobrena.", e);
            } catch (IOException e) {
                closeConnection();
                call.reject("Spajanje nije uspjelo: " + e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                closeConnection();
                call.reject("Neispravna adresa uređaja: " + address, e);
            }
        });
    }

    // -------------------------------------------------------------------------
    // print({ data: base64 }) — writes raw printer bytes
    // -------------------------------------------------------------------------
    @PluginMethod
    public void print(PluginCall call) {
        // Expects printer bytes encoded as base64 under "data"; null or empty is rejected.
        String b64 = call.getString("data");
        if (b64 == null || b64.isEmpty()) {
            call.reject("Nema podataka za ispis.");
            return;
        }
        // Early check on the calling thread: a print sent before connect finishes is rejected here
        // rather than queued.
        if (outputStream == null) {
            call.reject("Pisač nije spojen.");
            return;
        }
        executor.execute(() -> {
            // A disconnect or failed write queued before this task may have closed the stream
            // since the check above.
            if (outputStream == null) {
                call.reject("Pisač nije spojen.");
                return;
            }
            try {
                // Invalid base64 throws IllegalArgumentException; that is rejected without
                // touching the connection, because the link itself is still usable.
                byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
                outputStream.write(bytes);
                outputStream.flush();
                Log.i(TAG, "Printed " + bytes.length + " bytes");
                call.resolve();
            } catch (IOException e) {
                // A failed write closes the connection, so every later print is rejected until
                // connect is called again.
                closeConnection();
                call.reject("Ispis nije uspio: " + e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                call.reject("Neispravan base64 format podataka.", e);
            }
        });
    }

    // -------------------------------------------------------------------------
    // disconnect — closes the RFCOMM socket
    // -------------------------------------------------------------------------
    @PluginMethod
    public void disconnect(PluginCall call) {
        // Queued behind pending connects and prints. It resolves even when nothing was connected,
        // since closeConnection then just leaves the fields null.
        executor.execute(() -> {
            closeConnection();
            Log.i(TAG, "Disconnected");
            call.resolve();
        });
    }

    // ---- Helpers ----

    @PermissionCallback
    private void bluetoothPermissionCallback(PluginCall call) {
        // Reached after the request made by ensurePermissions; only a GRANTED state re-runs the
        // original method.
        if (getPermissionState("bluetooth") == PermissionState.GRANTED) {
            // Re-run the method that triggered the permission request.
            switch (call.getMethodName()) {
                // On the re-run, ensurePermissions sees GRANTED and returns true, so the method
                // proceeds normally.
                case "listPaired": listPaired(call); break;
                case "connect":    connect(call);    break;
                // Any other method name is resolved with no result.
                default:           call.resolve();   break;
            }
        } else {
            call.reject("Bluetooth dozvola je potrebna za korištenje pisača.");
        }
    }

    // Uses the system BluetoothManager service; either it or its adapter may be null, and callers
    // reject in that case.
    private BluetoothAdapter getAdapter() {
        BluetoothManager mgr = (BluetoothManager)
            getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return mgr != null ? mgr.getAdapter() : null;
    }

    /** Ensures BLUETOOTH_CONNECT/SCAN (Android 12+). Returns false + requests if missing. */
    private boolean ensurePermissions(PluginCall call, String method) {
        // Below API 31 (S) no runtime request is made and this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
                // The callback is found by its method name, so renaming
                // bluetoothPermissionCallback needs this string changed too.
                requestPermissionForAlias("bluetooth", call, "bluetoothPermissionCallback");
                return false;
            }
        }
        return true;
    }

    // Each close sits in its own try, so a failing stream close still lets the socket close; both
    // fields are nulled whatever happened.
    private void closeConnection() {
        try { if (outputStream != null) outputStream.close(); } catch (IOException ignored) {}
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        outputStream = null;
        socket = null;
    }
}
