/*
 * Holds 44 static int values read by field name. The fields are mutable statics, so the class's
 * static initialization assigns them on first use, and their values are not inlined into callers
 * at compile time.
 */
package app.resources;

public abstract class StyleRes {

  public static int style_1 = 2131952686;

  /**
   * style_2 (2131952682) is smaller than style_1 (2131952686), so declaration order is not numeric
   * order even within the first run.
   */
  public static int style_2 = 2131952682;

  /**
   * From style_3 to style_18 the values ascend to 2131952772, the largest in the class.
   */
  public static int style_3 = 2131952687;

  public static int style_4 = 2131952692;

  public static int style_5 = 2131952693;

  public static int style_6 = 2131952694;

  public static int style_7 = 2131952696;

  public static int style_8 = 2131952699;

  public static int style_9 = 2131952700;

  public static int style_10 = 2131952701;

  public static int style_11 = 2131952725;

  public static int style_12 = 2131952726;

  public static int style_13 = 2131952736;

  public static int style_14 = 2131952737;

  public static int style_15 = 2131952738;

  public static int style_16 = 2131952760;

  public static int style_17 = 2131952768;

  public static int style_18 = 2131952772;

  /**
   * A lower run starts here and ascends from 2131951904 to 2131952680 at style_44, just below
   * style_2, so no two fields share a value.
   */
  public static int style_19 = 2131951904;

  public static int style_20 = 2131952011;

  public static int style_21 = 2131952057;

  public static int style_22 = 2131952111;

  public static int style_23 = 2131952121;

  public static int style_24 = 2131952158;

  public static int style_25 = 2131952407;

  public static int style_26 = 2131952472;

  public static int style_27 = 2131952473;

  public static int style_28 = 2131952474;

  public static int style_29 = 2131952475;

  public static int style_30 = 2131952476;

  public static int style_31 = 2131952477;

  public static int style_32 = 2131952478;

  public static int style_33 = 2131952480;

  public static int style_34 = 2131952481;

  public static int style_35 = 2131952482;

  public static int style_36 = 2131952499;

  public static int style_37 = 2131952543;

  public static int style_38 = 2131952614;

  public static int style_39 = 2131952616;

  public static int style_40 = 2131952619;

  public static int style_41 = 2131952659;

  public static int style_42 = 2131952660;

  public static int style_43 = 2131952668;

  public static int style_44 = 2131952680;
}
