// Stand-in for the engine's binary messenger, which is not part of this project. It also plays the
// Dart side's part: calling a method on a channel, listening to a stream and cancelling it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes each message to the handler registered under the channel's exact name.
 */
public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new HashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    methodCallHandlers.put(channel, handler);
  }

  void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    streamHandlers.put(channel, handler);
  }

  /** Calls method on channel as the Dart side does; the reply goes to result. */
  public void invokeMethod(String channel, String method, Map<String, Object> arguments, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = methodCallHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    }
  }

  /** Listens to the stream on channel; its events go to events. */
  public void listen(String channel, EventChannel.EventSink events) {
    streamHandlers.get(channel).onListen(null, events);
  }

  public void cancel(String channel) {
    streamHandlers.get(channel).onCancel(null);
  }
}
