/*
 * Holds integer ids as public static fields: thirty-two literals, each named by its own value in
 * hexadecimal, then two taken from the generated R.layout class. Nothing here computes; other code
 * reads the fields by name, and because none is final, any code may also overwrite one.
 */
package app.ui;

import com.mimeno.utarot.R;

public abstract class MenuIds {

  /**
   * Values climb with the name's last hex digits, e.g. 2131558428 is 0x7f0d001c, and skipped names
   * such as 0x7f0d0023 are simply absent.
   */
  public static int menu_7f0d001c = 2131558428;
  public static int menu_7f0d001d = 2131558429;
  public static int menu_7f0d001e = 2131558430;
  public static int menu_7f0d001f = 2131558431;
  public static int menu_7f0d0020 = 2131558432;
  public static int menu_7f0d0021 = 2131558433;
  public static int menu_7f0d0022 = 2131558434;
  public static int menu_7f0d0024 = 2131558436;
  public static int menu_7f0d0025 = 2131558437;
  public static int menu_7f0d0026 = 2131558438;
  public static int menu_7f0d0027 = 2131558439;
  public static int menu_7f0d002c = 2131558444;
  public static int menu_7f0d002d = 2131558445;
  public static int menu_7f0d002e = 2131558446;
  public static int menu_7f0d002f = 2131558447;
  public static int menu_7f0d0030 = 2131558448;
  public static int menu_7f0d0031 = 2131558449;
  public static int menu_7f0d0033 = 2131558451;
  public static int menu_7f0d0034 = 2131558452;
  public static int menu_7f0d0036 = 2131558454;
  public static int menu_7f0d0037 = 2131558455;
  public static int menu_7f0d0038 = 2131558456;
  public static int menu_7f0d0039 = 2131558457;
  public static int menu_7f0d003a = 2131558458;
  public static int menu_7f0d003b = 2131558459;
  public static int menu_7f0d003c = 2131558460;
  public static int menu_7f0d003d = 2131558461;
  public static int menu_7f0d003e = 2131558462;
  public static int menu_7f0d003f = 2131558463;
  public static int menu_7f0d0040 = 2131558464;
  public static int menu_7f0d0041 = 2131558465;
  public static int menu_7f0d0042 = 2131558466;

  /**
   * No field here is final, so none is a constant expression and none can serve as a switch case
   * label; these two also depend on R.layout when this class is initialized.
   */
  public static int about = R.layout.about;
  public static int collapseToggle = R.layout.collapse_toggle;

}
