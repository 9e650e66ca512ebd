// Stand-in for the Flutter engine, which is not part of this project.
package io.flutter.embedding.engine;

import v5.Messenger;

/**
 * Holds the Dart executor, whose messenger carries the channels' messages.
 */
public class a_2 {
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor k() {
    return dartExecutor;
  }

  /** Stand-in for the engine's Dart executor. */
  public static class DartExecutor {
    private final Messenger messenger = new Messenger();

    public Messenger k() {
      return messenger;
    }
  }
}
