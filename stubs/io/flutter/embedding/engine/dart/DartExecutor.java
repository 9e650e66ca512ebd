// Stand-in for the engine's Dart executor, which is not part of this project.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
  private final BinaryMessenger messenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return messenger;
  }
}
