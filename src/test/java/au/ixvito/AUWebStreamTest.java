/*
 * Checks the service that bridges a WebSocket peer and a Bluetooth device. Text commands from the
 * socket, such as CONNECT and EXIT, drive the device link and app broadcasts, and lines the device
 * writes go back to the socket as JSON messages. Each test starts the service against a fresh
 * local peer at /canal/inicio; after a CONNECT the service also connects on a path named after the
 * device. Devices are made bonded through Robolectric shadows, and the Bluetooth socket is reached
 * through private fields to feed and read its streams. One test drives the pairing link on its
 * own.
 */
package au.ixvito;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import host.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.WebSocketPeer;

@RunWith(RobolectricTestRunner.class)
public class AUWebStreamTest {
    private static final String MAC = "00:11:22:33:44:55";
    private WebSocketPeer peer;
    private ServiceController<AUWebStream> service;

    @Before
    public void setUp() throws Exception {
        AppHost.Restart();
        shadowOf(AppHost.App()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        peer = new WebSocketPeer();
        // The service receives the peer's address in the start intent and first connects on
        // /canal/inicio.
        Intent start = new Intent(AppHost.App(), AUWebStream.class).putExtra(AUWebStream._WSS_ADDRESS, peer._Url("/canal/inicio"));
        service = Robolectric.buildService(AUWebStream.class, start).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        peer._Stop();
    }

    /**
     * Reads a private field by reflection; getDeclaredField only looks at the object's own runtime
     * class, so a field declared in a superclass throws NoSuchFieldException.
     */
    private static Object Field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Returns the adapter's device for the address after its shadow is marked bonded.
     */
    private static BluetoothDevice Bonded(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** The peer sends once the app is connected; returns after the app has acted on it. */
    private void Command(String text, java.util.function.BooleanSupplier done) {
        // _Send is retried until it returns true, which the peer does once the app has connected;
        // then done is polled until the app has acted.
        AppHost.Await(() -> peer._Send(text));
        AppHost.Await(done);
    }

    /** Read by index, as the socket's thread may be adding a broadcast meanwhile. */
    private static boolean Broadcast(String action, String extra, String value) {
        List<Intent> sent = shadowOf(AppHost.App()).getBroadcastIntents();
        for (int i = 0; i < sent.size(); i++) {
            Intent intent = sent.get(i);
            // A null extra matches any intent with the action; calling value.equals keeps a
            // missing extra on the intent from throwing.
            if (intent.getAction().equals(action) && (extra == null || value.equals(intent.getStringExtra(extra)))) return true;
        }
        return false;
    }

    @Test
    public void bridgesCommandsToTheDeviceAndDeviceLinesToTheSocket() throws Exception {
        Bonded(MAC);
        // CONNECT takes the device address joined by a dash to 1234, the PIN used elsewhere;
        // without the dash part the app answers that the information is incomplete (last test).
        Command("CONNECT " + MAC + "-1234", () -> Broadcast(AUWebStream._CONNECT, "device", MAC));
        AppHost.Await(() -> peer._paths.contains("/canal/" + MAC));

        // The service's __btT field holds an object whose mBSocket is the Bluetooth socket; its
        // shadow exposes both directions of the stream.
        BluetoothSocket socket = (BluetoothSocket) Field(Field(service.get(), "__btT"), "mBSocket");
        InputStream toDevice = shadowOf(socket).getOutputStreamSink();
        // AT+STATUS is nine characters and the app adds a newline, so ten bytes on the sink means
        // the whole command was written.
        Command("AT+STATUS", () -> {
            try {
                return toDevice.available() >= 10;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        byte[] written = new byte[10];
        assertEquals(10, toDevice.read(written));
        assertEquals("AT+STATUS\n", new String(written, "US-ASCII"));

        // Two lines arrive in a single write; the peer must still get two messages, each keeping
        // its own newline.
        shadowOf(socket).getInputStreamFeeder().write("OK 42\nOK 43\n".getBytes("US-ASCII"));
        AppHost.Await(() -> peer._received.size() == 2);
        JSONObject line = new JSONObject(peer._received.get(0));
        assertEquals("OK 42\n", line.getString("mensaje"));
        assertEquals("", line.getString("usuario"));
        assertEquals("", line.getString("grupo"));
        assertEquals("each line of one read is its own message", "OK 43\n", new JSONObject(peer._received.get(1)).getString("mensaje"));

        Command("EXIT", () -> Broadcast(AUWebStream._EXIT, null, null));
    }

    @Test
    public void connectsByNameThroughDiscovery() throws Exception {
        BluetoothDevice printer = Bonded("AA:BB:CC:DD:EE:FF");
        shadowOf(printer).setName("Impresora 01");
        // A name instead of an address makes the service start discovery, so the command waits
        // until the adapter reports discovering.
        Command("CONNECT Impresora-1234", () -> BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // Robolectric's adapter does not scan, so the found device and the end of discovery are
        // broadcast by hand; the CONNECT broadcast then carries the name as written in the
        // command, not the device's full name.
        AppHost.App().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        AppHost.App().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        AppHost.Await(() -> Broadcast(AUWebStream._CONNECT, "device", "Impresora"));
        AppHost.Await(() -> peer._paths.contains("/canal/Impresora"));
    }

    @Test
    public void deviceStartedWithoutASocketLosesItsLinkAndStops() throws Exception {
        BluetoothDevice device = Bonded(MAC);
        // Started with a device address and PIN but no socket address, so only the Bluetooth side
        // runs.
        Intent start = new Intent(AppHost.App(), AUWebStream.class).putExtra(AUWebStream._DEVICE_ADDRESS, MAC).putExtra(AUWebStream._DEVICE_PIN, "1234");
        ServiceController<AUWebStream> deviceOnly = Robolectric.buildService(AUWebStream.class, start).create().startCommand(0, 1);
        // Losing the link to its own device must make the service send the close-connection
        // broadcast.
        AppHost.App().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AppHost.Await(() -> Broadcast(AUWebStream._CLOSE_BT_CONNECTION, null, null));
        // Destroyed here because tearDown only destroys the service built in setUp.
        deviceOnly.destroy();
    }

    @Test
    public void pairingConnectsOffTheMainThreadKeepsItsLinkAndCloseLetsGo() throws Exception {
        BluetoothDevice other = Bonded("AA:BB:CC:DD:EE:FF");
        List<String> heard = new CopyOnWriteArrayList<>();
        // The link is built from the address and PIN directly, outside any service.
        AUBluetooth link = new AUBluetooth(MAC, "1234");
        link._Connect(AppHost.App(), new AUIBluetoothConnection() {
            @Override
            public void _OnConnected() {
                // Records which thread the connect callback ran on; the test needs it off the main
                // looper.
                heard.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "background");
            }

            @Override
            public void OnStopListen() {
                heard.add("stop");
            }
        });
        // The bond-state broadcast for the link's own address, now bonded, is what makes it
        // connect.
        AppHost.App().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, Bonded(MAC))
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        AppHost.Await(() -> !heard.isEmpty());
        assertEquals("background", heard.get(0));

        // A disconnect for another address must not reach OnStopListen; the Await below only runs
        // pending work before the count is checked.
        AppHost.App().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        AppHost.Await(() -> true);
        assertEquals("another device's disconnect leaves the link", 1, heard.size());

        // Closing must unregister both receivers; any left behind would still match disconnect or
        // bond broadcasts.
        link._Close();
        assertTrue(shadowOf(AppHost.App()).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter.hasAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                || r.intentFilter.hasAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)));
    }

    @Test
    public void incompleteConnectIsAnsweredOnTheSocket() throws Exception {
        // An address with no dash and PIN gets a reply on the socket instead of a connection.
        Command("CONNECT " + MAC, () -> !peer._received.isEmpty());
        assertEquals("APP: INFORMACION DE CONEXIÓN INCOMPLETA", new JSONObject(peer._received.get(0)).getString("mensaje"));
    }
}
