/*
 * Holds one shared integer pair, 280 and 80, named PROMO_SIZES.
 */
package app.support;

public class DimensionConstants
{

	public static final int[] PROMO_SIZES = {280, 80};

}
