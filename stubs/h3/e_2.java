package h3;

/**
 * Stand-in for the consent SDK's form error: a code (a) and a message (b).
 */
public class e_2 {

  /** Called with the error, or null when a form closed without one. */
  public interface Listener {
    void on(e_2 error);
  }

  private final int code;
  private final String message;

  public e_2(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int a() {
    return code;
  }

  public String b() {
    return message;
  }
}
