/*
 * Checks each method channel and stream of MainActivity as the Dart side sees them, with
 * Robolectric's Bluetooth shadows playing the system and the device. Before each test the scan and
 * connect permissions are granted, Bluetooth is switched on, and a fresh activity is reached
 * through a new DartSide. After each test the static connection is reset: a static field outlives
 * the activity, so a link left open would reach the next test. Tests that need a link go through
 * connect(), which leaves the socket that deviceSide() exposes.
 */
package com.renveria.viagraphapp;

import static com.renveria.viagraphapp.DartSide.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Every device made here has this address, which the expected JSON below repeats as id.
   */
  private static final String MAC = "00:11:22:33:44:55";

  private MainActivity activity;
  private DartSide dart;
  private BluetoothAdapter adapter;

  @Before
  public void startApp() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    adapter = BluetoothAdapter.getDefaultAdapter();
    // Bluetooth is on by default so that start_scan discovers at once; tests that need it off
    // switch it off before their calls.
    shadowOf(adapter).setEnabled(true);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartSide(activity);
  }

  @After
  public void dropLink() {
    // bluetoothConnection is static, so without this reset a link opened by one test would still
    // be there in the next.
    MainActivity.bluetoothConnection.resetConnection();
  }

  /**
   * Gives the remote device at MAC with the given name, as the broadcasts and the bonded list
   * carry it.
   */
  private BluetoothDevice device(String name) {
    BluetoothDevice device = adapter.getRemoteDevice(MAC);
    shadowOf(device).setName(name);
    return device;
  }

  private void broadcast(String action, BluetoothDevice device) {
    activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
  }

  /** Starts a scan with Bluetooth on, then connects to MAC; returns the connection_state events. */
  private List<Object> connect() throws InterruptedException {
    List<Object> states = dart.listen("connection_state");
    dart.call("start_scan", "getBluetoothStartScan");
    // The reply list is still empty when connect returns; the result comes only as a
    // connection_state event, which is awaited below.
    assertEquals(Collections.emptyList(), dart.call("connect", "getBluetoothConnect", "MAC", MAC));
    waitFor(states, 1);
    return states;
  }

  private ShadowBluetoothSocket deviceSide() {
    // Reads the socket field of MainActivity's static connection by reflection. Its shadow lets a
    // test write into what the app reads and read what the app writes.
    BluetoothSocket socket = ReflectionHelpers.getField(MainActivity.bluetoothConnection, "socket");
    return shadowOf(socket);
  }

  @Test
  public void bondedDevicesAreListed() {
    shadowOf(adapter).setBondedDevices(Collections.singleton(device("Meter")));

    List<Object> replies = dart.call("bonded_devices", "getBondedDevices");

    // There is one reply: a list with a name and address map per bonded device. Another method
    // name on the same channel gets notImplemented.
    assertEquals(List.of(List.of(Map.of("name", "Meter", "address", MAC))), replies);
    assertEquals(List.of("not implemented"), dart.call("bonded_devices", "other"));
  }

  @Test
  public void startScanWithBluetoothOnRepliesAndDiscovers() {
    assertEquals(List.of("Bluetooth already active"), dart.call("start_scan", "getBluetoothStartScan"));
    assertTrue(adapter.isDiscovering());
  }

  @Test
  public void startScanWithBluetoothOffAsksToEnableIt() {
    shadowOf(adapter).setEnabled(false);

    List<Object> accepted = dart.call("start_scan", "getBluetoothStartScan");
    // With Bluetooth off the reply waits for the enable request's result. The OK result, with the
    // adapter now on, gives the reply and starts discovery.
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    assertEquals(Collections.emptyList(), accepted);
    shadowOf(adapter).setEnabled(true);
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
    assertEquals(List.of("Bluetooth activated"), accepted);
    assertTrue(adapter.isDiscovering());

    // Discovery is cancelled first so that the last assertion shows a refused request starts none.
    adapter.cancelDiscovery();
    shadowOf(adapter).setEnabled(false);
    List<Object> refused = dart.call("start_scan", "getBluetoothStartScan");
    request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
    // A cancelled request ends in an UNAVAILABLE error.
    assertEquals(List.of("error UNAVAILABLE: Bluetooth not started."), refused);
    assertFalse(adapter.isDiscovering());
  }

  @Test
  public void stopScanEndsDiscoveryAndTheScanStreamFollows() throws InterruptedException {
    List<Object> scan = dart.listen("scan");
    dart.call("start_scan", "getBluetoothStartScan");
    activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

    // stop_scan ends discovery and has sent no reply by the time the call returns.
    assertEquals(Collections.emptyList(), dart.call("stop_scan", "getBluetoothStopScan"));
    assertFalse(adapter.isDiscovering());
    activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

    // The scan stream turns the started and finished broadcasts into true and false.
    assertEquals(List.of(true, false), waitFor(scan, 2));
  }

  @Test
  public void foundDeviceIsSentAsNotConnected() throws InterruptedException {
    List<Object> found = dart.listen("foundDevice");

    broadcast(BluetoothDevice.ACTION_FOUND, device("Meter"));

    // The exact text comparison depends on ConnectionResult keeping the keys in the order name,
    // id, state; a found device is reported as NICHT_VERBUNDEN.
    assertEquals(List.of("{\"name\":\"Meter\",\"id\":\"" + MAC + "\",\"state\":\"NICHT_VERBUNDEN\"}"),
        waitFor(found, 1));
  }

  @Test
  public void connectReportsTheLinkAndItsLoss() throws InterruptedException {
    device("Meter");
    List<Object> states = connect();

    // A successful link is reported as LADE_PARAMETERBLOCK, with the device's name and address.
    assertEquals("{\"name\":\"Meter\",\"id\":\"" + MAC + "\",\"state\":\"LADE_PARAMETERBLOCK\"}",
        states.get(0));
    assertEquals(List.of(true), dart.call("is_connected", "getBluetoothIsConnected"));

    // Losing the ACL link makes the second event, back to NICHT_VERBUNDEN.
    broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("Meter"));
    waitFor(states, 2);
    assertEquals("{\"name\":\"Meter\",\"id\":\"" + MAC + "\",\"state\":\"NICHT_VERBUNDEN\"}",
        states.get(1));
  }

  @Test
  public void connectWhileBluetoothIsOffFails() throws InterruptedException {
    // Bluetooth is switched off after setup, so the start_scan inside connect() leaves an enable
    // request unanswered, and the link never comes up.
    shadowOf(adapter).setEnabled(false);

    List<Object> states = connect();

    assertEquals(1, states.size());
    // Only the end of the text is checked, since this device was never given a name; the text
    // itself serves as the failure message.
    assertTrue((String) states.get(0), ((String) states.get(0)).endsWith("\"state\":\"NICHT_VERBUNDEN\"}"));
    assertEquals(List.of(false), dart.call("is_connected", "getBluetoothIsConnected"));
  }

  @Test
  public void bytesAreWrittenAndRead() throws Exception {
    connect();
    ShadowBluetoothSocket device = deviceSide();

    // The reply is the count of bytes written, and the sink then holds the same three bytes.
    assertEquals(List.of(3), dart.call("data_write", "getBluetoothDataWrite", "bytes", new byte[] {1, 2, 3}));
    byte[] written = new byte[3];
    assertEquals(3, device.getOutputStreamSink().read(written));
    assertArrayEquals(new byte[] {1, 2, 3}, written);

    device.getInputStreamFeeder().write(new byte[] {4, 5, 6});
    assertArrayEquals(new byte[] {4, 5, 6},
        (byte[]) dart.call("data_read", "getBluetoothDataRead", "readExisting", true).get(0));
    // readExisting true returns all waiting bytes as one array, and null when none wait; List.of
    // would reject that null, hence Arrays.asList.
    assertEquals(Arrays.asList((Object) null), dart.call("data_read", "getBluetoothDataRead", "readExisting", true));
    device.getInputStreamFeeder().write(7);
    // readExisting false returns a single byte as a number, and -1 once none waits.
    assertEquals(List.of(7), dart.call("data_read", "getBluetoothDataRead", "readExisting", false));
    assertEquals(List.of(-1), dart.call("data_read", "getBluetoothDataRead", "readExisting", false));
    // Without the readExisting argument the call fails with UNAVAILABLE.
    assertTrue(((String) dart.call("data_read", "getBluetoothDataRead").get(0)).startsWith("error UNAVAILABLE"));
  }

  @Test
  public void closeConnectionDropsTheLink() throws InterruptedException {
    connect();

    // close_connection replies with an empty string, after which is_connected is false.
    assertEquals(List.of(""), dart.call("close_connection", "getBluetoothCloseConnection"));
    assertEquals(List.of(false), dart.call("is_connected", "getBluetoothIsConnected"));
  }

  @Test
  public void mailCarriesTheExistingFilesAsContentUris() throws Exception {
    // One file sits in the files directory and one in the cache directory, and both are expected
    // as attachments; the missing path is dropped, so three paths give two URIs.
    File first = new File(activity.getFilesDir(), "first.csv");
    File second = new File(activity.getCacheDir(), "second.csv");
    assertTrue(first.createNewFile() && second.createNewFile());

    dart.call("email_send", "getEmailSend", "receiver", "lab@example.com",
        "path", List.of(first.getPath(), "/missing.csv", second.getPath()));

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // The started activity is a chooser whose EXTRA_INTENT is the mail itself.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
    assertArrayEquals(new String[] {"lab@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals("Data", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    List<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(2, attachments.size());
    // Each attachment is a content URI of the app's file provider, not a file path.
    for (Uri uri : attachments) {
      assertEquals("content", uri.getScheme());
      assertEquals("com.renveria.viagraph_app.provider", uri.getAuthority());
    }
  }

  @Test
  public void bondStateIsSentAsJson() throws InterruptedException {
    List<Object> bonds = dart.listen("bond_state");

    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device("Meter"))
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));

    // bond_state carries the new state by name, while prev_state keeps the raw extra value, 11
    // being BOND_BONDING.
    assertEquals(List.of("{\"bond_state\":\"BONDED\",\"remote_id\":\"" + MAC + "\",\"prev_state\":11}"),
        waitFor(bonds, 1));
  }
}
