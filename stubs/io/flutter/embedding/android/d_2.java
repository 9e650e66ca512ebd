// Stand-in for Flutter's activity base class, whose engine is not part of this project.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.a_2;

/**
 * Creates the engine when the activity is created and hands it to F, the configure-engine hook.
 */
public abstract class d_2 extends Activity {
  private a_2 engine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    engine = new a_2();
    F(engine);
  }

  public void F(a_2 flutterEngine) {}

  /** The engine made in onCreate, through which the Dart side reaches the channels. */
  public a_2 getEngine() {
    return engine;
  }
}
