/*
 * Builder records the under-age flag; build() returns that same object.
 */
package consent;

/**
 * Stand-in for the consent SDK's request parameters.
 */
public class ConsentRequestParameters {

  boolean underAge;

  public static class Builder {
    private final ConsentRequestParameters params = new ConsentRequestParameters();

    public Builder setUnderAge(boolean underAge) {
      params.underAge = underAge;
      return this;
    }

    public ConsentRequestParameters build() {
      return params;
    }
  }
}
