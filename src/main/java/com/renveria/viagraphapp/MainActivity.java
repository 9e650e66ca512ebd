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

import io.flutter.embedding.android.d_2;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import v5.e_2;
import v5.k_2;
import v5.l_2;

/**
 * Hosts every platform channel the Flutter side uses. Bluetooth discovery, the single serial link,
 * the bond and connection streams and the mail hand-off all go through this activity.
 */
public class MainActivity extends d_2 {
  private static final int REQUEST_ENABLE_BT = 1;

  BluetoothAdapter bluetoothAdapter;
  /**
   * Static, so the same link outlives a recreated activity and can be reached from the static
   * handlers below.
   */
  static BluetoothConnection channel = new BluetoothConnection();

  private BroadcastReceiver bondStateReceiver;
  /**
   * Kept from the enable-Bluetooth request in handleStartScan until onActivityResult replies to
   * it. Only the latest such call is held.
   */
  private l_2.d_2 pendingResult;
  /**
   * Set only while Flutter listens on the bond_state stream. The bond receiver checks it for null
   * before sending.
   */
  private e_2.b_2 eventSink; // Event-Sink für bond_state-Events

  /**
   * Feeds the connection_state stream with ACL disconnects from the system and with the result
   * intent sent after a background connect. ACL connected intents are also registered for it, but
   * they only reach the else branch and are logged.
   */
  private BroadcastReceiver connectionStateReceiver(final e_2.b_2 eventSink) {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        System.out.println(action);
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          String _name = device.getName();
          String _id = device.getAddress();
          ConnectionState state = ConnectionState.NICHT_VERBUNDEN;

          ConnectionResult createResult = new ConnectionResult();
          String result = createResult.create(device, state);

          eventSink.a(result);

        }
        // This is a separate if, not an else-if, so after a disconnect the else branch still runs
        // and logs the action a second time.
        if ("com.example.MY_NOTIFICATION".equals(action)) {
          // The payload is already a string built by the connect thread, so it is passed on
          // unchanged.
          String result = intent.getStringExtra("resultConnection");

          eventSink.a(result);
        } else {
          System.out.println(action);
        }
      }
    };

  }

  /**
   * Reports every discovered device with state NICHT_VERBUNDEN, since discovery alone opens no
   * link. ACTION_UUID intents also arrive here but are ignored.
   */
  private BroadcastReceiver foundDeviceReceiver(final e_2.b_2 eventSink) {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
          System.out.println("BluetoothDevice.ACTION_FOUND");

          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          String _name = device.getName();
          String _id = device.getAddress();

          ConnectionState state = ConnectionState.NICHT_VERBUNDEN;

          ConnectionResult createResult = new ConnectionResult();
          String result = createResult.create(device,state);

          eventSink.a(result);
        }
      }
    };
  }


  /**
   * Sends true when discovery starts and false when it ends, so Flutter can tell whether a scan is
   * running.
   */
  private BroadcastReceiver scanReceiver(final e_2.b_2 eventSink) {
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        System.out.println(action);
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
          eventSink.a(true);
        }
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
          eventSink.a(false);
        }

      }
    };
  }

  /**
   * Returns one map with name and address per bonded device. The list is empty when there is no
   * adapter or nothing is paired. It looks up its own adapter, so it works before any scan has set
   * the field.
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
   * Each handler checks the method name, but only this one answers an unknown name. The others
   * send no reply for it.
   */
  private void handleBondedDevices(k_2 call, l_2.d_2 result) {
    if (call.a.equals("getBondedDevices")) {
      result.a(listBondedDevices());
    } else {
      result.c();
    }
  }

  /**
   * A reply is sent only when starting the connect throws. The outcome of the attempt arrives
   * later on the connection_state stream.
   */
  private void handleConnect(k_2 call, l_2.d_2 result) {
    if (call.a.equals("getBluetoothConnect")) {
      // Discovery is cancelled first, as the platform advises, because a running scan slows RFCOMM
      // connects.
      if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
        bluetoothAdapter.cancelDiscovery();
      }
      try {
        String macAddress = call.a("MAC");
        // The connect uses the adapter handed over in handleStartScan, so a scan must have been
        // started before any connect.
        channel.connectInBackground(macAddress);
      } catch (Exception e) {
        result.b("UNAVAILABLE", e.getMessage(), null);
      }
    }
  }

  /**
   * Replies false when no socket exists.
   */
  private static void handleIsConnected(k_2 call, l_2.d_2 result) {
    if (call.a.equals("getBluetoothIsConnected")) {
      try {
        result.a(channel.isConnected());
      } catch (Exception e) {
        result.b("UNAVAILABLE", e.getMessage(), null);
      }
    }
  }

  /**
   * Closes the streams and the socket, then replies with an empty string as the acknowledgement.
   */
  private static void handleCloseConnection(k_2 call, l_2.d_2 result) {
    if (call.a.equals("getBluetoothCloseConnection")) {
      try {
        channel.resetConnection2();
        System.out.println("Close Connection");
        result.a("");
      } catch (Exception e) {
        result.b("UNAVAILABLE", e.getMessage(), null);
      }
    }
  }

  /**
   * The reply is the array length even when no stream is open, because writeBytes then does
   * nothing.
   */
  private static void handleDataWrite(k_2 call, l_2.d_2 result) {
    if (call.a.equals("getBluetoothDataWrite")) {
      try {
        byte[] bytes = call.a("bytes");
        channel.writeBytes(bytes);
        result.a(bytes.length);
      } catch (Exception e) {
        result.b("UNAVAILABLE", e.getMessage(), null);
      }
    }
  }

  /**
   * readExisting true returns all bytes waiting, or null when none are. false returns one byte, or
   * -1 when none is waiting. Both check available first, so an empty stream does not block.
   */
  private static void handleDataRead(k_2 call, l_2.d_2 result) {
    if (call.a.equals("getBluetoothDataRead")) {
      try {
        boolean readExisting = call.a("readExisting");
        result.a(readExisting ?
            channel.readAvailable() :
            channel.readByte());
      } catch (Exception e) {
        result.b("UNAVAILABLE", e.getMessage(), null);
      }
    }
  }

  /**
   * No reply is sent. Opening the chooser is the only result.
   */
  private void handleEmailSend(k_2 call, l_2.d_2 result) {
    if (call.a.equals("getEmailSend")) {
      List<String> path = call.a("path");
      String receiver = call.a("receiver");

      System.out.println("Pfad an Android: " + path);
      sendEmail(path, receiver);
    }
  }

  /**
   * This call sets the adapter every other handler relies on. If Bluetooth is off, the reply waits
   * for onActivityResult. Otherwise it replies at once, drops any open link and starts discovery.
   */
  private void handleStartScan(k_2 call, l_2.d_2 result) {
    if (call.a.equals("getBluetoothStartScan")) {
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (bluetoothAdapter == null) {
        result.b("UNAVAILABLE", "Bluetooth not available.", null);
      } else {
        channel.setBluetoothAdapter(bluetoothAdapter);
        if (!bluetoothAdapter.isEnabled()) {
          System.out.println("Bluetooth nicht aktiv");
          Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT); //requestCode: 1
          pendingResult = result;
        } else {
          System.out.println("Bluetooth already active");
          result.a("Bluetooth already active");

          channel.resetConnection2();
          bluetoothAdapter.startDiscovery();
        }
      }
    }
  }

  /**
   * Sends no reply. The stop shows up as the false event on the scan stream.
   */
  private void handleStopScan(k_2 call, l_2.d_2 result) {
    if (call.a.equals("getBluetoothStopScan")) {
      if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
        bluetoothAdapter.cancelDiscovery();
      }
    }
  }

  /**
   * Paths whose file does not exist are skipped without notice, so the mail may carry fewer
   * attachments than paths. An empty list gives a mail with no attachments.
   */
  private void sendEmail(List<String> filePaths, String receiver) {
    ArrayList<Uri> attachmentUris = new ArrayList<>();

    for (int i = 0; i <= filePaths.size() - 1; i++) {
      File attachmentFile = new File(filePaths.get(i));

      if (attachmentFile.exists()) {
        // The authority must match the FileProvider declared for this app, or no URI can be built.
        Uri uri = FileProvider.getUriForFile(this, "com.renveria.viagraph_app.provider", attachmentFile);
        attachmentUris.add(uri);
        System.out.println("uri: " + uri);
      }
    }

    Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    emailIntent.setType("text/plain");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Data");
    emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUris);

    startActivity(Intent.createChooser(emailIntent, "Send email..."));
  }

  /**
   * All channels share one messenger. Each channel name must match the Dart side exactly.
   */
  @Override
  public void F(io.flutter.embedding.engine.a_2 flutterEngine) {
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

    // This is the only receiver that lives as long as the activity. It is created here and removed
    // in onDestroy.
    bondStateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
          BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
          // Missing extras fall back to BOND_NONE, so such an intent reads as NONE.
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
              JSONObject result = new JSONObject();
              result.put("bond_state", bondStateStr);
              result.put("remote_id", device != null ? device.getAddress() : "null");
              // prev_state is sent as the raw platform integer while bond_state is text. For
              // example, BONDING to BONDED sends bond_state "BONDED" and prev_state 11.
              result.put("prev_state", prevState);
              eventSink.a(result.toString());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    };

    // Registriere den BroadcastReceiver für BOND_STATE_CHANGED
    IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    registerReceiver(bondStateReceiver, bondFilter);

    // EventChannel für bond_state registrieren
    e_2 bondStateEventChannel = new e_2(flutterEngine.k().k(), "samples.flutter.io/bluetooth/bond_state");
    bondStateEventChannel.d(new e_2.d_2() {
      @Override
      public void a(Object arguments) {
        // Beim Abbruch des Listeners den EventSink zurücksetzen
        eventSink = null;
      }

      @Override
      public void c(Object arguments, e_2.b_2 events) {
        // Speichere den EventSink, damit wir später Events senden können
        eventSink = events;
      }
    });


    //triggered by all functions in Flutter
    l_2 bondedDevicesChannel = new l_2(flutterEngine.k().k(), BLUETOOTH_BONDED_DEVICES_CHANNEL);
    // Each method channel has its own name, yet each handler also checks the method name.
    bondedDevicesChannel.e((call, result) -> handleBondedDevices(call, result));
    l_2 connectChannel = new l_2(flutterEngine.k().k(), BLUETOOTH_CONNECT_CHANNEL);
    connectChannel.e((call, result) -> handleConnect(call, result));
    l_2 isConnectedChannel = new l_2(flutterEngine.k().k(), BLUETOOTH_IS_CONNECTED_CHANNEL);
    isConnectedChannel.e((call, result) -> handleIsConnected(call, result));
    l_2 closeConnectionChannel = new l_2(flutterEngine.k().k(), BLUETOOTH_CLOSE_CONNECTION_CHANNEL);
    closeConnectionChannel.e((call, result) -> handleCloseConnection(call, result));
    l_2 writeDataChannel = new l_2(flutterEngine.k().k(), BLUETOOTH_DATA_WRITE_CHANNEL);
    writeDataChannel.e((call, result) -> handleDataWrite(call, result));
    l_2 readDataChannel = new l_2(flutterEngine.k().k(), BLUETOOTH_DATA_READ_CHANNEL);
    readDataChannel.e((call, result) -> handleDataRead(call, result));

    //send back through stream in Flutter
    e_2 bluetoothScanChannel = new e_2(flutterEngine.k().k(), BLUETOOTH_SCAN_CHANNEL);
    // The scan receiver exists only while Flutter listens. It is registered with two filters, and
    // one unregisterReceiver call removes both.
    bluetoothScanChannel.d(new e_2.d_2() {
      private BroadcastReceiver receiver;

      @Override
      public void a(Object arguments) {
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
      public void c(Object arguments, e_2.b_2 events) {
        receiver = scanReceiver(events);
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
      }
    });
    e_2 foundDeviceChannel = new e_2(flutterEngine.k().k(), BLUETOOTH_DEVICE_CHANNEL);
    foundDeviceChannel.d(new e_2.d_2() {
      private BroadcastReceiver receiver;

      @Override
      public void a(Object arguments) {
        System.out.println("onCancel aufgerufen  BLUETOOTH_DEVICE_CHANNEL");
        unregisterReceiver(receiver);
        receiver = null;
      }
      @Override
      public void c(Object arguments, e_2.b_2 events) {
        receiver = foundDeviceReceiver(events);
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_UUID));
      }
    });

    e_2 connectionStateChannel = new e_2(flutterEngine.k().k(), BLUETOOTH_CONNECTION_STATE_CHANNEL);
    connectionStateChannel.d(new e_2.d_2() {
      private BroadcastReceiver receiver;

      @Override
      public void a(Object arguments) {
        System.out.println("onCancel aufgerufen BLUETOOTH_CONNECTION_STATE_CHANNEL");
        unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(receiver);
        receiver = null;
      }

      @Override
      public void c(Object arguments, e_2.b_2 events) {
        receiver = connectionStateReceiver(events);
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

        // Registered through the LocalBroadcastManager because BluetoothConnection sends its result
        // intent through the same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(receiver, new IntentFilter("com.example.MY_NOTIFICATION"));
      }
    });

    l_2 emailChannel = new l_2(flutterEngine.k().k(), EMAIL_SEND_CHANNEL);
    emailChannel.e((call, result) -> handleEmailSend(call, result));

    l_2 startScanChannel = new l_2(flutterEngine.k().k(), BLUETOOTH_START_SCAN_CHANNEL);
    startScanChannel.e((call, result) -> handleStartScan(call, result));
    l_2 stopScanChannel = new l_2(flutterEngine.k().k(), BLUETOOTH_STOP_SCAN_CHANNEL);
    stopScanChannel.e((call, result) -> handleStopScan(call, result));
  }


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    // Only the enable request is handled. It answers the call held since handleStartScan and, if
    // Bluetooth came on, starts discovery with the adapter set there.
    if (requestCode == REQUEST_ENABLE_BT) {
      if (resultCode == RESULT_OK) {
        pendingResult.a("Bluetooth activated");
        bluetoothAdapter.startDiscovery();
      } else {
        pendingResult.b("UNAVAILABLE", "Bluetooth not started.", null);
      }
    }
    // Called for every request code so other results still reach the base class.
    super.onActivityResult(requestCode, resultCode, resultIntent);
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    // BroadcastReceiver deregistrieren, wenn die Activity zerstört wird
    if (bondStateReceiver != null) {
      // Stream receivers are removed in their own cancel callbacks, so only the bond receiver is
      // removed here.
      unregisterReceiver(bondStateReceiver);
    }
  }
}
