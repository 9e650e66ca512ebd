/*
 * Runs the whole app once as a printed walk-through, with no assertions: it prepares the Bluetooth
 * shadows, starts MainActivity, listens to all four streams through DartSide and then calls each
 * method channel in the order a user would. Replies and stream events are printed as they come, so
 * the output shows their order. The connect step must come before the socket steps, since the
 * socket is read from the live connection. The streams are cancelled last.
 */
package com.renveria.viagraphapp;

import static com.renveria.viagraphapp.DartSide.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Android starts MainActivity, the Dart side calls its channels and listens to its
 * streams, and the device answers on its socket. Robolectric is the host here, its Bluetooth
 * shadows the device. Run it with mvn -B -q test -Dtest=BluetoothExample.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {
  @Test
  public void run() throws Exception {
    // The system: two paired devices, Bluetooth off, the permissions granted by the user.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Bluetooth starts off so that start_scan has to ask the user to switch it on; the lines below
    // answer that request.
    shadowOf(adapter).setEnabled(false);
    BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(meter).setName("Meter 1");
    BluetoothDevice spare = adapter.getRemoteDevice("66:77:88:99:AA:BB");
    shadowOf(spare).setName("Meter 2");
    // bonded_devices replies with one name and address entry per bonded device, here both meters.
    shadowOf(adapter).setBondedDevices(Set.of(meter, spare));

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DartSide dart = new DartSide(activity);
    dart.listen("scan");
    dart.listen("foundDevice");
    // Only the connection_state events are kept, since the waits below count them.
    List<Object> states = dart.listen("connection_state");
    dart.listen("bond_state");

    dart.call("bonded_devices", "getBondedDevices");
    dart.call("start_scan", "getBluetoothStartScan");
    // The user agrees to switch Bluetooth on.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(adapter).setEnabled(true);
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);

    activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, meter));
    // Runs the main looper so the broadcasts reach the receivers and their stream events are
    // printed before stop_scan.
    shadowOf(Looper.getMainLooper()).idle();
    dart.call("stop_scan", "getBluetoothStopScan");
    System.out.println("stop_scan: discovering " + adapter.isDiscovering());
    // The scan stream reports these broadcasts; stop_scan itself only ends discovery, as the print
    // above shows.
    activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, meter)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
    shadowOf(Looper.getMainLooper()).idle();

    dart.call("connect", "getBluetoothConnect", "MAC", meter.getAddress());
    // connect gives no reply at once, so this runs the main looper until the first
    // connection_state event arrives, for at most 5 s.
    waitFor(states, 1);
    dart.call("is_connected", "getBluetoothIsConnected");

    // The socket is read by reflection from MainActivity's static connection; its shadow is the
    // device's end of the link.
    BluetoothSocket socket = ReflectionHelpers.getField(MainActivity.bluetoothConnection, "socket");
    ShadowBluetoothSocket device = shadowOf(socket);
    dart.call("data_write", "getBluetoothDataWrite", "bytes", "PING".getBytes(StandardCharsets.US_ASCII));
    // Reads exactly what the app has written so far: available() counts the bytes waiting in the
    // sink, here four for PING.
    byte[] received = new byte[device.getOutputStreamSink().available()];
    device.getOutputStreamSink().read(received);
    System.out.println("device received: " + new String(received, StandardCharsets.US_ASCII));
    device.getInputStreamFeeder().write("OK".getBytes(StandardCharsets.US_ASCII));
    // readExisting true returns both waiting bytes at once; the byte fed next is then read with
    // false, which returns one byte as a number.
    dart.call("data_read", "getBluetoothDataRead", "readExisting", true);
    device.getInputStreamFeeder().write('!');
    dart.call("data_read", "getBluetoothDataRead", "readExisting", false);

    File log = new File(activity.getFilesDir(), "log.csv");
    File settings = new File(activity.getFilesDir(), "settings.csv");
    // The files must exist, since only existing paths are attached.
    log.createNewFile();
    settings.createNewFile();
    dart.call("email_send", "getEmailSend", "receiver", "lab@example.com",
        "path", List.of(log.getPath(), settings.getPath()));
    // The started activity is a chooser, and the mail intent is its EXTRA_INTENT.
    Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    System.out.println("email_send: " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + ", "
        + mail.getStringExtra(Intent.EXTRA_SUBJECT) + ", " + mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

    dart.call("close_connection", "getBluetoothCloseConnection");
    // This disconnect broadcast yields the second connection_state event, which the wait counts.
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, meter));
    waitFor(states, 2);
    for (String stream : List.of("scan", "foundDevice", "connection_state", "bond_state")) {
      dart.cancel(stream);
    }
  }
}
