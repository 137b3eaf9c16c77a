package app.ui;

/**
 * The name suffix is the hex form of the value: 0x7f130003 is 2131951619.
 */
public abstract class RawIds {

  public static int raw_7f130003 = 2131951619;

}
