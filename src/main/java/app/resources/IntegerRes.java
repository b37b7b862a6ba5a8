/*
 * Holds three ascending static int values: 2131427330, 2131427368 and 2131427380.
 */
package app.resources;

public abstract class IntegerRes {

  public static int integer_1 = 2131427330;

  public static int integer_2 = 2131427368;

  public static int integer_3 = 2131427380;
}
