/*
 * Blends two ARGB colors in HSV space at the fraction value/total, moving hue the short way round
 * the color wheel; alpha is always the average of both inputs, whatever the fraction.
 */
package com.galdalio.iris;

import android.graphics.Color;

final class ColorMixer {

	private ColorMixer() {}

	static int getMixedColor(int c1, int c2, int value, int total) {
		float[] hsv1 = { 0, 0, 0 };
		float[] hsv2 = { 0, 0, 0 };
		Color.colorToHSV(c1, hsv1);
		Color.colorToHSV(c2, hsv2);

		float[] hsv = { 0, 0, 0 };
		// Example: from hue 350 to hue 10 the raw difference of 340 normalizes to -20, so the
		// halfway point is 350+10=360, which wraps to 0 below.
		hsv[0] = hsv1[0] - getNormalizedHueDiff(hsv1[0] - hsv2[0]) * value / total;
		if (hsv[0] < 0) {
			hsv[0] += 360;
		} else if (hsv[0] >= 360) {
			hsv[0] -= 360;
		}
		hsv[1] = hsv1[1] - (hsv1[1] - hsv2[1]) * value / total;
		hsv[2] = hsv1[2] - (hsv1[2] - hsv2[2]) * value / total;

		// Average the alpha values
		int a1 = (c1 >>> 24);
		int a2 = (c2 >>> 24);
		// Alpha is averaged separately because HSVToColor returns an opaque color, so its top byte
		// is masked off.
		return ((a1 + a2) / 2 << 24) | (Color.HSVToColor(hsv) & 0x00FFFFFF);
	}

	/**
	 * Returns the hue angle difference scaled to be in the [-180,180] span
	 */
	private static float getNormalizedHueDiff(float hueDiff) {
		while (hueDiff > 180) {
			hueDiff -= 360;
		}
		while (hueDiff < -180) {
			hueDiff += 360;
		}
		return hueDiff;
	}
}
