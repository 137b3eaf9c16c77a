/*
 * Holds one literal id, 0x7f130003 in hexadecimal, and R.xml.prefs.
 */
package app.ui;

import com.mimeno.utarot.R;

public abstract class RawIds {

  public static int raw_7f130003 = 2131951619;

  public static int prefs = R.xml.prefs;

}
