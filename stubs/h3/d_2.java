package h3;

/**
 * Stand-in for the consent SDK's request parameters.
 */
public class d_2 {

  boolean underAge;

  /** Builder: b sets the under-age tag, a builds. */
  public static class a_2 {
    private final d_2 params = new d_2();

    public a_2 b(boolean underAge) {
      params.underAge = underAge;
      return this;
    }

    public d_2 a() {
      return params;
    }
  }
}
