/*
 * Holds thirteen static int values in strictly ascending declaration order, from 2131230862 at
 * drawable_1 to 2131231027 at drawable_13. The gaps between them are uneven, so a value cannot be
 * computed from its index.
 */
package app.resources;

public abstract class DrawableRes {

  public static int drawable_1 = 2131230862;

  public static int drawable_2 = 2131230946;

  public static int drawable_3 = 2131230966;

  public static int drawable_4 = 2131230981;

  public static int drawable_5 = 2131230983;

  public static int drawable_6 = 2131230991;

  public static int drawable_7 = 2131230992;

  public static int drawable_8 = 2131230993;

  public static int drawable_9 = 2131231002;

  public static int drawable_10 = 2131231003;

  public static int drawable_11 = 2131231005;

  public static int drawable_12 = 2131231011;

  public static int drawable_13 = 2131231027;
}
