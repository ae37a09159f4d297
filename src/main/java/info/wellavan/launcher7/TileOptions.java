/*
 * String constants for the tile icon kinds appicon, inticon and customicon.
 */
package info.wellavan.launcher7;

public class TileOptions
{
	public final static String APPICON = "appicon";
	public final static String INTICON = "inticon";
	public final static String CUSTOMICON = "customicon";
}
