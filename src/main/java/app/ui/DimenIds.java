/*
 * Holds one integer id, 2131165272, which is 0x7f070058 in hexadecimal.
 */
package app.ui;

public abstract class DimenIds {

  public static int dimen_7f070058 = 2131165272;

}
