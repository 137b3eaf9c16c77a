package n1;

/**
 * Stand-in for the ads SDK's ad request; it carries nothing.
 */
public class f_2 {

  /** Builder: c() builds the request. */
  public static class a_2 {
    public f_2 c() {
      return new f_2();
    }
  }
}
