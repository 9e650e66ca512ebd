// Stand-in for Flutter's method call, which is not part of this project.
package v5;

import java.util.Map;

/**
 * A call from the Dart side: the method name in field a, the arguments as a map.
 */
public class k_2 {
  public final String a;
  private final Map<String, Object> arguments;

  public k_2(String method, Map<String, Object> arguments) {
    this.a = method;
    this.arguments = arguments;
  }

  /** The argument under key, or null. */
  @SuppressWarnings("unchecked")
  public <T> T a(String key) {
    return (T) arguments.get(key);
  }
}
