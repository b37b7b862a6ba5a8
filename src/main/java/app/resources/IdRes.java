/*
 * Holds 68 static int values that callers read by field name. The fields are mutable statics
 * rather than constants, so each read fetches the value at run time. Numeric order differs from
 * declaration order in the runs traced below.
 */
package app.resources;

public abstract class IdRes {

  /**
   * id_1 through id_26 ascend from 2131362128 to 2131362175, with gaps such as the jump from
   * 2131362134 to 2131362138 at id_6.
   */
  public static int id_1 = 2131362128;

  public static int id_2 = 2131362131;

  public static int id_3 = 2131362132;

  public static int id_4 = 2131362133;

  public static int id_5 = 2131362134;

  public static int id_6 = 2131362138;

  public static int id_7 = 2131362140;

  public static int id_8 = 2131362144;

  public static int id_9 = 2131362147;

  public static int id_10 = 2131362148;

  public static int id_11 = 2131362149;

  public static int id_12 = 2131362150;

  public static int id_13 = 2131362151;

  public static int id_14 = 2131362152;

  public static int id_15 = 2131362164;

  public static int id_16 = 2131362165;

  public static int id_17 = 2131362166;

  public static int id_18 = 2131362167;

  public static int id_19 = 2131362168;

  public static int id_20 = 2131362169;

  public static int id_21 = 2131362170;

  public static int id_22 = 2131362171;

  public static int id_23 = 2131362172;

  public static int id_24 = 2131362173;

  public static int id_25 = 2131362174;

  public static int id_26 = 2131362175;

  /**
   * Odd-numbered fields from id_27 to id_59 ascend from 2131361888 to 2131362116. Even-numbered
   * fields from id_28 to id_58 ascend from 2131362176 to 2131362327, so neighbouring fields are
   * not numerically adjacent.
   */
  public static int id_27 = 2131361888;

  public static int id_28 = 2131362176;

  public static int id_29 = 2131361897;

  public static int id_30 = 2131362177;

  public static int id_31 = 2131361899;

  public static int id_32 = 2131362211;

  public static int id_33 = 2131361907;

  public static int id_34 = 2131362234;

  public static int id_35 = 2131361930;

  public static int id_36 = 2131362242;

  public static int id_37 = 2131361931;

  public static int id_38 = 2131362243;

  public static int id_39 = 2131362036;

  public static int id_40 = 2131362292;

  public static int id_41 = 2131362057;

  public static int id_42 = 2131362293;

  public static int id_43 = 2131362092;

  public static int id_44 = 2131362295;

  public static int id_45 = 2131362093;

  public static int id_46 = 2131362296;

  public static int id_47 = 2131362094;

  public static int id_48 = 2131362297;

  public static int id_49 = 2131362097;

  public static int id_50 = 2131362298;

  public static int id_51 = 2131362099;

  public static int id_52 = 2131362299;

  public static int id_53 = 2131362100;

  public static int id_54 = 2131362300;

  public static int id_55 = 2131362102;

  public static int id_56 = 2131362320;

  public static int id_57 = 2131362109;

  public static int id_58 = 2131362327;

  public static int id_59 = 2131362116;

  /**
   * id_60 to id_68 continue the lower run and end at 2131362127, one below id_1. The runs
   * therefore never overlap, and no two fields share a value.
   */
  public static int id_60 = 2131362118;

  public static int id_61 = 2131362119;

  public static int id_62 = 2131362120;

  public static int id_63 = 2131362121;

  public static int id_64 = 2131362123;

  public static int id_65 = 2131362124;

  public static int id_66 = 2131362125;

  public static int id_67 = 2131362126;

  public static int id_68 = 2131362127;
}
