// Stand-in for Flutter's method channel, which is not part of this project.
package io.flutter.plugin.common;

/**
 * A named channel on which the Dart side calls methods of this side.
 */
public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** Sets the handler of the calls that arrive on this channel. */
  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMethodCallHandler(name, handler);
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /** The reply to one call. */
  public interface Result {
    /** Success with a value. */
    void success(Object result);

    /** An error. */
    void error(String code, String message, Object details);

    /** The method is not implemented. */
    void notImplemented();
  }
}
