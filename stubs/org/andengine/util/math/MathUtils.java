/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: maths helpers.
 */
package org.andengine.util.math;

import java.util.Random;

public class MathUtils {

	private static final Random RANDOM = new Random();

	/**
	 * @return a number from pMin to pMax, both included.
	 */
	public static int random(final int pMin, final int pMax) {
		return pMin + RANDOM.nextInt(pMax - pMin + 1);
	}
}
