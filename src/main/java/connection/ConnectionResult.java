package connection;

import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the text that the foundDevice and connection_state streams send to Flutter.
 */
public class ConnectionResult {
  /**
   * Returns the JSON text of one object with the device's name, its address as id, and the state's
   * name. A device without a name gives a null name.
   */
  public String create(BluetoothDevice device, ConnectionState state) {
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("name", device.getName());
    result.put("id", device.getAddress());
    result.put("state", state.name());
    return new JSONObject(result).toString();
  }
}
