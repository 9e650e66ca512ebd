// Stand-in for Flutter's event channel, which is not part of this project.
package v5;

/**
 * A named stream of events from this side to the Dart side.
 */
public class e_2 {
  private final Messenger messenger;
  private final String name;

  public e_2(Messenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  /** Sets the handler that is told when the Dart side listens and cancels. */
  public void d(d_2 handler) {
    messenger.setStreamHandler(name, handler);
  }

  /** Where events go while the Dart side listens. */
  public interface b_2 {
    void a(Object event);
  }

  public interface d_2 {
    /** The Dart side cancels its listening. */
    void a(Object arguments);

    /** The Dart side listens; events go to the sink. */
    void c(Object arguments, b_2 events);
  }
}
