// Stand-in for Flutter's activity base class, whose engine is not part of this project.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Creates the engine when the activity is created and hands it to configureFlutterEngine.
 */
public abstract class FlutterActivity extends Activity {
  private FlutterEngine engine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    engine = new FlutterEngine();
    configureFlutterEngine(engine);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  /** The engine made in onCreate, through which the Dart side reaches the channels. */
  public FlutterEngine getEngine() {
    return engine;
  }
}
