// Stand-in for Flutter's method channel, which is not part of this project.
package v5;

/**
 * A named channel on which the Dart side calls methods of this side.
 */
public class l_2 {
  private final Messenger messenger;
  private final String name;

  public l_2(Messenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** Sets the handler of the calls that arrive on this channel. */
  public void e(MethodCallHandler handler) {
    messenger.setMethodCallHandler(name, handler);
  }

  public interface MethodCallHandler {
    void onMethodCall(k_2 call, d_2 result);
  }

  /** The reply to one call. */
  public interface d_2 {
    /** Success with a value. */
    void a(Object result);

    /** An error. */
    void b(String code, String message, Object details);

    /** The method is not implemented. */
    void c();
  }
}
