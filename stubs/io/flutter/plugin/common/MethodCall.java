// Stand-in for Flutter's method call, which is not part of this project.
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A call from the Dart side: the method name in field method, the arguments as a map.
 */
public class MethodCall {
  public final String method;
  private final Map<String, Object> arguments;

  public MethodCall(String method, Map<String, Object> arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The argument under key, or null. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    return (T) arguments.get(key);
  }
}
