/*
 * Holds string ids as public static int fields that other code reads by name. The first 134 are
 * literal values whose names spell the value in hexadecimal; the last five copy ids from the
 * generated R.id class. The fields are neither final nor computed, so the class does nothing but
 * store values that any code may read or overwrite.
 */
package app.ui;

import com.mimeno.utarot.R;

/**
 * Declared abstract, which only prevents direct instantiation; every member is static, so no
 * instance is needed to read one.
 */
public abstract class StringIds {

  /**
   * Each literal equals 2131361792, which is 0x7f0a0000, plus the low four hex digits of its name:
   * here 0x0027 is 39, and 2131361792 + 39 gives 2131361831.
   */
  public static int string_7f0a0027 = 2131361831;
  public static int string_7f0a0028 = 2131361832;
  public static int string_7f0a0029 = 2131361833;
  /**
   * Names need not be consecutive: 0x7f0a002a through 0x7f0a0030 are skipped, so the value jumps
   * from 2131361833 to 2131361841.
   */
  public static int string_7f0a0031 = 2131361841;
  public static int string_7f0a0034 = 2131361844;
  public static int string_7f0a0035 = 2131361845;
  public static int string_7f0a0036 = 2131361846;
  public static int string_7f0a0038 = 2131361848;
  public static int string_7f0a0039 = 2131361849;
  public static int string_7f0a003a = 2131361850;
  public static int string_7f0a003b = 2131361851;
  public static int string_7f0a003c = 2131361852;
  public static int string_7f0a003d = 2131361853;
  public static int string_7f0a003f = 2131361855;
  public static int string_7f0a0040 = 2131361856;
  public static int string_7f0a0041 = 2131361857;
  public static int string_7f0a0042 = 2131361858;
  /**
   * Entries stay in ascending order of value, so a new literal belongs where its hex name sorts,
   * which keeps any given id in one predictable place.
   */
  public static int string_7f0a0048 = 2131361864;
  public static int string_7f0a0049 = 2131361865;
  public static int string_7f0a004a = 2131361866;
  public static int string_7f0a004b = 2131361867;
  public static int string_7f0a004c = 2131361868;
  public static int string_7f0a004d = 2131361869;
  public static int string_7f0a004e = 2131361870;
  public static int string_7f0a004f = 2131361871;
  public static int string_7f0a0050 = 2131361872;
  public static int string_7f0a0051 = 2131361873;
  public static int string_7f0a0052 = 2131361874;
  public static int string_7f0a0053 = 2131361875;
  public static int string_7f0a0054 = 2131361876;
  public static int string_7f0a0055 = 2131361877;
  public static int string_7f0a0056 = 2131361878;
  public static int string_7f0a0058 = 2131361880;
  public static int string_7f0a0059 = 2131361881;
  public static int string_7f0a005c = 2131361884;
  /**
   * Because no field is final, none is a constant expression: each is read at run time and none
   * can appear as a switch case label.
   */
  public static int string_7f0a0066 = 2131361894;
  public static int string_7f0a006d = 2131361901;
  public static int string_7f0a0070 = 2131361904;
  public static int string_7f0a0071 = 2131361905;
  public static int string_7f0a0072 = 2131361906;
  public static int string_7f0a0073 = 2131361907;
  public static int string_7f0a0074 = 2131361908;
  public static int string_7f0a0075 = 2131361909;
  public static int string_7f0a0076 = 2131361910;
  public static int string_7f0a0077 = 2131361911;
  public static int string_7f0a0078 = 2131361912;
  public static int string_7f0a0079 = 2131361913;
  public static int string_7f0a007a = 2131361914;
  public static int string_7f0a007b = 2131361915;
  public static int string_7f0a007c = 2131361916;
  public static int string_7f0a007d = 2131361917;
  public static int string_7f0a007e = 2131361918;
  public static int string_7f0a007f = 2131361919;
  public static int string_7f0a0080 = 2131361920;
  public static int string_7f0a0081 = 2131361921;
  public static int string_7f0a0082 = 2131361922;
  public static int string_7f0a0083 = 2131361923;
  public static int string_7f0a0084 = 2131361924;
  public static int string_7f0a0085 = 2131361925;
  public static int string_7f0a0086 = 2131361926;
  public static int string_7f0a0087 = 2131361927;
  public static int string_7f0a0088 = 2131361928;
  public static int string_7f0a0089 = 2131361929;
  public static int string_7f0a008a = 2131361930;
  public static int string_7f0a008b = 2131361931;
  public static int string_7f0a008d = 2131361933;
  public static int string_7f0a0090 = 2131361936;
  public static int string_7f0a0094 = 2131361940;
  public static int string_7f0a0095 = 2131361941;
  public static int string_7f0a0096 = 2131361942;
  public static int string_7f0a0097 = 2131361943;
  public static int string_7f0a0098 = 2131361944;
  public static int string_7f0a0099 = 2131361945;
  /**
   * Another gap: after 0x7f0a0099 the next listed name is 0x7f0a00a2, eight names being skipped.
   */
  public static int string_7f0a00a2 = 2131361954;
  public static int string_7f0a00a8 = 2131361960;
  public static int string_7f0a00a9 = 2131361961;
  public static int string_7f0a00aa = 2131361962;
  public static int string_7f0a00ab = 2131361963;
  public static int string_7f0a00ac = 2131361964;
  public static int string_7f0a00ad = 2131361965;
  public static int string_7f0a00ae = 2131361966;
  public static int string_7f0a00af = 2131361967;
  public static int string_7f0a00b0 = 2131361968;
  public static int string_7f0a00b7 = 2131361975;
  public static int string_7f0a00b9 = 2131361977;
  public static int string_7f0a00ba = 2131361978;
  public static int string_7f0a00bb = 2131361979;
  public static int string_7f0a00bc = 2131361980;
  public static int string_7f0a00bd = 2131361981;
  public static int string_7f0a00bf = 2131361983;
  public static int string_7f0a00c2 = 2131361986;
  public static int string_7f0a00c7 = 2131361991;
  public static int string_7f0a00c8 = 2131361992;
  public static int string_7f0a00c9 = 2131361993;
  public static int string_7f0a00ca = 2131361994;
  public static int string_7f0a00cb = 2131361995;
  public static int string_7f0a00cd = 2131361997;
  public static int string_7f0a00ce = 2131361998;
  public static int string_7f0a00cf = 2131361999;
  public static int string_7f0a00d2 = 2131362002;
  public static int string_7f0a00d9 = 2131362009;
  public static int string_7f0a00da = 2131362010;
  public static int string_7f0a00db = 2131362011;
  public static int string_7f0a00dc = 2131362012;
  public static int string_7f0a00dd = 2131362013;
  public static int string_7f0a00e1 = 2131362017;
  public static int string_7f0a00eb = 2131362027;
  public static int string_7f0a00ef = 2131362031;
  public static int string_7f0a00f1 = 2131362033;
  public static int string_7f0a00f6 = 2131362038;
  public static int string_7f0a00fa = 2131362042;
  /**
   * Reassigning any field here changes the value for every reader that shares this class, since
   * each is a single static slot.
   */
  public static int string_7f0a010a = 2131362058;
  /**
   * Here 0x7f0a010a is followed by 0x7f0a0115, skipping ten names; the values go from 2131362058
   * to 2131362069.
   */
  public static int string_7f0a0115 = 2131362069;
  public static int string_7f0a0116 = 2131362070;
  public static int string_7f0a0126 = 2131362086;
  public static int string_7f0a0127 = 2131362087;
  public static int string_7f0a0128 = 2131362088;
  public static int string_7f0a0129 = 2131362089;
  public static int string_7f0a012a = 2131362090;
  public static int string_7f0a012b = 2131362091;
  public static int string_7f0a012d = 2131362093;
  public static int string_7f0a012e = 2131362094;
  public static int string_7f0a012f = 2131362095;
  public static int string_7f0a0130 = 2131362096;
  public static int string_7f0a0131 = 2131362097;
  public static int string_7f0a0133 = 2131362099;
  public static int string_7f0a0136 = 2131362102;
  public static int string_7f0a0137 = 2131362103;
  public static int string_7f0a0138 = 2131362104;
  public static int string_7f0a013f = 2131362111;
  public static int string_7f0a0144 = 2131362116;
  public static int string_7f0a0145 = 2131362117;
  public static int string_7f0a0146 = 2131362118;
  /**
   * The last literal, 0x7f0a014b, is 331 above the base: 2131361792 + 331 = 2131362123.
   */
  public static int string_7f0a014b = 2131362123;

  /**
   * These five are copied from R.id in declaration order when StringIds is initialized, so they
   * track whatever ids R holds, while the literals above keep the numbers written here.
   */
  public static int about_text = R.id.about_text;
  public static int ad_container = R.id.ad_container;
  /**
   * The Java name and the resource name differ here: moreIndicator copies R.id.more_indicator.
   */
  public static int moreIndicator = R.id.more_indicator;
  /**
   * search_item likewise copies R.id.search, so a lookup by resource name must use search, not
   * search_item.
   */
  public static int search_item = R.id.search;
  public static int toggleButton = R.id.toggle_button;

}
