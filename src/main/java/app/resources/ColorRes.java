/*
 * Holds 98 static int values named by position, which callers read through the fields. The fields
 * are not final, so they are not constant expressions: the compiler does not inline them into
 * callers, and they cannot be switch case labels. Declaration order only partly matches numeric
 * order, as traced below.
 */
package app.resources;

/**
 * Abstract with no abstract members, so it cannot be created with new; it only carries the static
 * fields, which are assigned when the class is first initialized.
 */
public abstract class ColorRes {

  /**
   * color_1 through color_27 ascend from 2131165278 to 2131165406 with uneven gaps, so a value
   * cannot be computed from the field number.
   */
  public static int color_1 = 2131165278;

  public static int color_2 = 2131165279;

  public static int color_3 = 2131165280;

  public static int color_4 = 2131165285;

  public static int color_5 = 2131165286;

  public static int color_6 = 2131165288;

  public static int color_7 = 2131165289;

  public static int color_8 = 2131165293;

  public static int color_9 = 2131165297;

  public static int color_10 = 2131165298;

  public static int color_11 = 2131165303;

  public static int color_12 = 2131165309;

  public static int color_13 = 2131165318;

  public static int color_14 = 2131165319;

  public static int color_15 = 2131165322;

  public static int color_16 = 2131165324;

  public static int color_17 = 2131165325;

  public static int color_18 = 2131165391;

  public static int color_19 = 2131165392;

  public static int color_20 = 2131165393;

  public static int color_21 = 2131165394;

  public static int color_22 = 2131165395;

  public static int color_23 = 2131165396;

  public static int color_24 = 2131165397;

  public static int color_25 = 2131165400;

  public static int color_26 = 2131165404;

  public static int color_27 = 2131165406;

  /**
   * From here to color_66, even-numbered fields take a higher ascending run (2131165921 up to
   * 2131165986). Odd-numbered ones take a lower run (2131165421 up to 2131165780), so adjacent
   * fields are far apart numerically.
   */
  public static int color_28 = 2131165921;

  public static int color_29 = 2131165421;

  public static int color_30 = 2131165932;

  public static int color_31 = 2131165456;

  public static int color_32 = 2131165934;

  public static int color_33 = 2131165458;

  public static int color_34 = 2131165939;

  public static int color_35 = 2131165460;

  public static int color_36 = 2131165944;

  public static int color_37 = 2131165461;

  public static int color_38 = 2131165950;

  public static int color_39 = 2131165554;

  public static int color_40 = 2131165953;

  public static int color_41 = 2131165660;

  public static int color_42 = 2131165955;

  public static int color_43 = 2131165678;

  public static int color_44 = 2131165959;

  public static int color_45 = 2131165680;

  public static int color_46 = 2131165960;

  public static int color_47 = 2131165688;

  public static int color_48 = 2131165961;

  public static int color_49 = 2131165689;

  public static int color_50 = 2131165962;

  public static int color_51 = 2131165692;

  public static int color_52 = 2131165963;

  public static int color_53 = 2131165695;

  public static int color_54 = 2131165965;

  public static int color_55 = 2131165764;

  public static int color_56 = 2131165971;

  public static int color_57 = 2131165765;

  public static int color_58 = 2131165978;

  public static int color_59 = 2131165766;

  public static int color_60 = 2131165979;

  public static int color_61 = 2131165772;

  public static int color_62 = 2131165980;

  public static int color_63 = 2131165775;

  public static int color_64 = 2131165981;

  public static int color_65 = 2131165780;

  public static int color_66 = 2131165986;

  /**
   * From color_67 to color_98 the values ascend again in a single run, consecutive from 2131165781
   * through 2131165789 at color_75.
   */
  public static int color_67 = 2131165781;

  public static int color_68 = 2131165782;

  public static int color_69 = 2131165783;

  public static int color_70 = 2131165784;

  public static int color_71 = 2131165785;

  public static int color_72 = 2131165786;

  public static int color_73 = 2131165787;

  public static int color_74 = 2131165788;

  public static int color_75 = 2131165789;

  public static int color_76 = 2131165793;

  public static int color_77 = 2131165794;

  public static int color_78 = 2131165800;

  public static int color_79 = 2131165801;

  public static int color_80 = 2131165803;

  public static int color_81 = 2131165808;

  public static int color_82 = 2131165809;

  public static int color_83 = 2131165841;

  public static int color_84 = 2131165842;

  public static int color_85 = 2131165844;

  public static int color_86 = 2131165848;

  public static int color_87 = 2131165849;

  public static int color_88 = 2131165850;

  public static int color_89 = 2131165862;

  public static int color_90 = 2131165863;

  public static int color_91 = 2131165864;

  public static int color_92 = 2131165865;

  public static int color_93 = 2131165866;

  public static int color_94 = 2131165888;

  public static int color_95 = 2131165890;

  public static int color_96 = 2131165908;

  public static int color_97 = 2131165919;

  /**
   * color_98 is 2131165920, exactly one below color_28, so the runs meet without overlapping and
   * no two fields in the class share a value.
   */
  public static int color_98 = 2131165920;
}
