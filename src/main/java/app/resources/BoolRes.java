/*
 * Holds sixteen static int values declared in strictly ascending order, from 2131099696 at bool_1
 * to 2131100401 at bool_16.
 */
package app.resources;

public abstract class BoolRes {

  public static int bool_1 = 2131099696;

  public static int bool_2 = 2131099724;

  public static int bool_3 = 2131099728;

  public static int bool_4 = 2131099729;

  public static int bool_5 = 2131099730;

  public static int bool_6 = 2131099731;

  /**
   * The values jump from 2131099731 to 2131100336 here, so they are not contiguous and cannot be
   * derived from the field index.
   */
  public static int bool_7 = 2131100336;

  public static int bool_8 = 2131100337;

  public static int bool_9 = 2131100338;

  public static int bool_10 = 2131100339;

  public static int bool_11 = 2131100340;

  public static int bool_12 = 2131100345;

  public static int bool_13 = 2131100370;

  public static int bool_14 = 2131100397;

  public static int bool_15 = 2131100398;

  public static int bool_16 = 2131100401;
}
