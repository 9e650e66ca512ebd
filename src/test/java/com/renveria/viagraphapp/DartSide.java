package com.renveria.viagraphapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays the Dart side: calls the activity's method channels and listens to its streams through the
 * engine's messenger, each channel named samples.flutter.io/bluetooth/NAME.
 */
class DartSide {
  private static final String PREFIX = "samples.flutter.io/bluetooth/";
  private final BinaryMessenger messenger;

  DartSide(MainActivity activity) {
    messenger = activity.getEngine().getDartExecutor().getBinaryMessenger();
  }

  /**
   * Calls method with the arguments given as key, value, ...; prints and returns the replies as they
   * come: the value, "error CODE: message" or "not implemented".
   */
  List<Object> call(String channel, String method, Object... keyValues) {
    Map<String, Object> arguments = new HashMap<>();
    for (int i = 0; i < keyValues.length; i += 2) {
      arguments.put((String) keyValues[i], keyValues[i + 1]);
    }
    List<Object> replies = new ArrayList<>();
    Consumer<Object> reply = value -> {
      System.out.println(channel + " replied: " + (value instanceof byte[] ? Arrays.toString((byte[]) value) : value));
      replies.add(value);
    };
    messenger.invokeMethod(PREFIX + channel, method, arguments, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        reply.accept(result);
      }

      @Override
      public void error(String code, String message, Object details) {
        reply.accept("error " + code + ": " + message);
      }

      @Override
      public void notImplemented() {
        reply.accept("not implemented");
      }
    });
    return replies;
  }

  /** Listens to the stream; prints and returns its events as they come. */
  List<Object> listen(String channel) {
    List<Object> events = new ArrayList<>();
    messenger.listen(PREFIX + channel, event -> {
      System.out.println(channel + " sent: " + event);
      events.add(event);
    });
    return events;
  }

  void cancel(String channel) {
    messenger.cancel(PREFIX + channel);
  }

  /** Runs the main looper, as the host does, until the list holds count items or 5 s have passed. */
  static List<Object> waitFor(List<Object> items, int count) throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    for (int i = 0; i < 500 && items.size() < count; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return items;
  }
}
