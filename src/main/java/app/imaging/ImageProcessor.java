/*
 * Nudges coordinate pairs that lie exactly one pixel outside an image back onto its edge, and
 * throws NotFoundException for any examined pair that lies further out. The pairs are checked from
 * the front of the array and then again from the back. Each pass stops at the first pair whose x
 * is already inside the image and whose y needs no change. The class also holds one shared
 * UnitConverter, returned by getInstance, and declares the abstract warp and crop operations that
 * it implements.
 */
package app.imaging;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.PerspectiveTransform;

public abstract class ImageProcessor {

	/**
	 * points holds x,y pairs at even and odd indices, so it is expected to have an even length;
	 * coordinates are truncated to int before the checks. For example, with width 100, the pair
	 * (100.0, 50.0) becomes (99.0, 50.0) and the pass goes on, while (50.0, 50.0) is left alone
	 * and ends the pass.
	 */
	protected static void clampPoints(BitMatrix image, float[] points) throws NotFoundException {
		// Scanning goes on only while the previous point had to be nudged back onto the image.
		boolean inBounds = true;
		int width = image.getWidth();
		int height = image.getHeight();
		for (int offset = 0; offset < points.length && inBounds; offset += 2) {
			int x = (int)points[offset];
			int y = (int)points[offset + 1];
			// Only pairs that a pass reaches are range-checked, so a bad pair in the middle of the
			// array, behind an in-bounds pair on both sides, goes unchecked.
			if (x < -1 || x > width || y < -1 || y > height) {
				throw NotFoundException.getNotFoundInstance();
			}
			if (x == -1) {
				points[offset] = 0.0f;
			} else if (x == width) {
				points[offset] = (float)(width - 1);
			} else {
				inBounds = false;
			}
			if (y == -1) {
				points[offset + 1] = 0.0f;
			} else {
				if (y != height) {
					continue;
				}
				points[offset + 1] = (float)(height - 1);
			}
			inBounds = true;
		}
		// Reset so the backward pass starts fresh from the last pair, whatever stopped the forward
		// pass.
		inBounds = true;
		for (int offset = points.length - 2; offset >= 0 && inBounds; offset -= 2) {
			int x = (int)points[offset];
			int y = (int)points[offset + 1];
			if (x < -1 || x > width || y < -1 || y > height) {
				throw NotFoundException.getNotFoundInstance();
			}
			if (x == -1) {
				points[offset] = 0.0f;
			} else if (x == width) {
				points[offset] = (float)(width - 1);
			} else {
				inBounds = false;
			}
			if (y == -1) {
				points[offset + 1] = 0.0f;
			} else {
				if (y != height) {
					continue;
				}
				points[offset + 1] = (float)(height - 1);
			}
			inBounds = true;
		}
	}

	/**
	 * Created once when the class loads; no shown code reassigns it, so getInstance hands every
	 * caller the same object.
	 */
	private static ImageProcessor instance = new UnitConverter();

	public static ImageProcessor getInstance() {
		return instance;
	}

	public abstract BitMatrix warpPerspective(BitMatrix source, int width, int height,
		float x1, float y1,
		float x2, float y2,
		float x3, float y3,
		float x4, float y4,
		float x5, float y5,
		float x6, float y6,
		float x7, float y7,
		float x8, float y8
    ) throws NotFoundException;

    public abstract BitMatrix cropImage(BitMatrix source, int width, int height, PerspectiveTransform crop) throws NotFoundException;

}
