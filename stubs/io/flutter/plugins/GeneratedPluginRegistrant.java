// Stand-in for the file that the Flutter tool generates from the Dart side's plugins. No Dart side
// is built here, so there is no plugin to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {}
}
