// Stand-in for Flutter's event channel, which is not part of this project.
package io.flutter.plugin.common;

/**
 * A named stream of events from this side to the Dart side.
 */
public class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** Sets the handler that is told when the Dart side listens and cancels. */
  public void setStreamHandler(StreamHandler handler) {
    messenger.setStreamHandler(name, handler);
  }

  /** Where events go while the Dart side listens. */
  public interface EventSink {
    void success(Object event);
  }

  public interface StreamHandler {
    /** The Dart side cancels its listening. */
    void onCancel(Object arguments);

    /** The Dart side listens; events go to the sink. */
    void onListen(Object arguments, EventSink events);
  }
}
