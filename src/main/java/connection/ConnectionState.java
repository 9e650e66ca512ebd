package connection;

/**
 * The states of the serial link that the code reports to Flutter.
 */
public enum ConnectionState {
  /** No link: every failure and every device seen in a scan. */
  NICHT_VERBUNDEN,
  /** The link is up and its streams are open: the only success state. */
  LADE_PARAMETERBLOCK
}
