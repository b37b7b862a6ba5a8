/*
 * Holds a single static int value, 2131755010, in field mipmap_1.
 */
package app.resources;

public abstract class MipmapRes {

  public static int mipmap_1 = 2131755010;
}
