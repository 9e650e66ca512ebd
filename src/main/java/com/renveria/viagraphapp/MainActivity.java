/*
 * Bridges a Flutter UI to Android Bluetooth and email. Each method channel forwards one named call
 * to a handler, and those handlers act on the shared static BluetoothConnection. Event channels
 * register broadcast receivers in onListen, remove them in onCancel and turn platform intents into
 * stream events. getBluetoothStartScan fetches the default adapter, hands it to the connection and
 * starts discovery; if Bluetooth is off, it first asks the user to enable it and finishes the
 * pending call in onActivityResult. Connect outcomes and ACL disconnects reach the
 * connection_state stream as ConnectionResult strings, while bond changes go out as JSON on a
 * separate stream whose sink is kept in a field.
 */
package com.renveria.viagraphapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import connection.ConnectionResult;
import connection.ConnectionState;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends FlutterActivity {
  private static final int REQUEST_ENABLE_BT = 1;

  BluetoothAdapter bluetoothAdapter;
  /**
   * Static so the static handlers and the instance handlers all share one link across every
   * channel.
   */
  static BluetoothConnection bluetoothConnection = new BluetoothConnection();

  private BroadcastReceiver bondStateReceiver;
  /**
   * Holds the start-scan call while the enable-Bluetooth request is open, and onActivityResult
   * answers it.
   */
  private MethodChannel.Result pendingResult;
  /**
   * Null whenever the bond_state stream has no listener, which is why bondStateReceiver checks it
   * before sending.
   */
  private EventChannel.EventSink eventSink; // Event-Sink für bond_state-Events

  /**
   * Serves both the system ACL intents and the local result broadcast from connectInBackground,
   * and each event it emits is a ConnectionResult string.
   */
  private BroadcastReceiver connectionStateReceiver(final EventChannel.EventSink eventSink) {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        System.out.println(action);
        // On a disconnect the state is set to NICHT_VERBUNDEN for the device named in the intent.
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          ConnectionState state = ConnectionState.NICHT_VERBUNDEN;

          ConnectionResult createResult = new ConnectionResult();
          String result = createResult.create(device, state);

          eventSink.success(result);

        }
        // Passes the connect thread's already formatted result through unchanged.
        if ("com.example.MY_NOTIFICATION".equals(action)) {
          String result = intent.getStringExtra("resultConnection");

          eventSink.success(result);
        } else {
          System.out.println(action);
        }
      }
    };

  }

  /**
   * The receiver is registered for both ACTION_FOUND and ACTION_UUID, but only ACTION_FOUND emits
   * an event, reporting each found device with the state NICHT_VERBUNDEN.
   */
  private BroadcastReceiver foundDeviceReceiver(final EventChannel.EventSink eventSink) {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
          System.out.println("BluetoothDevice.ACTION_FOUND");

          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

          ConnectionState state = ConnectionState.NICHT_VERBUNDEN;

          ConnectionResult createResult = new ConnectionResult();
          String result = createResult.create(device,state);

          eventSink.success(result);
        }
      }
    };
  }


  /**
   * Emits true when discovery starts and false when it ends, giving the stream a boolean scanning
   * flag.
   */
  private BroadcastReceiver scanReceiver(final EventChannel.EventSink eventSink) {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        System.out.println(action);
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
          eventSink.success(true);
        }
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
          eventSink.success(false);
        }

      }
    };
  }

  /**
   * Reads the default adapter directly instead of the field, so it also works before any scan has
   * set the field. Returns an empty list when Bluetooth is absent, and each entry maps name and
   * address.
   */
  private List<Map<String, String>> listBondedDevices() {
    List<Map<String, String>> deviceList = new ArrayList<>();
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter != null) {
      Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
      if (pairedDevices.size() > 0) {
        for (BluetoothDevice device : pairedDevices) {
          Map<String, String> deviceInfo = new HashMap<>();
          deviceInfo.put("name", device.getName());
          deviceInfo.put("address", device.getAddress());
          deviceList.add(deviceInfo);
        }
      }
    }
    return deviceList;
  }

  /**
   * Each channel carries one method name, and any other name on this channel is answered with
   * notImplemented.
   */
  private void handleBondedDevices(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getBondedDevices")) {
      result.success(listBondedDevices());
    } else {
      result.notImplemented();
    }
  }

  /**
   * Discovery is cancelled first because an ongoing scan interferes with connection attempts. The
   * connect outcome is delivered on the connection_state stream by the background thread.
   */
  private void handleConnect(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getBluetoothConnect")) {
      if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
        bluetoothAdapter.cancelDiscovery();
      }
      try {
        String macAddress = call.argument("MAC");
        bluetoothConnection.connectInBackground(macAddress);
      } catch (Exception e) {
        result.error("UNAVAILABLE", e.getMessage(), null);
      }
    }
  }

  /**
   * Reports false when no socket exists; otherwise it reports the socket's own connected flag.
   */
  private static void handleIsConnected(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getBluetoothIsConnected")) {
      try {
        result.success(bluetoothConnection.isConnected());
      } catch (Exception e) {
        result.error("UNAVAILABLE", e.getMessage(), null);
      }
    }
  }

  /**
   * Closes streams and socket through resetConnection and replies with an empty string.
   */
  private static void handleCloseConnection(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getBluetoothCloseConnection")) {
      try {
        bluetoothConnection.resetConnection();
        System.out.println("Close Connection");
        result.success("");
      } catch (Exception e) {
        result.error("UNAVAILABLE", e.getMessage(), null);
      }
    }
  }

  /**
   * Replies with the length of the byte array passed in; an IOException from the socket becomes an
   * UNAVAILABLE error.
   */
  private static void handleDataWrite(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getBluetoothDataWrite")) {
      try {
        byte[] bytes = call.argument("bytes");
        bluetoothConnection.writeBytes(bytes);
        result.success(bytes.length);
      } catch (Exception e) {
        result.error("UNAVAILABLE", e.getMessage(), null);
      }
    }
  }

  /**
   * With readExisting true, the reply is every waiting byte as a byte array, or null when nothing
   * is waiting. With false, it is a single int from readByte, where -1 means nothing was read.
   */
  private static void handleDataRead(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getBluetoothDataRead")) {
      try {
        boolean readExisting = call.argument("readExisting");
        result.success(readExisting ?
            bluetoothConnection.readAvailable() :
            bluetoothConnection.readByte());
      } catch (Exception e) {
        result.error("UNAVAILABLE", e.getMessage(), null);
      }
    }
  }

  /**
   * Attachment paths arrive as a list, and sendEmail skips any path whose file does not exist.
   */
  private void handleEmailSend(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getEmailSend")) {
      List<String> path = call.argument("path");
      String receiver = call.argument("receiver");

      System.out.println("Pfad an Android: " + path);
      sendEmail(path, receiver);
    }
  }

  /**
   * Refreshes the adapter field on every call and passes it to bluetoothConnection, which is what
   * later connects depend on. If Bluetooth is off, the reply waits until the user answers the
   * enable request.
   */
  private void handleStartScan(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getBluetoothStartScan")) {
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (bluetoothAdapter == null) {
        result.error("UNAVAILABLE", "Bluetooth not available.", null);
      } else {
        bluetoothConnection.setBluetoothAdapter(bluetoothAdapter);
        if (!bluetoothAdapter.isEnabled()) {
          System.out.println("Bluetooth nicht aktiv");
          Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT); //requestCode: 1
          pendingResult = result;
        } else {
          System.out.println("Bluetooth already active");
          result.success("Bluetooth already active");

          // Drops any open link before discovery, so the scan starts from a disconnected state.
          bluetoothConnection.resetConnection();
          bluetoothAdapter.startDiscovery();
        }
      }
    }
  }

  private void handleStopScan(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getBluetoothStopScan")) {
      if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
        bluetoothAdapter.cancelDiscovery();
      }
    }
  }

  /**
   * Each existing file is turned into a content URI through the FileProvider authority, so the
   * receiving mail app can read it. The chooser lets the user pick that app.
   */
  private void sendEmail(List<String> filePaths, String receiver) {
    ArrayList<Uri> attachmentUris = new ArrayList<>();

    // Same as i < size; an empty list sends the mail with no attachments.
    for (int i = 0; i <= filePaths.size() - 1; i++) {
      File attachmentFile = new File(filePaths.get(i));

      if (attachmentFile.exists()) {
        Uri uri = FileProvider.getUriForFile(this, "com.renveria.viagraph_app.provider", attachmentFile);
        attachmentUris.add(uri);
        System.out.println("uri: " + uri);
      }
    }

    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    emailIntent.setType("text/plain");
    // EXTRA_EMAIL expects a String array, hence the wrapper with one element.
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Data");
    // ACTION_SEND_MULTIPLE reads EXTRA_STREAM as a list of Uri, which is why an ArrayList is
    // passed.
    emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUris);

    startActivity(Intent.createChooser(emailIntent, "Send email..."));
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    // Each name below is the key that the Flutter side uses to reach the matching channel: method
    // channels answer single calls, and event channels push streams.
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    final String BLUETOOTH_BONDED_DEVICES_CHANNEL = "samples.flutter.io/bluetooth/bonded_devices";
    final String BLUETOOTH_CONNECT_CHANNEL = "samples.flutter.io/bluetooth/connect";
    final String BLUETOOTH_IS_CONNECTED_CHANNEL = "samples.flutter.io/bluetooth/is_connected";
    final String BLUETOOTH_CLOSE_CONNECTION_CHANNEL = "samples.flutter.io/bluetooth/close_connection";
    final String BLUETOOTH_DATA_WRITE_CHANNEL = "samples.flutter.io/bluetooth/data_write";
    final String BLUETOOTH_DATA_READ_CHANNEL = "samples.flutter.io/bluetooth/data_read";

    final String BLUETOOTH_SCAN_CHANNEL = "samples.flutter.io/bluetooth/scan";
    final String BLUETOOTH_DEVICE_CHANNEL = "samples.flutter.io/bluetooth/foundDevice";
    final String BLUETOOTH_CONNECTION_STATE_CHANNEL = "samples.flutter.io/bluetooth/connection_state";

    final String EMAIL_SEND_CHANNEL = "samples.flutter.io/bluetooth/email_send";

    final String BLUETOOTH_START_SCAN_CHANNEL = "samples.flutter.io/bluetooth/start_scan";
    final String BLUETOOTH_STOP_SCAN_CHANNEL = "samples.flutter.io/bluetooth/stop_scan";

    bondStateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          // Both extras default to BOND_NONE if the intent lacks them, so a missing value reads as
          // NONE or as that constant.
          int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
          int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);

          // Konvertiere bondState in einen Text
          String bondStateStr;
          switch (bondState) {
            case BluetoothDevice.BOND_BONDING:
              bondStateStr = "BONDING";
              break;
            case BluetoothDevice.BOND_BONDED:
              bondStateStr = "BONDED";
              break;
            case BluetoothDevice.BOND_NONE:
              bondStateStr = "NONE";
              break;
            default:
              bondStateStr = "UNKNOWN";
          }
          System.out.println("[OnBondStateChanged] result: {bond_state: " + bondStateStr
              + ", remote_id: " + (device != null ? device.getAddress() : "null")
              + ", prev_state: " + prevState + "}");

          // Baue euer JSON-Ergebnis und sende es über den EventSink an Flutter
          if (eventSink != null) {
            try {
              // The event carries bond_state as text, remote_id as the address or the string
              // "null", and prev_state as the raw integer constant.
              JSONObject result = new JSONObject();
              result.put("bond_state", bondStateStr);
              result.put("remote_id", device != null ? device.getAddress() : "null");
              result.put("prev_state", prevState);
              eventSink.success(result.toString());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    };

    // Registriere den BroadcastReceiver für BOND_STATE_CHANGED
    IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    // Registered once per engine configuration and removed in onDestroy, whether or not the bond
    // stream has a listener.
    registerReceiver(bondStateReceiver, bondFilter);

    // EventChannel für bond_state registrieren
    EventChannel bondStateEventChannel = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "samples.flutter.io/bluetooth/bond_state");
    bondStateEventChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onCancel(Object arguments) {
        // Beim Abbruch des Listeners den EventSink zurücksetzen
        eventSink = null;
      }

      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        // Speichere den EventSink, damit wir später Events senden können
        eventSink = events;
      }
    });


    //triggered by all functions in Flutter
    MethodChannel bondedDevicesChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BLUETOOTH_BONDED_DEVICES_CHANNEL);
    bondedDevicesChannel.setMethodCallHandler((call, result) -> handleBondedDevices(call, result));
    MethodChannel connectChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BLUETOOTH_CONNECT_CHANNEL);
    connectChannel.setMethodCallHandler((call, result) -> handleConnect(call, result));
    MethodChannel isConnectedChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BLUETOOTH_IS_CONNECTED_CHANNEL);
    isConnectedChannel.setMethodCallHandler((call, result) -> handleIsConnected(call, result));
    MethodChannel closeConnectionChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BLUETOOTH_CLOSE_CONNECTION_CHANNEL);
    closeConnectionChannel.setMethodCallHandler((call, result) -> handleCloseConnection(call, result));
    MethodChannel writeDataChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BLUETOOTH_DATA_WRITE_CHANNEL);
    writeDataChannel.setMethodCallHandler((call, result) -> handleDataWrite(call, result));
    MethodChannel readDataChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BLUETOOTH_DATA_READ_CHANNEL);
    readDataChannel.setMethodCallHandler((call, result) -> handleDataRead(call, result));

    //send back through stream in Flutter
    EventChannel bluetoothScanChannel = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BLUETOOTH_SCAN_CHANNEL);
    // The receiver exists only between onListen and onCancel, and cancelling the stream also stops
    // any running discovery.
    bluetoothScanChannel.setStreamHandler(new EventChannel.StreamHandler() {
      private BroadcastReceiver receiver;

      @Override
      public void onCancel(Object arguments) {
        System.out.println("onCancel aufgerufen BLUETOOTH_SCAN_CHANNEL");

        if (bluetoothAdapter != null) {
          if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
          }
        }
        unregisterReceiver(receiver);
        receiver = null;
      }

      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        // The same receiver is registered once per action, and the single unregisterReceiver in
        // onCancel removes it for both.
        receiver = scanReceiver(events);
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
      }
    });
    EventChannel foundDeviceChannel = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BLUETOOTH_DEVICE_CHANNEL);
    foundDeviceChannel.setStreamHandler(new EventChannel.StreamHandler() {
      private BroadcastReceiver receiver;

      @Override
      public void onCancel(Object arguments) {
        System.out.println("onCancel aufgerufen  BLUETOOTH_DEVICE_CHANNEL");
        unregisterReceiver(receiver);
        receiver = null;
      }
      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        // ACTION_UUID intents reach this receiver but produce no event.
        receiver = foundDeviceReceiver(events);
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_UUID));
      }
    });

    EventChannel connectionStateChannel = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BLUETOOTH_CONNECTION_STATE_CHANNEL);
    connectionStateChannel.setStreamHandler(new EventChannel.StreamHandler() {
      private BroadcastReceiver receiver;

      @Override
      public void onCancel(Object arguments) {
        System.out.println("onCancel aufgerufen BLUETOOTH_CONNECTION_STATE_CHANNEL");
        unregisterReceiver(receiver);
        // The receiver was registered with both the system and the local manager, so it is removed
        // from both.
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(receiver);
        receiver = null;
      }

      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        receiver = connectionStateReceiver(events);
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        // Registered through the LocalBroadcastManager because BluetoothConnection sends its result
        // intent through the same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(receiver, new IntentFilter("com.example.MY_NOTIFICATION"));
      }
    });

    MethodChannel emailChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EMAIL_SEND_CHANNEL);
    emailChannel.setMethodCallHandler((call, result) -> handleEmailSend(call, result));

    MethodChannel startScanChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BLUETOOTH_START_SCAN_CHANNEL);
    startScanChannel.setMethodCallHandler((call, result) -> handleStartScan(call, result));
    MethodChannel stopScanChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BLUETOOTH_STOP_SCAN_CHANNEL);
    stopScanChannel.setMethodCallHandler((call, result) -> handleStopScan(call, result));
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    // Only the enable-Bluetooth request is handled here, and pendingResult was stored when that
    // request was launched.
    if (requestCode == REQUEST_ENABLE_BT) {
      if (resultCode == RESULT_OK) {
        pendingResult.success("Bluetooth activated");
        // Starts discovery as the already-enabled path in handleStartScan does, but without
        // resetting the connection first.
        bluetoothAdapter.startDiscovery();
      } else {
        pendingResult.error("UNAVAILABLE", "Bluetooth not started.", null);
      }
    }
    super.onActivityResult(requestCode, resultCode, resultIntent);
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // BroadcastReceiver deregistrieren, wenn die Activity zerstört wird
    if (bondStateReceiver != null) {
      // Only the bond receiver is removed here; the stream receivers are removed in their onCancel
      // handlers.
      unregisterReceiver(bondStateReceiver);
    }
  }
}
