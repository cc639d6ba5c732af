/*
 * Returns a head-seat height for a calamity id as 1.79375 × scale − 0.6, or 0 for unlisted ids;
 * for example, "howitzer" gives 1.79375 × 2.4 − 0.6 = 3.705.
 */
package com.sx.sporeaimod;

public final class CalamityHeadSeat {
	private CalamityHeadSeat() {
	}

	public static double height(String id) {
		double scale = switch (id) {
			case "hohlfresser", "sieger", "verfall", "hindenburg", "leviathan", "kraken", "gazenbreacher" -> 1.85;
			case "howitzer" -> 2.4;
			case "stahl" -> 2.1;
			default -> 0;
		};
		return scale == 0 ? 0 : 1.79375 * scale - 0.6;
	}
}
