/*
 * Wraps a single Bluetooth RFCOMM client link for the Flutter bridge in MainActivity. The adapter
 * has to be supplied through setBluetoothAdapter before connectInBackground runs connect on a new
 * thread, which then broadcasts the outcome as a ConnectionResult string. Once connected,
 * writeBytes, readAvailable and readByte work on the socket's streams, and the reads take only
 * what available() reports as waiting. resetConnection closes the streams and the socket and sets
 * them to null. Until the next successful connect, every stream method then does nothing,
 * returning null or -1 for reads.
 */
package com.renveria.viagraphapp;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import connection.ConnectionResult;
import connection.ConnectionState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Holds at most one RFCOMM link, since every connect starts with resetConnection. The fields are
 * written on the connect thread and read by handler calls.
 */
public class BluetoothConnection extends Application {
  /**
   * Set by connect and read by the connect thread to build the broadcast result; resetConnection
   * does not clear it, so it keeps the last target.
   */
  private BluetoothDevice device = null;
  /**
   * Stays null until setBluetoothAdapter is called, and connect uses it without a check, so that
   * setter must run first.
   */
  private BluetoothAdapter adapter = null;
  private BluetoothSocket socket = null;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;

  /**
   * Returns NICHT_VERBUNDEN if any step fails and LADE_PARAMETERBLOCK once the socket and both
   * streams are in place; connectInBackground turns that state into the broadcast payload.
   */
  private ConnectionState connect(String address) {
    UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    System.out.println("Start reset from connect()");
    // Clears any earlier socket and streams so a reconnect does not leave the previous link open
    // beside the new one.
    resetConnection();
    device = this.adapter.getRemoteDevice(address);
    try {
      // The insecure variant opens the channel without requiring an authenticated link key.
      this.socket = device.createInsecureRfcommSocketToServiceRecord(applicationUUID);
    } catch (Exception e) {
      System.out.println("connect(): Failed to bind to RFCOMM by UUID. msg=" + e.getMessage());
      return ConnectionState.NICHT_VERBUNDEN;
    }
    System.out.println("connect(): Trying to connect.");
    try {
      // Blocks until the remote side accepts or the attempt fails, which is why connect runs off
      // the main thread.
      this.socket.connect();
    } catch (Exception e) {
      System.out.println("connect(): Exception thrown during connect: " + e.getMessage());
      // Closes the half-opened socket so that isConnected reports false afterwards.
      resetConnection();
      return ConnectionState.NICHT_VERBUNDEN;
    }
    System.out.println("connect(): CONNECTED!");
    try {
      this.outputStream = this.socket.getOutputStream();
      this.inputStream = this.socket.getInputStream();
    } catch (Exception e) {
      System.out.println("connect(): Error attaching i/o streams to socket. msg=" + e.getMessage());
      return ConnectionState.NICHT_VERBUNDEN;
    }

    return ConnectionState.LADE_PARAMETERBLOCK;
  }

  /**
   * Returns null when no stream is open or nothing is waiting, otherwise exactly the bytes read;
   * for example, 12 bytes available but 8 read yields an 8-byte array.
   */
  byte[] readAvailable() throws IOException {
    byte[] bytesReceived = null;

    if (this.inputStream != null) {
      try {
        int numBytesAvailable = this.inputStream.available();

        if(numBytesAvailable > 0) {
          bytesReceived = new byte[numBytesAvailable];
          int numBytesRead = this.inputStream.read(bytesReceived);
          if (numBytesRead < numBytesAvailable) {
            // Math.max covers read returning -1 at end of stream, which would make copyOf throw;
            // that case yields an empty array.
            bytesReceived = Arrays.copyOf(bytesReceived, Math.max(numBytesRead, 0));
          }
        }
      } catch (IOException e) {
        System.out.println("Fehler beim Empfangen: " + e.getMessage());
        throw e;
      }
    }

    return bytesReceived;
  }

  /**
   * Returns -1 both when no stream is open and when no byte is waiting, otherwise an unsigned
   * value from 0 to 255.
   */
  int readByte() throws IOException {
    int byteReceived = -1;

    if(this.inputStream != null)
    {
      try {
        if(this.inputStream.available() > 0) {
          byteReceived = this.inputStream.read();
        }
      } catch (IOException e) {
        System.out.println("Fehler beim Empfangen von einem Byte: " + e.getMessage());
        throw e;
      }
    }

    return byteReceived;
  }

  /**
   * False whenever no socket exists, which is the state right after resetConnection.
   */
  public boolean isConnected() {
    return socket != null ? socket.isConnected() : false;
  }

  /**
   * connect blocks, so it runs on its own thread. The outcome is broadcast as
   * "com.example.MY_NOTIFICATION" with extra resultConnection, which connectionStateReceiver
   * forwards.
   */
  void connectInBackground(String address) {
    new Thread(new Runnable() {
      public void run() {
        ConnectionState state;

        System.out.println("Pause vorbei");

        state = connect(address);

        ConnectionResult createResult = new ConnectionResult();
        String result = createResult.create(device, state);

        System.out.println("Send result: " + state);

        Intent intent = new Intent("com.example.MY_NOTIFICATION");
        intent.putExtra("resultConnection", result);
        LocalBroadcastManager.getInstance(BluetoothConnection.this).sendBroadcast(intent);
      }
    }).start();
  }


  /**
   * Each close is attempted on its own and a failure is only logged, so the later resources are
   * still closed and every field ends up null; with nothing open it only logs.
   */
  public void resetConnection() {
    System.out.println("resetConnection(): Start to reset");

    if (inputStream != null) {
      try {
        inputStream.close();
        System.out.println("resetConnection(): Inputstream closed");
      } catch (Exception e) {
        System.out.println("Try to reset failed: " + e.getMessage());
      }
      inputStream = null;
    }

    if (outputStream != null) {
      try {
        outputStream.close();
        System.out.println("resetConnection(): Outputstream closed");
      } catch (Exception e) {
        System.out.println("Try to reset failed: " + e.getMessage());
      }
      outputStream = null;
    }

    if (socket != null) {
      try {
        socket.close();
        System.out.println("resetConnection(): Socket closed");
      } catch (Exception e) {
        System.out.println("Try to reset failed: " + e.getMessage());
      }
      socket = null;
    } else {
      System.out.println("resetConnection(): mmSocket == null");
    }
  }

  /**
   * MainActivity calls this when a scan is started, and that call must come before any connect.
   */
  void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
    System.out.println("setBluetoothAdapter");
    this.adapter = bluetoothAdapter;
  }

  /**
   * Writes nothing when no stream is open; an I/O failure is logged and rethrown so the Flutter
   * handler can report it as an error.
   */
  public void writeBytes(byte[] bytes) throws IOException {
    if (outputStream != null) {
      try {
        outputStream.write(bytes);
      } catch (IOException e) {
        System.out.println("Fehler beim Senden: " + e.getMessage());
        throw e;
      }
    }
  }
}
