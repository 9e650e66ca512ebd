// Stand-in for the engine's binary messenger, which is not part of this project. It also plays the
// Dart side's part: calling a method on a channel, listening to a stream and cancelling it.
package v5;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes each message to the handler registered under the channel's exact name.
 */
public class Messenger {
  private final Map<String, l_2.MethodCallHandler> methodCallHandlers = new HashMap<>();
  private final Map<String, e_2.d_2> streamHandlers = new HashMap<>();

  void setMethodCallHandler(String channel, l_2.MethodCallHandler handler) {
    methodCallHandlers.put(channel, handler);
  }

  void setStreamHandler(String channel, e_2.d_2 handler) {
    streamHandlers.put(channel, handler);
  }

  /** Calls method on channel as the Dart side does; the reply goes to result. */
  public void invokeMethod(String channel, String method, Map<String, Object> arguments, l_2.d_2 result) {
    l_2.MethodCallHandler handler = methodCallHandlers.get(channel);
    if (handler == null) {
      result.c();
    } else {
      handler.onMethodCall(new k_2(method, arguments), result);
    }
  }

  /** Listens to the stream on channel; its events go to events. */
  public void listen(String channel, e_2.b_2 events) {
    streamHandlers.get(channel).c(null, events);
  }

  public void cancel(String channel) {
    streamHandlers.get(channel).a(null);
  }
}
