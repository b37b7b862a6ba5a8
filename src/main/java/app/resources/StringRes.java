/*
 * Holds 34 static int values read by field name; being non-final, each is read at run time and
 * cannot be used as a switch case label.
 */
package app.resources;

public abstract class StringRes {

  /**
   * string_1 to string_8 ascend from 2131886280 to 2131886317, and all are above every later
   * field.
   */
  public static int string_1 = 2131886280;

  public static int string_2 = 2131886287;

  public static int string_3 = 2131886288;

  public static int string_4 = 2131886289;

  public static int string_5 = 2131886290;

  public static int string_6 = 2131886291;

  public static int string_7 = 2131886306;

  public static int string_8 = 2131886317;

  /**
   * string_9 to string_34 ascend from 2131886113 to 2131886272, so string_34 sits just below
   * string_1 and the two runs never overlap. Sorting by value would put string_9 first, not
   * string_1.
   */
  public static int string_9 = 2131886113;

  public static int string_10 = 2131886114;

  public static int string_11 = 2131886115;

  public static int string_12 = 2131886116;

  public static int string_13 = 2131886125;

  public static int string_14 = 2131886126;

  public static int string_15 = 2131886127;

  public static int string_16 = 2131886128;

  public static int string_17 = 2131886134;

  public static int string_18 = 2131886187;

  public static int string_19 = 2131886201;

  public static int string_20 = 2131886202;

  public static int string_21 = 2131886230;

  public static int string_22 = 2131886231;

  public static int string_23 = 2131886232;

  public static int string_24 = 2131886240;

  public static int string_25 = 2131886249;

  public static int string_26 = 2131886250;

  public static int string_27 = 2131886251;

  public static int string_28 = 2131886252;

  public static int string_29 = 2131886253;

  public static int string_30 = 2131886254;

  public static int string_31 = 2131886265;

  public static int string_32 = 2131886266;

  public static int string_33 = 2131886271;

  public static int string_34 = 2131886272;
}
