/*
 * Publishes 79 named int values as static fields that callers read directly; nothing here computes
 * or checks them. The fields are not final, so they are not compile-time constants. Their values
 * are read at run time rather than copied into callers, and they cannot serve as case labels in a
 * switch.
 */
package app.resources;

/**
 * Abstract with no abstract members, so it cannot be created with new and holds no instance state;
 * reading any field first runs the class's static initialization.
 */
public abstract class AttrRes {

  public static int attr_1 = 2130969014;

  /**
   * Declaration order does not follow numeric order: attr_2 is larger than every later field,
   * including attr_79. Code must not treat the field index as a sort key or range bound.
   */
  public static int attr_2 = 2130969726;

  public static int attr_3 = 2130969046;

  public static int attr_4 = 2130969135;

  public static int attr_5 = 2130969136;

  public static int attr_6 = 2130969250;

  public static int attr_7 = 2130969281;

  public static int attr_8 = 2130969282;

  public static int attr_9 = 2130969295;

  public static int attr_10 = 2130969301;

  public static int attr_11 = 2130969303;

  public static int attr_12 = 2130969306;

  public static int attr_13 = 2130969311;

  public static int attr_14 = 2130969313;

  public static int attr_15 = 2130969316;

  public static int attr_16 = 2130969317;

  public static int attr_17 = 2130969352;

  public static int attr_18 = 2130969355;

  public static int attr_19 = 2130969356;

  public static int attr_20 = 2130969358;

  public static int attr_21 = 2130969359;

  public static int attr_22 = 2130969360;

  public static int attr_23 = 2130969361;

  public static int attr_24 = 2130969362;

  public static int attr_25 = 2130969366;

  public static int attr_26 = 2130969367;

  public static int attr_27 = 2130969368;

  /**
   * From attr_28 on, even-numbered fields take a lower ascending run (2130968630 up to 2130968975
   * at attr_78). Odd-numbered fields take a higher ascending run (2130969370 up to 2130969722 at
   * attr_79), so neighbouring fields are not numerically adjacent.
   */
  public static int attr_28 = 2130968630;

  public static int attr_29 = 2130969370;

  public static int attr_30 = 2130968638;

  public static int attr_31 = 2130969371;

  public static int attr_32 = 2130968664;

  public static int attr_33 = 2130969373;

  public static int attr_34 = 2130968696;

  public static int attr_35 = 2130969374;

  public static int attr_36 = 2130968698;

  public static int attr_37 = 2130969389;

  public static int attr_38 = 2130968700;

  public static int attr_39 = 2130969390;

  public static int attr_40 = 2130968701;

  public static int attr_41 = 2130969393;

  public static int attr_42 = 2130968745;

  public static int attr_43 = 2130969455;

  public static int attr_44 = 2130968760;

  public static int attr_45 = 2130969538;

  public static int attr_46 = 2130968775;

  public static int attr_47 = 2130969540;

  public static int attr_48 = 2130968778;

  public static int attr_49 = 2130969558;

  public static int attr_50 = 2130968802;

  public static int attr_51 = 2130969559;

  public static int attr_52 = 2130968808;

  public static int attr_53 = 2130969560;

  public static int attr_54 = 2130968809;

  public static int attr_55 = 2130969561;

  public static int attr_56 = 2130968811;

  public static int attr_57 = 2130969562;

  public static int attr_58 = 2130968813;

  public static int attr_59 = 2130969563;

  public static int attr_60 = 2130968827;

  public static int attr_61 = 2130969564;

  public static int attr_62 = 2130968829;

  public static int attr_63 = 2130969565;

  public static int attr_64 = 2130968836;

  public static int attr_65 = 2130969591;

  public static int attr_66 = 2130968843;

  public static int attr_67 = 2130969618;

  public static int attr_68 = 2130968849;

  public static int attr_69 = 2130969632;

  public static int attr_70 = 2130968851;

  public static int attr_71 = 2130969650;

  public static int attr_72 = 2130968971;

  public static int attr_73 = 2130969663;

  public static int attr_74 = 2130968973;

  public static int attr_75 = 2130969674;

  public static int attr_76 = 2130968974;

  public static int attr_77 = 2130969677;

  public static int attr_78 = 2130968975;

  public static int attr_79 = 2130969722;
}
