/*
 * Holds 29 static int values read by field name; the fields are not final, so readers get run-time
 * values rather than inlined constants.
 */
package app.resources;

public abstract class LayoutRes {

  public static int layout_1 = 2131558502;

  public static int layout_2 = 2131558510;

  public static int layout_3 = 2131558511;

  /**
   * The values drop here to 2131558434, below layout_1 to layout_3, and then ascend through
   * layout_29 at 2131558501. That is one below layout_1's 2131558502, so no two fields collide.
   */
  public static int layout_4 = 2131558434;

  public static int layout_5 = 2131558438;

  public static int layout_6 = 2131558439;

  public static int layout_7 = 2131558441;

  public static int layout_8 = 2131558442;

  public static int layout_9 = 2131558443;

  public static int layout_10 = 2131558444;

  public static int layout_11 = 2131558445;

  public static int layout_12 = 2131558446;

  public static int layout_13 = 2131558447;

  public static int layout_14 = 2131558448;

  public static int layout_15 = 2131558471;

  public static int layout_16 = 2131558472;

  public static int layout_17 = 2131558473;

  public static int layout_18 = 2131558475;

  public static int layout_19 = 2131558476;

  public static int layout_20 = 2131558477;

  public static int layout_21 = 2131558486;

  public static int layout_22 = 2131558487;

  public static int layout_23 = 2131558488;

  public static int layout_24 = 2131558490;

  public static int layout_25 = 2131558492;

  public static int layout_26 = 2131558495;

  public static int layout_27 = 2131558496;

  public static int layout_28 = 2131558499;

  public static int layout_29 = 2131558501;
}
