/*
 * Holds four static int values that rise by exactly one from each field to the next.
 */
package app.resources;

public abstract class AnimRes {

  public static int anim_1 = 2130771997;

  public static int anim_2 = 2130771998;

  public static int anim_3 = 2130771999;

  public static int anim_4 = 2130772000;
}
