/*
 * Holds nine integer ids as public static fields; each name ends in its value in hexadecimal, e.g.
 * 2131623936 is 0x7f0e0000.
 */
package app.ui;

public abstract class AnimIds {

  public static int anim_7f0e0000 = 2131623936;
  public static int anim_7f0e0001 = 2131623937;
  public static int anim_7f0e0002 = 2131623938;
  public static int anim_7f0e0003 = 2131623939;
  public static int anim_7f0e0004 = 2131623940;
  public static int anim_7f0e0005 = 2131623941;
  public static int anim_7f0e0006 = 2131623942;
  public static int anim_7f0e0007 = 2131623943;
  public static int anim_7f0e0008 = 2131623944;

}
