/*
 * Smooths a stream of angles by storing the sine and cosine of the latest queueSize samples in a
 * ring buffer and returning the angle of their mean vector, so samples on both sides of the 0/360
 * seam average correctly.
 */
package com.galdalio.iris;

/*
 * Used for unwrapped but circular data
 */

final class AngleLowPassFilter {
	private final double[] mSinQueue, mCosQueue;
	private int mQueuePos = 0;
	private int mQueueSize = 0;

	AngleLowPassFilter(int queueSize) {
		mSinQueue = new double[queueSize];
		mCosQueue = new double[queueSize];
	}

	void putRadians(double radians) {
		mSinQueue[mQueuePos] = Math.sin(radians);
		mCosQueue[mQueuePos] = Math.cos(radians);
		// Once the buffer is full, the write position wraps and overwrites the oldest sample,
		// while mQueueSize stays at capacity.
		mQueuePos = (mQueuePos + 1) % mSinQueue.length;
		if (mQueueSize < mSinQueue.length) {
			mQueueSize++;
		}
	}

	void putDegrees(int degrees) {
		putRadians(degrees * Math.PI / 180.0);
	}

	double averageRadians() {
		if (mQueueSize < 1) {
			return 0.0;
		}
		double sinSum = 0, cosSum = 0;
		for (int i = 0; i < mQueueSize; i++) {
			sinSum += mSinQueue[i];
			cosSum += mCosQueue[i];
		}
		// Example: 350° and 10° give a mean cos of about 0.985 and a mean sin of 0, so atan2
		// returns 0 rather than 180.
		return Math.atan2(sinSum / mQueueSize, cosSum / mQueueSize);
	}

	int averageDegrees() {
		return (int) Math.round(averageRadians() * 180.0 / Math.PI);
	}
}
