/*
 * Holds style ids as public static int fields: 86 literal values named by their own hexadecimal
 * form, then eight ids copied from the generated R.string class. Nothing is computed; other code
 * reads a field by name, and because none is final, any code may also overwrite one for every
 * reader.
 */
package app.ui;

import com.mimeno.utarot.R;

/**
 * Abstract only stops direct instantiation; all members are static.
 */
public abstract class StyleIds {

  /**
   * Each literal equals 2131755008, which is 0x7f100000, plus the low hex digits of its name; this
   * first one adds 0.
   */
  public static int style_7f100000 = 2131755008;
  public static int style_7f100001 = 2131755009;
  /**
   * Names skip freely: 0x7f100002 is absent, so the value steps from 2131755009 to 2131755011.
   */
  public static int style_7f100003 = 2131755011;
  public static int style_7f100005 = 2131755013;
  public static int style_7f100006 = 2131755014;
  /**
   * A larger jump: 0x2d is 45, and 2131755008 + 45 gives 2131755053.
   */
  public static int style_7f10002d = 2131755053;
  public static int style_7f100033 = 2131755059;
  public static int style_7f100035 = 2131755061;
  public static int style_7f100036 = 2131755062;
  public static int style_7f100037 = 2131755063;
  public static int style_7f100038 = 2131755064;
  public static int style_7f100039 = 2131755065;
  public static int style_7f10003a = 2131755066;
  public static int style_7f10003b = 2131755067;
  public static int style_7f10003e = 2131755070;
  public static int style_7f100040 = 2131755072;
  public static int style_7f100042 = 2131755074;
  public static int style_7f100044 = 2131755076;
  public static int style_7f100046 = 2131755078;
  public static int style_7f100047 = 2131755079;
  public static int style_7f100048 = 2131755080;
  public static int style_7f100049 = 2131755081;
  public static int style_7f10004a = 2131755082;
  public static int style_7f10004b = 2131755083;
  public static int style_7f10004d = 2131755085;
  public static int style_7f10004e = 2131755086;
  /**
   * 0x7f10004e is followed by 0x7f100061, skipping eighteen names; the values are 2131755086 and
   * 2131755105.
   */
  public static int style_7f100061 = 2131755105;
  public static int style_7f100063 = 2131755107;
  public static int style_7f100067 = 2131755111;
  public static int style_7f100069 = 2131755113;
  public static int style_7f10006b = 2131755115;
  public static int style_7f10006c = 2131755116;
  public static int style_7f100070 = 2131755120;
  public static int style_7f100072 = 2131755122;
  public static int style_7f100073 = 2131755123;
  public static int style_7f100079 = 2131755129;
  public static int style_7f10007a = 2131755130;
  /**
   * Order is ascending by value throughout, so a new literal goes where its hex name sorts.
   */
  public static int style_7f100092 = 2131755154;
  public static int style_7f100093 = 2131755155;
  public static int style_7f100094 = 2131755156;
  public static int style_7f100096 = 2131755158;
  public static int style_7f100097 = 2131755159;
  public static int style_7f100099 = 2131755161;
  public static int style_7f10009a = 2131755162;
  public static int style_7f10009b = 2131755163;
  public static int style_7f10009c = 2131755164;
  public static int style_7f10009d = 2131755165;
  public static int style_7f10009f = 2131755167;
  public static int style_7f1000a0 = 2131755168;
  public static int style_7f1000a1 = 2131755169;
  public static int style_7f1000a2 = 2131755170;
  public static int style_7f1000a3 = 2131755171;
  public static int style_7f1000a6 = 2131755174;
  public static int style_7f1000aa = 2131755178;
  public static int style_7f1000b0 = 2131755184;
  public static int style_7f1000b1 = 2131755185;
  public static int style_7f1000b2 = 2131755186;
  public static int style_7f1000b3 = 2131755187;
  public static int style_7f1000b4 = 2131755188;
  public static int style_7f1000b5 = 2131755189;
  public static int style_7f1000b9 = 2131755193;
  public static int style_7f1000c1 = 2131755201;
  public static int style_7f1000ca = 2131755210;
  public static int style_7f1000cb = 2131755211;
  public static int style_7f1000cd = 2131755213;
  public static int style_7f1000ce = 2131755214;
  public static int style_7f1000d1 = 2131755217;
  public static int style_7f1000d9 = 2131755225;
  public static int style_7f1000de = 2131755230;
  public static int style_7f1000df = 2131755231;
  public static int style_7f1000e1 = 2131755233;
  public static int style_7f1000eb = 2131755243;
  public static int style_7f1000ee = 2131755246;
  public static int style_7f1000ef = 2131755247;
  public static int style_7f1000f1 = 2131755249;
  public static int style_7f1000f2 = 2131755250;
  public static int style_7f1000f4 = 2131755252;
  public static int style_7f1000f5 = 2131755253;
  public static int style_7f1000f8 = 2131755256;
  public static int style_7f1000fb = 2131755259;
  public static int style_7f1000fc = 2131755260;
  public static int style_7f100101 = 2131755265;
  public static int style_7f100102 = 2131755266;
  public static int style_7f100103 = 2131755267;
  public static int style_7f100105 = 2131755269;
  /**
   * The last literal, 0x7f100106, adds 262: 2131755008 + 262 = 2131755270.
   */
  public static int style_7f100106 = 2131755270;

  /**
   * These eight are read from R.string when StyleIds is initialized, so they follow the ids R
   * holds rather than a number written here; none of them is a constant expression.
   */
  public static int app_name = R.string.app_name;
  public static int card_not_found = R.string.card_not_found;
  public static int notes = R.string.notes;
  public static int notification_text = R.string.notification_text;
  public static int reversed = R.string.reversed;
  /**
   * Each Java name in this group matches its resource name, e.g. support_email copies
   * R.string.support_email.
   */
  public static int support_email = R.string.support_email;
  public static int version = R.string.version;
  public static int vip = R.string.vip;

}
