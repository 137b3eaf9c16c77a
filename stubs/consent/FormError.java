package consent;

/**
 * Stand-in for the consent SDK's form error: a code and a message.
 */
public class FormError {

  /** Called with the error, or null when a form closed without one. */
  public interface Listener {
    void on(FormError error);
  }

  private final int code;
  private final String message;

  public FormError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
